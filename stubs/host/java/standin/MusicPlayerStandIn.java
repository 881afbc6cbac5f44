// Stand-in for a music player app on the phone: it takes the media button key events that reach
// players (ACTION_MEDIA_BUTTON), plays, pauses and skips through its play list, and tells other apps
// what it plays by the stock player broadcasts (com.android.music.playstatechanged / metachanged,
// extras "track" and "playing"). Registered by the run on the app's context. Host side only.
package standin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.KeyEvent;

public class MusicPlayerStandIn extends BroadcastReceiver {

    private static final String ACTION_PLAYSTATECHANGED = "com.android.music.playstatechanged";
    private static final String ACTION_METACHANGED = "com.android.music.metachanged";

    private final Context mContext;
    private final String[] mPlayList;
    private int mIndex = 0;
    private boolean mPlaying = false;

    /** Installs the player with its play list, stopped at the first track. */
    public MusicPlayerStandIn(Context aContext, String... aPlayList) {
        mContext = aContext;
        mPlayList = aPlayList.clone();
        aContext.registerReceiver(this, new IntentFilter(Intent.ACTION_MEDIA_BUTTON));
    }

    public String track() {
        return mPlayList[mIndex];
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    @Override
    public void onReceive(Context aContext, Intent aIntent) {
        // Robolectric hands a receiver the pending result of an ordered broadcast when it is sent,
        // not when it is delivered: of the key down and up sent at once, both deliveries would
        // finish the second one. Taken here, it is finished once.
        final PendingResult result = goAsync();
        if (result != null) {
            result.finish();
        }
        final KeyEvent key = aIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // A player acts once per press, on the key going down.
        if (key == null || key.getAction() != KeyEvent.ACTION_DOWN) {
            return;
        }
        switch (key.getKeyCode()) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                mPlaying = !mPlaying;
                tell(ACTION_PLAYSTATECHANGED);
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                mIndex = (mIndex + 1) % mPlayList.length;
                tell(ACTION_METACHANGED);
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                mIndex = (mIndex + mPlayList.length - 1) % mPlayList.length;
                tell(ACTION_METACHANGED);
                break;
            default:
                break;
        }
    }

    private void tell(String aAction) {
        final Intent intent = new Intent(aAction);
        intent.putExtra("track", track());
        intent.putExtra("playing", mPlaying);
        mContext.sendBroadcast(intent);
    }
}
