/*
 * Watches music-player broadcasts for the current track title and sends it to the connected watch
 * as a long "more alert". Each title goes through notifyTrackChanged, which checks the connection,
 * the device type and the selected app-control mode, then builds a WriteMoreAlertForLongTask. At
 * most one task is running and one is pending. A task hands over to the pending one in close,
 * which runs when the write callback arrives, or when a new title finds the running task older
 * than five seconds. Every change to the two task slots happens under mTaskLock.
 */
package com.dradania.gshockplus.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import com.dradania.gshockplus.application.GshockplusApplicationBase;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.ble.client.GattClientService.ConnectionState;
import com.dradania.gshockplus.ble.client.RemoteMoreAlertNotificationService;
import com.dradania.gshockplus.ble.client.RemoteMoreAlertNotificationService.IRemoteMoreAlertNotificationServiceListener;
import com.dradania.gshockplus.util.GshockplusPrefs;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.GshockplusUtil.DeviceType;
import com.dradania.gshockplus.util.Log;

/**
 * 音楽再生側からのBroadcast受信クラス.
 */
public class MusicReceiver extends BroadcastReceiver {

    public static final String ACTION_MUSIC_PLAYSTATECHANGED = "com.android.music.playstatechanged";
    public static final String ACTION_MUSIC_METACHANGED = "com.android.music.metachanged";

    private static final String EXTRA_TRACK = "track";
    /**
     * Shown instead of a title when no track extra arrives or when the converted title contains a
     * substitute character.
     */
    private static final String DEFAULT_MUSIC_INFORMATION = "Music<";

    /**
     * Milliseconds after which a task still waiting for its write callback is given up when a new
     * title arrives.
     */
    private static final long CANCEL_TASK_TIME = 5 * 1000L;

    /**
     * Set before the connection check, so a title received while disconnected can be resent later
     * by notifyLastReceivedTrack.
     */
    private String mLastReceivedTrack = null;
    private final Object mTaskLock = new Object();
    /**
     * The task whose write is in progress; null when idle.
     */
    private WriteMoreAlertForLongTask mCurrentTask = null;
    /**
     * A single pending slot, so a newer title replaces any title already waiting.
     */
    private WriteMoreAlertForLongTask mNextTask = null;

    private final String mMusicAppControlName;
    private final GattClientService mGattClientService;

    /**
     * コンストラクタ
     * 
     * @param aGattClientService {@link GattClientService}
     */
    public MusicReceiver(GattClientService aGattClientService) {
        mGattClientService = aGattClientService;
        // Reads the app-control name from the string resource in the application config, once, in
        // the constructor; music mode is active only when the saved name matches it.
        GshockplusApplicationBase application = (GshockplusApplicationBase) aGattClientService.getApplication();
        mMusicAppControlName = aGattClientService
                .getString(application.getConfig().mNameOfApplicationResId);
    }

    @Override
    public void onReceive(Context aContext, Intent aIntent) {
        if (aIntent != null) {

            String sAction = aIntent.getAction();
            Log.d(Log.Tag.USER, "Receive intent. action=" + sAction);

            if (ACTION_MUSIC_PLAYSTATECHANGED.equals(sAction)
                    || ACTION_MUSIC_METACHANGED.equals(sAction)) {
                String sTrack = null;
                Bundle extras = aIntent.getExtras();
                if (extras != null) {
                    // Every extra is logged for diagnosis, but only the track extra is used.
                    for (String key : extras.keySet()) {
                        Object o = extras.get(key);
                        Log.d(Log.Tag.USER, "Key = " + key + ", value = " + o);
                    }
                    sTrack = extras.getString(EXTRA_TRACK);
                }

                // A null title is passed on as well and ends up shown as the default text.
                notifyTrackChanged(sTrack);
            }
        }
    }

    /**
     * 最後に受信した曲名情報を通知する.
     */
    public void notifyLastReceivedTrack() {
        if (mLastReceivedTrack != null) {
            notifyTrackChanged(mLastReceivedTrack);
        }
    }

    /**
     * 曲名の変更を通知する.
     * 
     * @param aTrack 曲名
     */
    private void notifyTrackChanged(String aTrack) {

        Log.d(Log.Tag.USER, "notifyMusicPlayStateChanged. aTrack=" + aTrack);

        mLastReceivedTrack = aTrack;

        if (mGattClientService.getConnectionState() != ConnectionState.CONNECTED) {
            Log.d(Log.Tag.OTHER, "MusicReceiver - Not connected.");
            return;
        }

        DeviceType deviceType = mGattClientService.getConnectionDeviceType();
        // Type B two-key and three-key watches skip the mode check; other types need the user's
        // saved app-control name to equal this app's music name.
        if (deviceType != DeviceType.GSHOCK_TYPE_B_2KEY
                && deviceType != DeviceType.GSHOCK_TYPE_B_3KEY) {
            String sAppControlName = GshockplusPrefs.getAppControlName(mGattClientService);
            if (!mMusicAppControlName.equals(sAppControlName)) {
                Log.d(Log.Tag.OTHER,
                        "MusicReceiver - Not app control mode " + mMusicAppControlName + ". mode="
                                + sAppControlName);
                return;
            }
        }

        RemoteMoreAlertNotificationService service = mGattClientService
                .getMoreAlertNotificationService();
        if (service == null) {
            Log.d(Log.Tag.OTHER, "MusicReceiver - More Alert Notification Service is not found.");
            return;
        }

        WriteMoreAlertForLongTask task = new WriteMoreAlertForLongTask(service, aTrack);

        // The timeout check and the slot changes share one lock with onWriteMoreAlertForLong, so a
        // handover cannot interleave with a new title.
        synchronized (mTaskLock) {
            if (mCurrentTask != null) {

                mCurrentTask.closeIfNeeded();
            }

            // After closeIfNeeded, the running slot is empty only if the old task closed with
            // nothing pending; in that case the new task starts at once.
            if (mCurrentTask == null) {
                mCurrentTask = task;
                mCurrentTask.run();
            } else {
                // Example: title A has been running for 2 s and B arrives, so B becomes pending;
                // then A arrives again, so the pending slot is cleared and A stays.
                if (mCurrentTask.equalsTrack(aTrack)) {
                    mNextTask = null;
                } else {
                    mNextTask = task;
                }
            }
        }
    }

    private class WriteMoreAlertForLongTask implements IRemoteMoreAlertNotificationServiceListener {

        private final RemoteMoreAlertNotificationService mService;
        private final String mTrack;
        private boolean mClosed = false;
        private long mTimeOnRun = 0;

        public WriteMoreAlertForLongTask(RemoteMoreAlertNotificationService aService, String aTrack) {
            mService = aService;
            mTrack = aTrack;
        }

        public boolean equalsTrack(String aTrack) {
            // A null-aware compare, so two null titles count as equal.
            return (mTrack == null ? aTrack == null : mTrack.equals(aTrack));
        }

        public void run() {

            // This start time is what closeIfNeeded measures against CANCEL_TASK_TIME.
            mTimeOnRun = SystemClock.elapsedRealtime();

            String sInformation = DEFAULT_MUSIC_INFORMATION;
            if (mTrack != null) {

                DeviceType deviceType = mGattClientService.getConnectionDeviceType();
                // The title is converted for the connected device type before it is checked for
                // characters the watch cannot show.
                sInformation = GshockplusUtil.convertToDisplayString(mTrack, deviceType);

                // 「Music<曲名>」の曲名を利用できない場合のみ、「Music<」の表示とする
                if (GshockplusUtil.getIndexOfSubstituteChar(sInformation, 17) >= 0) {
                    sInformation = DEFAULT_MUSIC_INFORMATION;
                }
            }

            // The listener is registered before the write so that the completion reaches
            // onWriteMoreAlertForLong, which closes this task.
            mService.addListener(this);
            mService.writeMoreAlertForLong(
                    (byte) 10,
                    (byte) 1,
                    sInformation);
        }

        public void closeIfNeeded() {

            long time = SystemClock.elapsedRealtime() - mTimeOnRun;
            // Example: a task started 3000 ms ago keeps running, while one started 6000 ms ago is
            // closed.
            if (time > CANCEL_TASK_TIME) {
                close();
            }
        }

        private void close() {

            // mClosed prevents a second close, for example a timeout followed by a late callback,
            // from starting the pending task twice.
            if (!mClosed) {
                mClosed = true;
                mService.removeListener(this);

                // Both callers hold mTaskLock here, so the pending task is promoted and started
                // within the same locked step.
                if (mNextTask == null) {
                    mCurrentTask = null;
                } else {
                    mCurrentTask = mNextTask;
                    mNextTask = null;
                    mCurrentTask.run();
                }
            }
        }

        @Override
        public void onWriteMoreAlertForLong(int aStatus) {

            // The task closes whatever aStatus reports, which frees the slot for the pending
            // title.
            synchronized (mTaskLock) {
                close();
            }
        }
    }
}
