/*
 * Robolectric tests of watch button presses, each starting the app connected to a WatchStandIn
 * through the PhoneGattServers shadow. Each test presses watch buttons and checks what reached the
 * music player, the registered remote app or G'MIX, and what the app wrote back to the watch's
 * characteristics. start() must run first in each test: it brings the app up, connects it and
 * waits for the top screen. Assignments made on settings screens or in the app control list change
 * which receiver the next press reaches.
 */
package com.dradania.gshockplus.ble.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.dradania.gshockplus.AppRun;
import com.dradania.gshockplus.R;
import com.dradania.gshockplus.activity.MusicButtonSettingsActivity;
import com.dradania.gshockplus.activity.TopActivity;
import com.dradania.gshockplus.application.GshockplusApplication;
import com.dradania.gshockplus.ble.common.BleConstants.GattUuid;
import com.dradania.gshockplus.util.GshockplusPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import standin.ControlledAppStandIn;
import standin.GMixStandIn;
import standin.MusicPlayerStandIn;
import standin.PhoneGattServers;
import standin.WatchStandIn;

/** Buttons pressed on the watch, through the app's GATT server, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneGattServers.class)
public class KeyCommanderServiceTest {

    /**
     * The Robolectric application serves the preference calls, the players' constructors and the
     * package-manager shadow, and is cast to GshockplusApplication to reach its database helper.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void buttonSetOnTheMusicScreenPlaysTheMusicAndTheTitleReachesTheWatch() {
        GshockplusPrefs.setEnabledGMixAppGuide(mApp, false);
        MusicPlayerStandIn player = new MusicPlayerStandIn(mApp, "Blue Sky", "Night Drive");
        // The default WatchStandIn; the G'MIX tests use a named GBA-400 with a fixed address
        // instead.
        AppRun run = start(new WatchStandIn());

        // Top > app control > Music's mark > button 1 > Play/Pause.
        Activity settings = run.click(run.openMusicFromAppControl(), R.id.layout_music_button1);
        assertEquals(MusicButtonSettingsActivity.class, settings.getClass());
        settings.findViewById(R.id.checkedtext_play).performClick();

        // The press must be delivered before the second of idling lets the service act on it and
        // write the title back.
        assertTrue(run.watch.pressButton(1));
        run.idle(1000);
        assertTrue(player.isPlaying());
        // title() reads the text of the last More Alert for Long, so the current track's name has
        // reached the watch.
        assertTrue(title(run.watch).contains("Blue Sky"));

        // Unassigned, the same button sends the player nothing.
        settings.findViewById(R.id.checkedtext_music_cancel).performClick();
        // With button 1 unassigned, a press that reached the player would have paused it or
        // changed its track, and both checks below rule that out.
        assertTrue(run.watch.pressButton(1));
        run.idle(1000);
        assertTrue(player.isPlaying());
        assertEquals("Blue Sky", player.track());
    }

    @Test
    public void registeredAppTakesTheButtonsAndIsDroppedOnceUninstalled() {
        GshockplusPrefs.setEnabledGMixAppGuide(mApp, false);
        MusicPlayerStandIn player = new MusicPlayerStandIn(mApp, "Blue Sky", "Night Drive");
        AppRun run = start(new WatchStandIn());

        // register(true) makes the app the button destination at once, as the name write and the
        // button 2 press show; the last test registers with false and must pick the row first.
        ControlledAppStandIn remote = new ControlledAppStandIn(mApp, "com.example.remote", "Remote");
        remote.register(true);
        run.idle(1000);
        // The watch receives the registered app's display name as UTF-8 bytes on the key commander
        // destination characteristic.
        assertEquals("Remote", new String(run.watch.lastWritten(GattUuid.CASIO_DESTINATION_OF_KEY_COMMANDER.getUuid()),
                StandardCharsets.UTF_8));
        Activity appControl = run.click(run.front(), R.id.layout_app_control);
        assertTrue(AppRun.texts(appControl.findViewById(R.id.list_apps)).contains("Remote"));

        // Button 2 plays/pauses the music by default: now it goes to the chosen app instead.
        assertTrue(run.watch.pressButton(2));
        run.idle(1000);
        // remote.buttons() records each button number it received, so exactly [2] means one press
        // and nothing duplicated.
        assertEquals(Collections.singletonList(2), remote.buttons());
        assertFalse(player.isPlaying());

        // The package is deleted from the shadow package manager and the removal broadcast is sent
        // explicitly, so the app learns of it from the broadcast.
        shadowOf(mApp.getPackageManager()).deletePackage("com.example.remote");
        mApp.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.remote")));
        run.idle(1000);
        assertFalse(AppRun.texts(appControl.findViewById(R.id.list_apps)).contains("Remote"));
        // The app control record is looked up by the display name "Remote", not by package name.
        assertNull(((GshockplusApplication) mApp).getDBHelper().getAppControlInfo("Remote"));
    }

    @Test
    public void gmixWatchButtonReachesGMixWhoseTitleReachesTheWatch() {
        GMixStandIn gmix = new GMixStandIn(mApp, "Track One", "Track Two");
        AppRun run = start(new WatchStandIn("CASIO GBA-400", "00:11:22:AA:BB:DD"));
        // G'MIX is told the connected watch's Bluetooth address.
        assertEquals(run.watch.getDevice().getAddress(), gmix.watch());

        assertTrue(run.watch.pressButton(3));
        run.idle(1000);
        // Button 3 moves G'MIX from "Track One" to "Track Two".
        assertEquals("Track Two", gmix.track());
        assertTrue(title(run.watch).contains("Track Two"));

        // G'MIX gone: app control offers its download instead of opening.
        shadowOf(mApp.getPackageManager()).deletePackage(GMixStandIn.PACKAGE_NAME);
        // No removal broadcast this time: the missing package is found when app control is opened,
        // so TopActivity stays in front with a download prompt.
        assertEquals(TopActivity.class, run.click(run.front(), R.id.layout_app_control).getClass());
        String dialog = AppRun.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(dialog, dialog.contains(mApp.getString(R.string.open_download_gmix_app_site_message)));
        // The phone turned while it asks: the prompt is not answered, so app control does not open.
        assertEquals(TopActivity.class, run.rotate().getClass());
    }

    @Test
    public void appPickedInAppControlTakesTheWatchButtons() {
        GMixStandIn gmix = new GMixStandIn(mApp, "Track One", "Track Two");
        AppRun run = start(new WatchStandIn("CASIO GBA-400", "00:11:22:AA:BB:DD"));
        ControlledAppStandIn remote = new ControlledAppStandIn(mApp, "com.example.remote", "Remote");
        remote.register(false);
        run.idle(1000);

        // Rows: top space, G'MIX, Music, the registered app. The buttons start at G'MIX.
        ListView list = run.click(run.front(), R.id.layout_app_control).findViewById(R.id.list_apps);
        // populateItems creates the row views, so getChildAt can return them.
        shadowOf(list).populateItems();
        // Row 3 is the registered app; position and id are both the row index.
        list.performItemClick(list.getChildAt(3), 3, 3);
        run.idle(1000);
        assertTrue(run.watch.pressButton(2));
        run.idle(1000);
        assertEquals(Collections.singletonList(2), remote.buttons());

        // Picking row 1, G'MIX, takes the buttons back from the registered app.
        list.performItemClick(list.getChildAt(1), 1, 1);
        run.idle(1000);
        assertTrue(run.watch.pressButton(3));
        run.idle(1000);
        assertEquals("Track Two", gmix.track());
        // The remote app's list is unchanged, so button 3 went only to G'MIX.
        assertEquals(Collections.singletonList(2), remote.buttons());
    }

    private static AppRun start(WatchStandIn aWatch) {
        AppRun run = AppRun.startedAndConnected(aWatch);
        // The 1.5 s of idling lets the connection settle before the top screen is checked.
        run.idle(1500);
        assertEquals(TopActivity.class, run.front().getClass());
        return run;
    }

    /** The text of the watch's last More Alert for Long ([pattern, category, number, text...]). */
    private static String title(WatchStandIn aWatch) {
        byte[] value = aWatch.lastWritten(GattUuid.MORE_ALERT_FOR_LONG.getUuid());
        // The first three bytes are skipped as the header; a missing value gives "" so contains()
        // fails instead of throwing.
        return value == null ? "" : new String(Arrays.copyOfRange(value, 3, value.length), StandardCharsets.UTF_8);
    }
}
