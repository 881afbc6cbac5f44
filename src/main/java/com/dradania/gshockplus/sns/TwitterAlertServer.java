package com.dradania.gshockplus.sns;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;

import com.dradania.gshockplus.application.GshockplusApplicationBase;
import com.dradania.gshockplus.application.GshockplusConfig;
import com.dradania.gshockplus.application.TwitterAccountInfo;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.ble.client.RemoteCasioAlertNotificationService;
import com.dradania.gshockplus.ble.common.IGshockplusServer;
import com.dradania.gshockplus.gts.TimeCorrectInfo;
import com.dradania.gshockplus.util.GshockplusDBHelper;
import com.dradania.gshockplus.util.GshockplusPrefs;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;
import com.dradania.gshockplus.util.SnsAccountObserver;

import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import twitter4j.ResponseList;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;

/**
 * This class contains the logic to monitor the Twitter accounts.
 * If new tweets are received the watch is notified.
 */
public class TwitterAlertServer implements IGshockplusServer {

    private static final String TAG = "TwitterAlertServer: ";

    private static final String TWITTER_STRING = "Twitter";
    private static final String WORK_THREAD_NAME = "CheckingNewTweets";

    private enum TweetType {
         TYPE_MENTIONS,
         TYPE_TIMELINE
    }

    private final GattClientService mGattClientService;
    private final GshockplusConfig mGshockplusConfig;

    /**
     * Starts as true so that the first timer tick can begin a cycle. Within a cycle, true means
     * the cycle has ended: the time was stored or a notification was sent.
     */
    private volatile boolean mHasNotified = true;
    private AlertTimerTask mAlertTimeTask = null;
    private HandlerThread mHandlerThread = null;
    private Handler mHandler = null;
    private CheckNewTweet mCheckTweetTask = null;

    // The listener to get notified of changes on key - values in the SharedPreferences
    private final SharedPreferences.OnSharedPreferenceChangeListener mSharedPerfenceListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences aSharedPreferences, String aKey) {
            if ("twitter_alert_setting".equals(aKey)
                    || "twitter_mention_setting".equals(aKey)
                    || "twitter_timeline_update_setting".equals(aKey)) {
                checkTwitterSettings();

            } else if ("twitter_time_interval".equals(aKey)) {
                // startTimerTask schedules only when no task exists. Stopping first is what makes
                // a new interval take effect.
                stopTimerTask();
                checkTwitterSettings();
            }
        }
    };

    private final SnsAccountObserver mContentObserver =
            new SnsAccountObserver("twitter_account") {

        @Override
        public void onAccountChanged() {
            checkTwitterSettings();
        }
    };

    /**
     * Constructor.
     * @param aGattClientService The service used to reach the watch.
     */
    public TwitterAlertServer(GattClientService aGattClientService) {
        mGattClientService = aGattClientService;

        GshockplusApplicationBase application =
                (GshockplusApplicationBase) mGattClientService.getApplication();
        mGshockplusConfig = application.getConfig();

        // Registration the listener to get notified of changes on key - values in the SharedPreferences
        SharedPreferences pref = GshockplusPrefs.getSharedPreferences(mGattClientService);
        pref.registerOnSharedPreferenceChangeListener(mSharedPerfenceListener);

        // Registration the observer to get notified of changes in the account database
        GshockplusDBHelper dbHelper = ((GshockplusApplicationBase) mGattClientService.getApplication()).getDBHelper();
        dbHelper.registerSnsContentObserver(mContentObserver);
    }

    /**
     * Check the settings to monitor the account. If the server should monitor the account
     * then start the timer task otherwise stop the timer task.
     */
    private synchronized void checkTwitterSettings() {
        Log.d(Log.Tag.OTHER, TAG + "#checkTwitterSettings");

        // Check the different settings to monitor the account
        boolean isAlertSettingEnabled =
                GshockplusPrefs.getSnsAlertSetting(mGattClientService, "twitter_alert_setting");

        // This setting determines the monitoring of Twitter mentions
        boolean isMentionEnabled =
                GshockplusPrefs.getSnsMentionSetting(mGattClientService,
                        "twitter_mention_setting");

        // This setting determines the monitoring of Twitter time line updates
        boolean isTimelineEnabled =
                GshockplusPrefs.getSnsTimelineUpdateSetting(mGattClientService,
                        "twitter_timeline_update_setting");

        // Check if a Twitter account exists
        boolean hasAccount = hasValidAccount();

        // Start the timer task if the Twitter account should be monitored
        if (isAlertSettingEnabled && hasAccount && (isMentionEnabled || isTimelineEnabled)) {
            startTimerTask();
        } else {
            // Stop the monitoring of the account
            stopTimerTask();
        }
    }

    /**
     * Check if a Twitter account exist.
     */
    private boolean hasValidAccount() {
        GshockplusDBHelper dbHelper = ((GshockplusApplicationBase) mGattClientService.getApplication()).getDBHelper();
        // First get all accounts
        List<TwitterAccountInfo> entries = dbHelper.getTwitterAccountInfos();

        // A null list counts the same as an empty one: no account.
        boolean hasValidAccount = (entries != null && entries.size() > 0);
        return hasValidAccount;
    }

    /**
     * Starting work thread and TimerTask to search for updates of the Twitter account.
     * The TimerTask will post a callback to a Runnable running on a separate HandlerThread.
     */
    private void startTimerTask() {
        Log.d(Log.Tag.OTHER, TAG + "#startTimerTask");

        // The work thread is created once and reused across timer restarts. Only stopWorkThread
        // quits it.
        if (mHandlerThread == null) {
            mHandlerThread = new HandlerThread(WORK_THREAD_NAME);
            mHandlerThread.start();
            mHandler = new Handler(mHandlerThread.getLooper());
        }

        if (mAlertTimeTask == null) {
            mAlertTimeTask = new AlertTimerTask();

            // The preference is in minutes. For example, 15 gives 900000 ms, used as both the
            // initial delay and the period.
            long time = TimeUnit.MINUTES.toMillis(
                    GshockplusPrefs.getInterval(mGattClientService, "twitter_time_interval"));
            Log.d(Log.Tag.OTHER, TAG + "start new timer task. time: " + time);

            mGattClientService.schedule("private/twitter", mAlertTimeTask, time, time);
        }
    }

    /**
     * Check whether a new tweet was added to the account.
     */
    private void checkNewTweet() {
        Log.d(Log.Tag.OTHER, TAG + "#checkNewTweet");

        if (!GshockplusUtil.isNetworkConnected(mGattClientService)) {
            Log.d(Log.Tag.OTHER, TAG + "#checkNewTweet "
                        + mGattClientService.getResources().getString(mGshockplusConfig.mNetworkConnectionErrMessageResId));

            // Because network connection is not available and no tweets could be received
            // set HasNotified to true to skip storeCheckedTime()
            mHasNotified = true;
            return;
        }

        GshockplusDBHelper dbHelper = ((GshockplusApplicationBase) mGattClientService.getApplication()).getDBHelper();

        // First get all accounts
        List<TwitterAccountInfo> entries = dbHelper.getTwitterAccountInfos();
        // The timer is cancelled here, but the current cycle still continues. With no entries the
        // loop does nothing.
        if (entries.size() <= 0) {
            // No Twitter account was found stop the TimerTask
            stopTimerTask();
        }

        boolean isMentionEnabled =
                GshockplusPrefs.getSnsMentionSetting(mGattClientService,
                        "twitter_mention_setting");
        boolean isTimeLineEnabled =
                GshockplusPrefs.getSnsTimelineUpdateSetting(mGattClientService,
                        "twitter_timeline_update_setting");

        // Get the consumer Key and consumer secret needed for creating a Twitter instance
        GshockplusApplicationBase application = (GshockplusApplicationBase) mGattClientService.getApplication();
        GshockplusConfig config = application.getConfig();
        String consumerKey = application.getString(config.mTwitterConsumerKeyResId);
        String consumerSecret = application.getString(config.mTwitterConsumerSecretResId);

        // Check the account entries if new tweets have to be reported
        for (int i = 0; i < entries.size(); i++) {
            TwitterAccountInfo info = entries.get(i);

            String accountName = info.getUserName();
            Log.d(Log.Tag.OTHER, TAG + "Account name: " + accountName);
            Log.d(Log.Tag.OTHER, TAG + "mHasNotified: " + mHasNotified);

            // Once a queued CheckNewTweet has sent a notification, the rest of the accounts are
            // not queued, and storeCheckedTime is skipped because storeTime has already run.
            if (mHasNotified) {
                return;
            }

            // Each account gets its own Twitter instance, built from its access token and secret
            // plus the application's consumer key and secret.
            Twitter twitter = GshockplusUtil.getTwitterInstance(
                    info.getAccessToken(),
                    info.getAccessTokenSecret(),
                    consumerKey,
                    consumerSecret);

            // Check if mentions is activated for this account and a new mention was received
            if (isMentionEnabled) {
                getNewTweets(twitter, TweetType.TYPE_MENTIONS);
            }

            if (isTimeLineEnabled) {
                getNewTweets(twitter, TweetType.TYPE_TIMELINE);
            }
        }

        // This is also reached with an empty account list or after a TwitterException. Either way
        // the flag is still false, so the check time is stored.
        storeCheckedTime();
    }

    /**
     * Checks if new tweets has been received. If new Tweets were received the watch is notified.
     * The actual checking will run on a separate HandlerThread.
     * @param aTweetType The type of Tweet to check (mentions or time line updated).
     */
    private void getNewTweets(Twitter aTwitter, TweetType aTweetType) {
        Log.d(Log.Tag.OTHER, TAG + "#getNewTweets aTweetType: " + aTweetType);

        // Each call replaces the stored reference. removeCallbacks can therefore reach only the
        // last task queued.
        mCheckTweetTask = new CheckNewTweet(aTwitter, aTweetType);
        mHandler.post(mCheckTweetTask);
    }

    /**
     * Stores the current time after CheckNewTweet finishes to get tweets.
     */
    private void storeCheckedTime() {

        // Posted to the same handler, so this runs after the queued CheckNewTweet tasks.
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                Log.d(Log.Tag.OTHER, TAG + "#storeCheckedTime #run ");

                // The current time should be stored if there really not any tweets or each tweet has been received.
                if (!mHasNotified) {
                    storeTime();
                }
            }
        });
    }

    /**
     * Stores the time the accounts were checked for tweets in the preferences.
     */
    private void storeTime() {
        // Set before the work is done, so that the remaining queued CheckNewTweet tasks and the
        // trailing storeCheckedTime task see the cycle as finished.
        mHasNotified = true;
        // Only the most recently queued CheckNewTweet is held in mCheckTweetTask, so only that one
        // is removed. Any other task still queued returns at once because the flag is now true.
        mHandler.removeCallbacks(mCheckTweetTask);

        // Calculate current time
        long currentDateInMillis = TimeCorrectInfo.getInstance().currentTimeMillis();

        // Store the time the account was checked in the preferences
        GshockplusPrefs.setTweetsCheckedAtTime(mGattClientService, currentDateInMillis);
        Log.d(Log.Tag.OTHER, TAG + "#storeTime Time: " + currentDateInMillis);
    }

    /**
     * Notifies the watch that new tweets are available.
     */
    private void notifyServer() {
        Log.d(Log.Tag.OTHER, TAG + "#notifyServer");

        // Both the service and its alert service are checked for null. When either is missing, the
        // alert is silently not sent.
        if (mGattClientService != null) {
            RemoteCasioAlertNotificationService casioAlertNotificationService = mGattClientService
                    .getCasioAlertNotificationService();

            if (casioAlertNotificationService != null) {
                casioAlertNotificationService.writeNewAlert(
                        (byte) 13,
                        (byte) 1, TWITTER_STRING);
            }
        }
    }

    /**
     * Stops the TimerTask if one is running.
     */
    private void stopTimerTask() {
        Log.d(Log.Tag.OTHER, TAG + "#stopTimeTask");

        if (mAlertTimeTask != null) {
            if (mHandlerThread != null) {
                // Removes the pending CheckNewTweet from the work thread. The scheduled timer is
                // then cancelled under the same name it was scheduled with.
                mHandler.removeCallbacks(mCheckTweetTask);
            }
            mAlertTimeTask = null;
            mGattClientService.cancel("private/twitter");
        }
    }

    /**
     * Stops the work thread if it exists.
     */
    private void stopWorkThread() {
        Log.d(Log.Tag.OTHER, TAG + "#stopWorkThread");

        if (mHandlerThread != null) {
            // The timer is cancelled before the looper quits, so no tick is left queuing work for
            // a thread that has stopped.
            stopTimerTask();
            mHandlerThread.getLooper().quit();
            mHandlerThread = null;
        }
    }

    @Override
    public void close() {
        // The listener and observer registered in the constructor are removed here. Without this
        // they would keep calling checkTwitterSettings after close.
        stopWorkThread();

        SharedPreferences pref = GshockplusPrefs.getSharedPreferences(mGattClientService);
        pref.unregisterOnSharedPreferenceChangeListener(mSharedPerfenceListener);

        GshockplusDBHelper dbHelper = ((GshockplusApplicationBase) mGattClientService.getApplication()).getDBHelper();
        dbHelper.unregisterSnsContentObserver(mContentObserver);
    }

    @Override
    public void onFinishedConfiguration(GattClientService.ConnectType aConnectType) {
        // Monitoring is evaluated once the watch connection is configured. From then on, changes
        // to the settings or the accounts re-evaluate it.
        checkTwitterSettings();
    }

    /**
     * The AlertTimerTask checks for new Twitter tweets and has to be scheduled after the Watch is connected.
     */
    private class AlertTimerTask implements Runnable {

        // The handler on the main looper; the check itself is started on the main thread.
        private final Handler mTimerTaskHandler = new Handler(mGattClientService.getMainLooper());

        /**
         * Checks whether new tweets are available.
         */
        @Override
        public void run() {
            mTimerTaskHandler.post(new Runnable() {

                @Override
                public void run() {
                    Log.d(Log.Tag.OTHER, TAG + "TimerTask: #run");

                    // Only check for new Tweets if Tweet checking has finished from the last run
                    if (mHasNotified) {
                        mHasNotified = false;
                        checkNewTweet();
                    } else {
                        Log.d(Log.Tag.OTHER, TAG + "It's working now. skip!");
                    }
                }
            });
        }
    }

    /**
     * This class is used to verify if new tweets has been received. If so the watch is notified.
     *
     */
    private class CheckNewTweet implements Runnable {
        // The tweet instance to access the watch users twitter account
        private final Twitter mTwitter;

        // The type of tweets to check (mentions or time line tweets)
        private final TweetType mTweetType;

        /**
         * Constructor.
         * @param aTwitter A Twitter instance to check for new tweets.
         * @param aTweetType The type of Tweet to check (mentions or time line updates).
         */
        public CheckNewTweet(Twitter aTwitter, TweetType aTweetType) {
            mTwitter = aTwitter;
            mTweetType = aTweetType;
        }

        @Override
        public void run() {
            Log.d(Log.Tag.OTHER, TAG + "#CheckNewTweet#run aTweetType: " + mTweetType);
            Log.d(Log.Tag.OTHER, TAG + "#CheckNewTweet#run mHasNotified: " + mHasNotified);

            if (!mHasNotified) {
                try {
                    ResponseList<twitter4j.Status> tweets = null;

                    switch (mTweetType) {
                    case TYPE_MENTIONS:
                        // The setting is read again because it may have been turned off between
                        // queuing and running. In that case tweets stays null and nothing is
                        // reported.
                        if (GshockplusPrefs.getSnsMentionSetting(mGattClientService,
                                "twitter_mention_setting")) {
                            tweets = mTwitter.getMentionsTimeline();
                        }

                        break;

                    case TYPE_TIMELINE:
                        if (GshockplusPrefs.getSnsTimelineUpdateSetting(mGattClientService,
                                "twitter_timeline_update_setting")) {
                            tweets = mTwitter.getHomeTimeline();
                        }

                        break;

                    default:
                        break;
                    }

                    if (tweets != null && !tweets.isEmpty()) {
                        // Load the time the account was checked the last time
                        long timeInMillis = GshockplusPrefs.getTweetsCheckedAtTime(mGattClientService);
                        Date lastCheckedTime = TimeCorrectInfo.getCommonDate(timeInMillis);
                        Log.d(Log.Tag.OTHER, TAG + "last checked time: " + lastCheckedTime);

                        // Get the time the latest mention was received
                        Status lastMentionStatus = tweets.get(0);
                        Date latestMentionDate = lastMentionStatus.getCreatedAt();
                        Log.d(Log.Tag.OTHER, TAG + "latestMentionDate: " + latestMentionDate);

                        // Send a notification to the watch if Gshock+ hasn't notified yet.
                        if (latestMentionDate.after(lastCheckedTime) && !mHasNotified) {
                            storeTime();
                            notifyServer();
                        }
                    }
                } catch (TwitterException e) {
                    // The failure is only logged. The flag is left false, so the trailing
                    // storeCheckedTime task still records the time for this cycle.
                    Log.w(Log.Tag.OTHER, TAG + "CheckNewTweet. " + e.getCause());
                }
            }
        }
    }

}
