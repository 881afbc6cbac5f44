/*
 * Configures the app's process-wide behaviour on top of GshockplusApplicationBase. A static block
 * fills one GshockplusConfig with asset paths, resource ids and BLE options, and the no-argument
 * constructor hands it to the base. onCreate adds a second activity-lifecycle listener: when a
 * qualifying screen comes back from the background, it calls that screen's
 * checkDisconnectOtherApp. showFindMe adds a full-screen alert activity to the base FindMe
 * handling and stops FindMe if the alert is not on top after a delay. showOverlay,
 * updateOverlayCloseTime and closeOverlay show a system-alert pairing countdown and share
 * mOverlayView and its close time under mOverlayLock.
 */
package com.dradania.gshockplus.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dradania.gshockplus.R;
import com.dradania.gshockplus.activity.FindMeAlertActivity;
import com.dradania.gshockplus.activity.GshockplusActivityBase;
import com.dradania.gshockplus.activity.SplashActivity;
import com.dradania.gshockplus.activity.TopActivity;
import com.dradania.gshockplus.ble.server.GattServerService;
import com.dradania.gshockplus.util.GshockplusPrefs;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;

/**
 * G-Shock+アプリケーション
 */
public class GshockplusApplication extends GshockplusApplicationBase {

    /**
     * Time to wait before checking whether the FindMe alert activity actually reached the top; if
     * it has not, FindMe is stopped.
     */
    private static final long CHECK_SHOW_FIND_ME_DELAY = 3000L; // ミリ秒

    /**
     * Built once at class load and shared by every instance; the framework creates the Application
     * through the no-argument constructor, so the configuration must already exist statically to
     * be passed to super.
     */
    private static final GshockplusConfig sGshockplusConfig;

    static {
        // The Firebase resource ids are never set here, so mFirebaseApiKeyResId keeps its default
        // of -1 and the base onCreate skips Firebase setup.
        sGshockplusConfig = new GshockplusConfig();
        sGshockplusConfig.mHTCityListFilePath = "Texts/dst_city_ht.txt";
        sGshockplusConfig.mWTCityListFilePath = "Texts/dst_city_wt.txt";
        sGshockplusConfig.mMapPointListFilePath = "Texts/dst_map_point.txt";
        sGshockplusConfig.mDstRuleFilePath = "Texts/dst_rule.txt";
        // No selection file is configured for this app, unlike the other DST data files.
        sGshockplusConfig.mDstSelectionFilePath = null;
        sGshockplusConfig.mDstRamadanFilePath = "Texts/dst_ramadan.txt";
        sGshockplusConfig.mDstVersionFilePath = "Texts/dst_version.txt";
        sGshockplusConfig.mTopClass = TopActivity.class;
        sGshockplusConfig.mEnableDeviceNameFilter = new String[]{
                "casio g",
                "gba-400"
        };
        sGshockplusConfig.mNameOfApplicationResId = R.string.gatt_name_of_application;
        sGshockplusConfig.mSnsAccessErrMessageResId = R.string.sns_access_err_message_s;
        sGshockplusConfig.mNetworkConnectionErrMessageResId = R.string.network_connection_err_message;
        sGshockplusConfig.mFacebookResId = R.string.facebook;
        sGshockplusConfig.mTwitterConsumerKeyResId = R.string.tw_consumer_key;
        sGshockplusConfig.mTwitterConsumerSecretResId = R.string.tw_consumer_secret;
        sGshockplusConfig.mDocomoMailCertificates = new String[]{
                "Certificates/docomomail_201512220000097.cer",
                "Certificates/docomomail_legacy.cer"
        };
        sGshockplusConfig.mDefaultSoundFileName = "Alternative Future.mp3";
        sGshockplusConfig.mDefaultSoundTitle = "Alternative Future";
        sGshockplusConfig.mOpenGattServerDelay = 1000;
        sGshockplusConfig.mUseGattService = new GattServerService.GattService[]{
                GattServerService.GattService.KEY_COMMANDER_SERVICE
        };
        sGshockplusConfig.mGoogleAnalyticsConfigResId = R.xml.global_tracker;
    }

    /**
     * Created in onCreate on the main thread, so runnables posted to it run on the main looper,
     * where the overlay view lives.
     */
    private Handler mOverlayHandler;
    /**
     * Guards mOverlayView and mOverlayCloseTime, which showOverlay, the countdown update and
     * closeOverlay all read and change.
     */
    private final Object mOverlayLock = new Object();
    /**
     * Non-null exactly while an overlay is attached to the WindowManager; closeOverlay resets it
     * so later countdown updates do nothing.
     */
    private View mOverlayView = null;
    private long mOverlayCloseTime = 0L; // @see SystemClock#elapsedRealtime()

    public GshockplusApplication() {
        super(sGshockplusConfig);
    }

    @Override
    public void onCreate() {
        // The base onCreate must run first because it creates the FindMe handler that showFindMe
        // uses and registers the visibility counters.
        super.onCreate();

        mOverlayHandler = new Handler();

        // Registered in addition to the base class's own listener; both receive every activity
        // event.
        registerActivityLifecycleCallbacks(mActivityLifecycleCallbacks);

        // G-Shock+アプリの場合、起動時にグローバル時刻自動修正をOFFにしておく。
        GshockplusPrefs.setGlobalTimeSyncEnabled(this, false);
    }

    // バックグラウンドからフォアグラウンドに戻った時に他アプリとの接続確認を行うActivityライフサイクルハンドラ。
    private final ActivityLifecycleCallbacks mActivityLifecycleCallbacks =
            new ActivityLifecycleCallbacks() {

                // Sentinel stored in mForegroundHashCode while no tracked activity is in front.
                private static final int BACKGROUND_HASH_CODE = -1;

                // Minimum time in the background, in uptime milliseconds, before a restart counts
                // as a return; a stop followed by a start within 1000 ms, such as an activity
                // recreated on rotation, triggers no check.
                private static final long CHECK_DISCONNECT_OTHER_APP_MARGIN = 1000L;

                // Hash of the tracked activity most recently started; starts and stops of other
                // activities leave it unchanged.
                private int mForegroundHashCode = BACKGROUND_HASH_CODE;

                // Starts at -1, so the first tracked start after launch passes the margin test
                // once uptime is at least 999 ms.
                private long mBackgroundTime = -1L;

                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                }

                @Override
                public void onActivityStarted(Activity aActivity) {
                    final Activity activity = aActivity;
                    Log.d(Log.Tag.USER, "onActivityStarted "
                            + aActivity.getClass().getSimpleName() + ", hash=" + aActivity.hashCode());
                    // Splash and FindMe alert screens neither trigger the check nor become the
                    // tracked foreground activity.
                    if ((activity instanceof GshockplusActivityBase) &&
                            !(activity instanceof SplashActivity) &&
                            !(activity instanceof FindMeAlertActivity)) {
                        // Moving between screens inside the app does not trigger the check: the
                        // new activity starts before the old one stops, so the hash here still
                        // holds the old activity and is overwritten rather than reset.
                        if ((mForegroundHashCode == BACKGROUND_HASH_CODE) &&
                                (SystemClock.uptimeMillis() - mBackgroundTime >= CHECK_DISCONNECT_OTHER_APP_MARGIN)) {
                            // バックグラウンドからフォアグラウンドにActivityが移動した時のみ。
                            ((GshockplusActivityBase) activity).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ((GshockplusActivityBase) activity).checkDisconnectOtherApp();
                                }
                            });
                        }
                        mForegroundHashCode = aActivity.hashCode();
                    }
                }

                @Override
                public void onActivityResumed(Activity activity) {
                }

                @Override
                public void onActivityPaused(Activity activity) {
                }

                @Override
                public void onActivityStopped(Activity aActivity) {
                    Log.d(Log.Tag.USER, "onActivityStopped "
                            + aActivity.getClass().getSimpleName() + ", hash=" + aActivity.hashCode());
                    // Only the tracked activity's stop marks the app as backgrounded; when A opens
                    // B, A stops after B has become tracked, so the hashes differ and nothing
                    // changes.
                    if (mForegroundHashCode == aActivity.hashCode()) {
                        mForegroundHashCode = BACKGROUND_HASH_CODE;
                        mBackgroundTime = SystemClock.uptimeMillis();
                    }
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                }
            };

    @Override
    public void showFindMe(boolean aLongPlayTime) {
        // Delegates to the FindMe handler first, then adds the alert screen.
        super.showFindMe(aLongPlayTime);

        // FindMe通知用Activityの表示
        Intent intent = new Intent(GshockplusApplication.this, FindMeAlertActivity.class);
        // NEW_TASK is required because this starts an activity from the application context rather
        // than from an activity; CLEAR_TOP brings an already running alert activity forward by
        // closing the activities above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

        // 一定時間後にFindMe通知用Activityが最前面に表示されていない場合、FindMeを停止させる。
        getFindMeHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // If the alert is not the top activity 3000 ms later, hideFindMe stops FindMe, so
                // it does not keep running without its alert screen.
                boolean isTop = GshockplusUtil.isTopActivity(getApplicationContext(), FindMeAlertActivity.class);
                Log.d(Log.Tag.OTHER, "showFindMe() isTop=" + isTop);
                if (!isTop) {
                    hideFindMe();
                }
            }
        }, CHECK_SHOW_FIND_ME_DELAY);
    }

    @Override
    public void showOverlay() {
        Log.d(Log.Tag.USER, "showOverlay");

        // A wait time of zero or less shows nothing and leaves any existing overlay as it is.
        long waitTime = GshockplusUtil.getWaitTimeForPairing(this);
        if (waitTime > 0L) {
            synchronized (mOverlayLock) {
                // Only one overlay is kept: an existing one is removed before the new one is
                // added, and closeOverlay can take the same lock again because Java monitors are
                // reentrant.
                if (mOverlayView != null) {
                    closeOverlay();
                }
                final LayoutInflater layoutInflater = LayoutInflater.from(this);
                // A full-screen translucent system alert window, which can appear above other
                // apps' windows if the system-alert-window permission is granted; NOT_FOCUSABLE
                // leaves key input with the window underneath.
                final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                        PixelFormat.TRANSLUCENT);
                final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                // The inflated alert is wrapped in a centred LinearLayout that fills the window,
                // so the message sits in the middle of the screen.
                final LinearLayout root = new LinearLayout(this);
                mOverlayView = root;
                root.setGravity(Gravity.CENTER);
                View alert = layoutInflater.inflate(R.layout.overlay_alert, null);
                root.addView(alert);
                // ビュー追加後に終了時刻を設定する。
                wm.addView(mOverlayView, params);
                // With a wait time of 5000 ms, the close time is now plus 5000, and the immediate
                // update below shows 5.
                mOverlayCloseTime = SystemClock.elapsedRealtime() + waitTime;
                // Called directly rather than posted, so the first countdown text is set before
                // showOverlay returns.
                updateOverlayCloseTimeOnUiThread();
            }
        }
    }

    @Override
    public void updateOverlayCloseTime() {
        synchronized (mOverlayLock) {
            // Posts to the main-thread handler so the TextView is only touched on the main thread,
            // whichever thread asks for the refresh.
            mOverlayHandler.post(new Runnable() {
                @Override
                public void run() {
                    updateOverlayCloseTimeOnUiThread();
                }
            });
        }
    }

    /**
     * Recomputes the time left from mOverlayCloseTime and either refreshes the text or closes the
     * overlay once that time has passed; it does not reschedule itself, so the countdown advances
     * only as often as updateOverlayCloseTime is called.
     */
    private void updateOverlayCloseTimeOnUiThread() {
        Log.d(Log.Tag.OTHER, "updateOverlayCloseTime");

        synchronized (mOverlayLock) {
            if (mOverlayView != null) {
                long remaining = mOverlayCloseTime - SystemClock.elapsedRealtime();
                if (remaining <= 0L) {
                    closeOverlay();
                } else {
                    // 残り秒数（初回表示以外は切り上げ）
                    long value = remaining / 1000L;
                    // Remaining equals the full wait only on the first display, where 5000 ms
                    // shows 5; later, 3200 ms gives 3 + 1 = 4, so the count rounds up instead of
                    // showing 0 while time remains.
                    if (remaining < GshockplusUtil.getWaitTimeForPairing(this)) {
                        value += 1L;
                    }
                    final TextView msg = (TextView) mOverlayView.findViewById(R.id.text_alert_message);
                    msg.setText("Please wait for the pairing... " + String.valueOf(value));
                }
            }
        }
    }

    @Override
    public void closeOverlay() {
        Log.d(Log.Tag.USER, "closeOverlay");

        synchronized (mOverlayLock) {
            // Does nothing when no overlay is shown, so repeated calls have no effect.
            if (mOverlayView != null) {
                final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                wm.removeView(mOverlayView);
                mOverlayView = null;
            }
        }
    }
}
