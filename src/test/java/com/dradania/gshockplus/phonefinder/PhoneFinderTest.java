package com.dradania.gshockplus.phonefinder;

import static com.dradania.gshockplus.AppRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ListView;

import com.dradania.gshockplus.AppRun;
import com.dradania.gshockplus.R;
import com.dradania.gshockplus.activity.FindMeAlertActivity;
import com.dradania.gshockplus.activity.PhoneFinderActivity;
import com.dradania.gshockplus.activity.SoundListActivity;
import com.dradania.gshockplus.application.GshockplusApplication;
import com.dradania.gshockplus.application.SoundListInfo;
import com.dradania.gshockplus.ble.common.BleConstants.AlertLevel;
import com.dradania.gshockplus.ble.common.BleConstants.GattUuid;
import com.dradania.gshockplus.util.GshockplusPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import standin.MediaStoreStandIn;
import standin.WatchStandIn;

/** The watch asks the phone to ring: the chosen sound plays and the Find Me alert shows until stopped. */
@RunWith(RobolectricTestRunner.class)
public class PhoneFinderTest {

    private static final UUID ALERT_LEVEL = GattUuid.ALERT_LEVEL.getUuid();
    /**
     * The built-in sound's asset file. Screens show it without ".mp3".
     */
    private static final String DEFAULT_SOUND = "Alternative Future.mp3";

    private final GshockplusApplication mApp = (GshockplusApplication) RuntimeEnvironment.getApplication();
    private MediaStoreStandIn mMediaStore;

    @Before
    public void setUp() {
        mMediaStore = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStoreStandIn.AUTHORITY);
    }

    @Test
    public void watchRingsThePhoneWithTheChosenSongUntilTheWatchOrTheScreenStopsIt() throws IOException {
        // The song's data is the default sound's bytes, so the player gets a real MP3.
        Uri song = mMediaStore.addSong("Morning Run", defaultSound());
        AppRun run = AppRun.connected();

        // Service settings > Phone finder: the default sound until another is chosen.
        Activity finder = run.click(run.click(run.front(), R.id.layout_service_settings), R.id.button_phone_finder);
        assertEquals(PhoneFinderActivity.class, finder.getClass());
        assertEquals("Alternative Future", text(finder, R.id.text_sound_name));

        // Sound list > the music icon: a song picked from the phone's music joins the list and the music table.
        Activity list = run.click(finder, R.id.layout_sound_list);
        assertEquals(SoundListActivity.class, list.getClass());
        // The menu item is found by its icon's id.
        shadowOf(list).clickMenuItem(R.drawable.btn_music);
        Intent pick = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, pick.getData());
        // Plays the picker returning the song.
        shadowOf(list).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(song));
        ListView rows = list.findViewById(R.id.list_sound);
        // Builds the rows so texts() and performItemClick can reach them.
        shadowOf(rows).populateItems();
        assertEquals("Sound\nAlternative Future\nMusic\nMorning Run\n", AppRun.texts(rows));
        List<SoundListInfo> music = new ArrayList<>();
        mApp.getDBHelper().loadMusicList(music);
        assertEquals(song.toString(), music.get(0).getFileName());
        // Tapping it chooses it (and plays it on the list's own player).
        shadowOf(rows).performItemClick(3);
        run.back(list);
        assertEquals("Morning Run", text(finder, R.id.text_sound_name));

        // A mild alert from the watch rings nothing.
        assertTrue(run.watch.notify(ALERT_LEVEL, new byte[] {AlertLevel.MILD_ALERT.getValue()}));
        // False means nothing started playing within 1 s.
        assertFalse(run.waitFor(() -> player().isPlaying(), 1000));
        run.idle(500);
        assertEquals(finder, run.front());

        // The watch asks for the phone: the song plays and the alert shows, past the 3 s check.
        ring(run);
        assertEquals(DataSource.toDataSource(mApp, song), shadowOf(player()).getDataSource());
        // Five seconds in, with the alert still in front, so the 3 s check has passed and the
        // sound goes on.
        run.idle(5000);
        assertTrue(player().isPlaying());
        // The watch stops it: sound and alert end.
        assertTrue(run.watch.notify(ALERT_LEVEL, new byte[] {AlertLevel.NO_ALERT.getValue()}));
        assertTrue(run.waitFor(() -> !player().isPlaying(), 5000));
        run.idle(500);
        assertEquals(finder, run.front());

        // Again, stopped on the screen with OK.
        AlertDialog dialog = ring(run);
        // Pressing OK stops it, just as the watch's NO_ALERT did.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run.idle(500);
        assertFalse(player().isPlaying());
        assertEquals(finder, run.front());
    }

    @Test
    public void soundsThatAreGoneFallBackToTheDefaultSound() throws IOException {
        AppRun run = new AppRun(new WatchStandIn());
        // A song chosen from the music, deleted from the phone since.
        Uri song = mMediaStore.addSong("Morning Run", defaultSound());
        List<SoundListInfo> music = new ArrayList<>();
        music.add(new SoundListInfo("Morning Run", song.toString(), "Alternative Future"));
        mApp.getDBHelper().saveMusicList(music);
        GshockplusPrefs.setPhoneFinderSoundName(mApp, song.toString());
        // Deleted only after the music table and the setting point at it, so both refer to a song
        // that is gone.
        mMediaStore.delete(song, null, null);

        // Ringing: the song can't be played, the default sound plays.
        mApp.showFindMe(true);
        run.idle(200);
        assertEquals(FindMeAlertActivity.class, run.front().getClass());
        assertTrue(player().isPlaying());
        // The default sound plays from the APK's asset, not from the media store.
        assertEquals(defaultSoundSource(), shadowOf(player()).getDataSource());
        mApp.hideFindMe();
        run.idle(200);

        // The sound list drops the song from the music table and chooses the default sound.
        Activity list = run.start(new Intent(mApp, SoundListActivity.class));
        ListView rows = list.findViewById(R.id.list_sound);
        shadowOf(rows).populateItems();
        assertEquals("Sound\nAlternative Future\n", AppRun.texts(rows));
        music.clear();
        mApp.getDBHelper().loadMusicList(music);
        assertTrue(music.isEmpty());
        assertEquals(DEFAULT_SOUND, GshockplusPrefs.getPhoneFinderSoundName(mApp));

        // A built-in sound that is no longer there shows as the default on the phone finder screen.
        GshockplusPrefs.setPhoneFinderSoundName(mApp, "Old Bell.mp3");
        Activity finder = run.start(new Intent(mApp, PhoneFinderActivity.class));
        assertEquals("Alternative Future", text(finder, R.id.text_sound_name));
    }

    @Test
    public void ringingStopsByItselfAndWhenTheAlertIsNotInFront() throws IOException {
        AppRun run = new AppRun(new WatchStandIn());
        // A watch that links all the time: 60 s, with the alert screen and sound until then.
        mApp.showFindMe(true);
        run.idle(200);
        Activity alert = run.front();
        assertEquals(FindMeAlertActivity.class, alert.getClass());
        // 0.2 s plus 59 s is 59.2 s and still ringing. One more second makes 60.2 s, and it has
        // stopped.
        run.idle(59000);
        assertTrue(player().isPlaying());
        run.idle(1000);
        assertFalse(player().isPlaying());
        assertTrue(alert.isFinishing());

        // A part-time link watch: 30 s.
        mApp.showFindMe(false);
        // 29.2 s is still ringing and 30.2 s has stopped.
        run.idle(29200);
        assertTrue(player().isPlaying());
        run.idle(1000);
        assertFalse(player().isPlaying());

        // Another app covers the alert: the phone stops ringing after 3 s.
        mApp.showFindMe(true);
        run.idle(200);
        inFront(run, new ComponentName("com.example.other", "com.example.other.MainActivity"));
        // 0.2 s plus 2.6 s is 2.8 s after the alert showed and still ringing. At 3.0 s it has
        // stopped.
        run.idle(2600);
        assertTrue(player().isPlaying());
        run.idle(200);
        assertFalse(player().isPlaying());
        // Nothing of this app is in front: the alert has finished.
        assertEquals(null, run.front());
    }

    /** The watch asks for the phone: the alert in front, the sound playing. @return the alert's dialog */
    private AlertDialog ring(AppRun aRun) {
        assertTrue(aRun.watch.notify(ALERT_LEVEL, new byte[] {AlertLevel.HIGH_ALERT.getValue()}));
        assertTrue(aRun.waitFor(() -> player().isPlaying(), 5000));
        aRun.idle(500);
        assertEquals(FindMeAlertActivity.class, aRun.front().getClass());
        // The shadow keeps the most recent dialog shown anywhere in the test.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Find Me", shadowOf(dialog).getMessage().toString());
        assertTrue(player().isPlaying());
        return dialog;
    }

    /** Android's task list: another app's screen is on top. */
    private static void inFront(AppRun aRun, ComponentName aTop) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // Only the top activity is set. That is all this stands in for.
        task.topActivity = aTop;
        shadowOf((ActivityManager) aRun.app.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
    }

    /** The Find Me player of the app. */
    private MediaPlayer player() {
        // Reads private fields by name, so renaming either field breaks this.
        Object soundPlayer = ReflectionHelpers.getField(mApp.getFindMeHandler(), "mSoundPlayer");
        return ReflectionHelpers.getField(soundPlayer, "mMediaPlayer");
    }

    private byte[] defaultSound() throws IOException {
        try (InputStream in = mApp.getAssets().open("Sounds/" + DEFAULT_SOUND)) {
            return in.readAllBytes();
        }
    }

    private DataSource defaultSoundSource() throws IOException {
        android.content.res.AssetFileDescriptor afd = mApp.getAssets().openFd("Sounds/" + DEFAULT_SOUND);
        try {
            return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } finally {
            afd.close();
        }
    }
}
