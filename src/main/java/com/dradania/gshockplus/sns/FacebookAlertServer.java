/*
 * Polls a Facebook account on a repeating timer. When an inbox message from someone else or new
 * unseen notifications appear after the last recorded check, it writes a Facebook alert to the
 * connected watch. Preference changes, account-table changes and the end of watch configuration
 * all re-run a settings check that starts or stops the timer. Each tick reuses or opens a Facebook
 * session, then queues the Graph requests and a closing step on one worker thread so they run in
 * post order. A volatile flag shared by every thread marks whether a check cycle is idle: ticks
 * skip while a cycle runs, and storing the check time, an error or a missing network ends it.
 */
package com.dradania.gshockplus.sns;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.dradania.gshockplus.application.FacebookAccountInfo;
import com.dradania.gshockplus.application.GshockplusApplicationBase;
import com.dradania.gshockplus.application.GshockplusConfig;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.ble.client.RemoteCasioAlertNotificationService;
import com.dradania.gshockplus.ble.common.IGshockplusServer;
import com.dradania.gshockplus.gts.TimeCorrectInfo;
import com.dradania.gshockplus.util.GshockplusDBHelper;
import com.dradania.gshockplus.util.GshockplusPrefs;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;
import com.dradania.gshockplus.util.SnsAccountObserver;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.model.GraphObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookAlertServer implements IGshockplusServer {

    private static final String TAG = "FacebookAlertServer: ";
    /**
     * The request path also serves as the request id in parseResponse, which uses the inbox path
     * to choose the message parser.
     */
    private static final String GRAPH_PATH_INBOX = "v2.2/me/inbox";
    private static final String GRAPH_PATH_NOTIFICATIONS = "v2.2/me/notifications";
    private static final String COMMENTS = "comments";
    private static final String CREATED_TIME = "created_time";
    private static final String ID = "id";
    private static final String FROM = "from";
    private static final String UNREAD = "unread";
    private static final String LIMIT = "limit";
    private static final String DATA = "data";
    /**
     * Used for both created_time and updated_time; the trailing z parses the zone suffix of the
     * server's time text.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssz";
    private static final String SUMMARY = "summary";
    private static final String UPDATED_TIME = "updated_time";
    /**
     * Sent as the limit parameter on every request, so each query asks for one item.
     */
    private static final int LIMIT_COUNT = 1;

    private static final String UNSEEN_COUNT = "unseen_count";

    private static final String FIELDS = "fields";

    /**
     * Builds "unread,comments.fields(created_time, message, from)", so each inbox thread returns
     * its unread count and the comment times and senders that parseMessages reads.
     */
    private static final String INBOX_REQUEST_FIELDS = TextUtils.join(",", new String[] {
            UNREAD, COMMENTS + "." + FIELDS + "(" + CREATED_TIME + ", message, " + FROM + ")"});

    private static final String FACEBOOK_STRING = "Facebook";
    private static final String WORK_THREAD_NAME = "CheckingNewFbInfo";

    /** Facebook error codes that lead to an account error notification. */
    private static final int EC_PERMISSION_DENIED = 10;
    private static final int EC_INVALID_TOKEN = 190;
    private static final int EC_PASSWORD_CHANGED = 460;
    private static final int EC_EXPIRED = 463;
    private static final int EC_UNCONFIRMED_USER = 464;
    /**
     * Inclusive bounds: any code from 200 to 299 counts, e.g. 230 raises the account error but 300
     * does not.
     */
    private static final int EC_PERMISSION_LOWER = 200;
    private static final int EC_PERMISSION_UPPER = 299;

    private final GattClientService mGattClientService;
    private final GshockplusConfig mGshockplusConfig;
    /**
     * True when no check cycle is running, and starts true so the first tick can begin. A tick
     * sets it false; storeTime, closeSession, a response error, a failed session open or no
     * network set it back. Each later step tests it, so once an alert is sent the remaining steps
     * do nothing. It is volatile because the timer handler thread, the worker thread and the
     * session callback all read and write it.
     */
    private volatile boolean mHasNotified = true;

    /**
     * Non-null exactly while the repeating schedule is registered; startTimerTask schedules only
     * when it is null, and stopTimerTask clears it.
     */
    private AlertTimerTask mAlertTimeTask = null;
    /**
     * Single worker thread whose looper runs request tasks and closing steps in the order they are
     * posted; created lazily and quit by stopWorkThread.
     */
    private HandlerThread mHandlerThread = null;
    private Handler mHandler = null;
    /**
     * Last posted request task, kept so storeTime and stopTimerTask can remove it from the worker
     * queue while it is still pending.
     */
    private CheckFbNewInfo mCheckFacebookTask = null;
    private Session mSession = null;
    /**
     * Account checked in the current cycle; set in checkNewInfo and read by the worker task, the
     * error notification and the own-sender test.
     */
    private FacebookAccountInfo mAccount = null;

    /** Facebook CallBack. */
    private final Session.StatusCallback mCallBack = new Session.StatusCallback() {

        // Called as the session opened in createSession changes state; only an opened session
        // continues the cycle by queuing the requests and then the closing step.
        @Override
        public void call(Session aSession, SessionState aState, Exception aException) {
            if (aException != null) {
                Log.d(Log.Tag.OTHER, TAG + "#mCallBack#call " + aException.getMessage());
                // A failed open ends the cycle, so the next timer tick can try again.
                mHasNotified = true;
            }
            if (aSession.isOpened()) {
                getNewInfos();
                finishCheckingTask();
            }
        }
    };

    /** Preference's listener. */
    private final SharedPreferences.OnSharedPreferenceChangeListener mSharedPerfenceListener
        = new SharedPreferences.OnSharedPreferenceChangeListener() {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences aSharedPreferences, String aKey) {
            // Toggling any of the three switches re-evaluates whether polling should run.
            if ("facebook_alert_setting".equals(aKey)
                    || "facebook_message_setting".equals(aKey)
                    || "facebook_notification_setting".equals(aKey)) {
                checkFacebookSettings();
            } else if ("facebook_interval".equals(aKey)) {
                // startTimerTask schedules only when no timer task exists, so the old schedule is
                // cancelled first to let the new interval take effect.
                stopTimerTask();
                checkFacebookSettings();
            }
        }
    };

    /** Facebook Account's listener. */
    private final SnsAccountObserver mContentObserver
        = new SnsAccountObserver("facebook_account") {

        @Override
        public void onAccountChanged() {
            // Adding or removing an account re-runs the settings check; removing the last one also
            // closes the session.
            checkFacebookSettings();
        }
    };

    /**
     * Constructor.
     * 
     * @param aGattClientService  GattClientService
     */
    public FacebookAlertServer(final GattClientService aGattClientService) {
        mGattClientService = aGattClientService;
        GshockplusApplicationBase app = (GshockplusApplicationBase) mGattClientService
                .getApplication();
        mGshockplusConfig = app.getConfig();

        SharedPreferences pref = GshockplusPrefs.getSharedPreferences(mGattClientService);
        // Both this listener and the account observer stay registered until close unregisters
        // them.
        pref.registerOnSharedPreferenceChangeListener(mSharedPerfenceListener);
        GshockplusDBHelper dbHelper = ((GshockplusApplicationBase) mGattClientService
                .getApplication()).getDBHelper();
        dbHelper.registerSnsContentObserver(mContentObserver);
        Settings.setPlatformCompatibilityEnabled(true);
    }

    /** Check the facebook settings. */
    synchronized private void checkFacebookSettings() {
        // Synchronized because the preference listener, the account observer and
        // onFinishedConfiguration all reach it, and it starts or stops the shared timer and
        // thread.
        Log.d(Log.Tag.OTHER, TAG + "#checkFacebookSettings");
        boolean alertEnabled = GshockplusPrefs.getSnsAlertSetting(mGattClientService,
                "facebook_alert_setting");
        boolean messageEnabled = GshockplusPrefs.getFbSetting(mGattClientService,
                "facebook_message_setting");
        boolean notificationEnabled = GshockplusPrefs.getFbSetting(mGattClientService,
                "facebook_notification_setting");

        boolean hasAccount = hasValidAccount();
        // Polling needs the master switch, an account, and at least one of messages or
        // notifications; e.g. alerts on with only notifications on still starts the timer, and
        // sendRequests then queries just the notifications path.
        if (alertEnabled && hasAccount && (messageEnabled || notificationEnabled)) {
            startTimerTask();
        } else {
            // The session is torn down only when no account remains; turning a switch off keeps it
            // for later reuse.
            if (!hasAccount) {
                closeSession();
            }
            stopTimerTask();
        }
    }

    /** Check the valid account. */
    private boolean hasValidAccount() {
        GshockplusDBHelper dbHelper = ((GshockplusApplicationBase) mGattClientService
                .getApplication()).getDBHelper();
        List<FacebookAccountInfo> facebookAccount = dbHelper.getFacebookAccountInfos();

        // A null list is treated the same as an empty one.
        if (facebookAccount != null && facebookAccount.size() > 0) {
            return true;
        }
        return false;
    }

    /** Open a new session with a exist AccessToken. */
    private void createSession() {
        Log.d(Log.Tag.OTHER, TAG + "#createSession");
        // The stored expiry is converted to a Date through TimeCorrectInfo, and the token is
        // rebuilt with no last-refresh time or permission list.
        Date expires = TimeCorrectInfo.getCommonDate(mAccount.getExpireTime());
        AccessToken accessToken = AccessToken.createFromExistingAccessToken(
                mAccount.getAccessToken(), expires, null, AccessTokenSource.WEB_VIEW, null);
        // Opening completes asynchronously: mCallBack continues the cycle once the session reports
        // opened, and the session becomes the active one that checkNewInfo finds on later ticks.
        mSession = Session.openActiveSessionWithAccessToken(mGattClientService, accessToken,
                mCallBack);
    }

    /** Close the current session and clear the token. */
    private void closeSession() {
        Log.d(Log.Tag.OTHER, TAG + "#closeSession");
        // Ends any running cycle so the next tick can start fresh.
        if (!mHasNotified) {
            mHasNotified = true;
        }
        if (mSession != null && mSession.isOpened()) {
            // The callback is detached first so state changes caused by closing are not delivered
            // to mCallBack.
            mSession.removeCallback(mCallBack);
            mSession.closeAndClearTokenInformation();
        }
    }

    /** Start the Timer task to check the new alert contents. */
    private void startTimerTask() {
        Log.d(Log.Tag.OTHER, TAG + "#startTimerTask");
        // The thread and handler are created once and reused across timer restarts until
        // stopWorkThread quits them.
        if (null == mHandlerThread) {
            mHandlerThread = new HandlerThread(WORK_THREAD_NAME);
            mHandlerThread.start();
            mHandler = new Handler(mHandlerThread.getLooper());
        }

        if (null == mAlertTimeTask) {
            mAlertTimeTask = new AlertTimerTask();

            // The interval preference is in minutes, e.g. 15 becomes 900000 ms, used both as the
            // first delay and as the period.
            long time = TimeUnit.MINUTES.toMillis(GshockplusPrefs.getInterval(mGattClientService,
                    "facebook_interval"));

            Log.d(Log.Tag.OTHER, TAG + "Start new timer task. time: " + time);
            // Registered under the key "private/facebook", which stopTimerTask cancels.
            mGattClientService.schedule("private/facebook", mAlertTimeTask, time, time);
        }
    }

    /** Check the new contents from facebook. */
    private void checkNewInfo() {
        Log.d(Log.Tag.OTHER, TAG + "#checkNewInfo");
        // Without a network the cycle ends at once by restoring the idle flag, so the next tick
        // tries again.
        if (!GshockplusUtil.isNetworkConnected(mGattClientService)) {
            Log.d(Log.Tag.OTHER, TAG + "#checkNewInfo "
                    + mGattClientService.getResources()
                    .getString(mGshockplusConfig.mNetworkConnectionErrMessageResId));
            mHasNotified = true;
            return;
        }

        GshockplusDBHelper dbHelper = ((GshockplusApplicationBase) mGattClientService
                .getApplication()).getDBHelper();
        List<FacebookAccountInfo> fbAccounts = dbHelper.getFacebookAccountInfos();
        // With no accounts the timer is stopped, and the loop below has nothing to run.
        if (fbAccounts.size() <= 0) {
            /* Not found facebook account, stop timer task. */
            stopTimerTask();
        }
        for (int i = 0; i < fbAccounts.size(); i++) {
            FacebookAccountInfo info = fbAccounts.get(i);
            String name = info.getUserName();
            Log.d(Log.Tag.OTHER, TAG + "Account name: " + name);

            // Stops walking accounts once the cycle has ended.
            if (mHasNotified) {
                return;
            }
            /* Create a session. */
            mAccount = info;
            // Reuses the process-wide active session while it is not closed.
            mSession = Session.getActiveSession();
            if (mSession == null || mSession.getState().isClosed()) {
                // A new session finishes asynchronously, so the loop stops here and mCallBack runs
                // the remaining steps.
                createSession();
                return;
            } else {
                /* Get the the contents. */
                getNewInfos();
                // The closing step is posted after the request task on the same worker looper, so
                // it runs only after the requests finish.
                finishCheckingTask();
            }
        }
    }

    /** Get the new alerts from facebook. */
    private void getNewInfos() {
        Log.d(Log.Tag.OTHER, TAG + "#getNewInfos");
        /* Execute in the Work Thread. */
        mCheckFacebookTask = new CheckFbNewInfo();
        // Network calls run on the worker thread because sendRequests blocks on each request.
        mHandler.post(mCheckFacebookTask);
    }

    /**
     * Send the message and notification requests to facebook server.
     * 
     * @param aAccount   FacebookAccountInfo
     */
    private void sendRequests(final FacebookAccountInfo aAccount) {
        Log.d(Log.Tag.OTHER, TAG + "#sendRequests");
        boolean messageEnable = GshockplusPrefs.getFbSetting(mGattClientService,
                "facebook_message_setting");
        boolean notificationEnable = GshockplusPrefs.getFbSetting(mGattClientService,
                "facebook_notification_setting");
        Request request = null;
        // The inbox is queried before notifications, so a message alert ends the cycle before
        // notifications are fetched.
        List<String> paths = new ArrayList<String>();
        if (messageEnable) {
            paths.add(GRAPH_PATH_INBOX);
        } 
        if (notificationEnable) {
            paths.add(GRAPH_PATH_NOTIFICATIONS);
        }

        Bundle parameters = new Bundle();
        for (String path : paths) {
            request = new Request(mSession, path, null, null, null);
            // Cleared on each pass so the fields entry added for the inbox does not carry over
            // into the notifications request.
            parameters.clear();
            parameters.putInt(LIMIT, LIMIT_COUNT);
            if (GRAPH_PATH_INBOX.equals(path)) {
                parameters.putString(FIELDS, INBOX_REQUEST_FIELDS);
            }
            request.setParameters(parameters);
            // Checked before each call: an alert or error from the previous path has ended the
            // cycle, and the rest is skipped.
            if (!mHasNotified) {
                // Blocks this worker thread until the Graph response arrives.
                Response response = Request.executeAndWait(request);
                parseResponse(response, path);
            }
        }
    }

    /**
     * Parse the response from the facebook server.
     * 
     * @param aResponse  the response
     * @param aRequestId the id of  request
     */
    private void parseResponse(final Response aResponse, final String aRequestId) {
        Log.d(Log.Tag.OTHER, TAG + "\n *request: " + aRequestId + ",\n #Response:--- "
                    + aResponse.toString());

        FacebookRequestError error = aResponse.getError();

        // Any error ends the cycle without storing a check time, so the closing step skips storing
        // and the same window is examined on the next tick.
        if (error != null) {
            mHasNotified = true;
            int errCode = error.getErrorCode();
            // Token, password, expiry, unconfirmed-user and permission codes (10, or 200 through
            // 299) raise an account error notification naming the user; other errors are only
            // logged.
            if (errCode == EC_PASSWORD_CHANGED || errCode == EC_EXPIRED
                    || errCode == EC_UNCONFIRMED_USER || errCode == EC_INVALID_TOKEN
                    || (EC_PERMISSION_DENIED == errCode)
                    || ((errCode >= EC_PERMISSION_LOWER) && (errCode <= EC_PERMISSION_UPPER))) {
                Context context = mGattClientService.getApplicationContext();
                GshockplusUtil.sendSnsErrNotification(
                        context, mAccount.getUserName(), mGshockplusConfig);
            }

            Log.w(Log.Tag.OTHER, TAG + "#sendRequests err String: " + error.toString());
            Log.w(Log.Tag.OTHER, TAG + "#sendRequests " + "getException: " + error.getException());
        } else {
            GraphObject graphObject = aResponse.getGraphObject();
            if (graphObject != null) {
                Log.d(Log.Tag.OTHER, TAG + aRequestId + ":\n " + graphObject.getInnerJSONObject());
                // The inbox response goes to parseMessages; any other response is read through its
                // summary object.
                if (GRAPH_PATH_INBOX.equals(aRequestId)) {
                    parseMessages(graphObject);
                } else {
                    try {
                        // getJSONObject throws when no summary is present; the exception is caught
                        // below and logged.
                        JSONObject summaryObj = graphObject.getInnerJSONObject()
                                .getJSONObject(SUMMARY);
                        if (summaryObj != null && summaryObj.length() > 0) {
                            Log.d(Log.Tag.OTHER, TAG + "summary:\n " + summaryObj.toString(2));
                            parseSummaryObject(summaryObj, aRequestId);
                        }
                    } catch (JSONException e) {
                        Log.w(Log.Tag.OTHER, TAG + e.getMessage());
                    }
                }
            }
        }
    }
    
    /** 
     * parse summary field.
     * 
     * @param aSummaryObj summary JSONObject
     * @param aRequestId   the request id
     */
    private void parseSummaryObject(final JSONObject aSummaryObj, final String aRequestId) {
        Log.d(Log.Tag.OTHER, TAG + "#parseSummaryObject");
        if (aSummaryObj != null && aSummaryObj.length() > 0) {
            try {
                // The last stored check time is the cutoff, and only updates after it raise an
                // alert.
                Date latestCheckedTime = TimeCorrectInfo.getCommonDate(GshockplusPrefs
                        .getFbCheckedAtTime(mGattClientService));
                Log.d(Log.Tag.OTHER, TAG + "latestCheckedTime: " + latestCheckedTime.toString());

                // Only unseen_count is read from the response while unreadCount stays 0, so the
                // notification count alone decides.
                int unreadCount = 0;
                int unseenCount = 0;
                if (GRAPH_PATH_NOTIFICATIONS.equals(aRequestId)) {
                    unseenCount = aSummaryObj.getInt(UNSEEN_COUNT);
                }

                Log.d(Log.Tag.OTHER, TAG + " unreadCount: " + String.valueOf(unreadCount)
                            + ", \n unseenCount: " + unseenCount);

                // Example: unseen_count 2 with an updated_time an hour after the stored check time
                // stores a new time and alerts; unseen_count 0 alerts nothing, whatever the time.
                if (unreadCount > 0 || unseenCount > 0) {
                    String updatedTime = aSummaryObj.getString(UPDATED_TIME);
                    SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT,
                            Locale.getDefault());
                    Date updatedDate = format.parse(updatedTime);
                    if (updatedDate != null) {
                        Log.d(Log.Tag.OTHER, TAG + "updated_time: " + updatedDate.toString());
                        if (updatedDate.after(latestCheckedTime) && !mHasNotified) {
                            // storeTime runs before the alert so the flag is already set and the
                            // pending task is removed when later steps check them.
                            storeTime();
                            notifyServer();
                        }
                    }
                }
            } catch (JSONException e) {
                Log.w(Log.Tag.OTHER, TAG + "#parseSummaryObject " + e.getMessage());
            } catch (ParseException e) {
                Log.w(Log.Tag.OTHER, TAG + "#parseSummaryObject " + e.getMessage());
            }
        }

    }

    /** 
     * Parse the messages field.
     * 
     * @param aGraphObject GraphObject
     */
    private void parseMessages(final GraphObject aGraphObject) {
        Log.d(Log.Tag.OTHER, TAG + "#parseMessages");
        try {
            JSONObject innerJsonObj = aGraphObject.getInnerJSONObject();
            JSONArray dataObjs = innerJsonObj.getJSONArray(DATA);
            for (int i = 0; i < dataObjs.length(); i++) {
                // Each thread element is re-parsed from its text into a fresh JSONObject before
                // reading.
                JSONObject dataObj = new JSONObject(dataObjs.get(i).toString());
                int unreadCount = dataObj.getInt(UNREAD);
                Log.d(Log.Tag.OTHER, TAG + "unreadCount:\n " + unreadCount);
                // Threads with no unread messages are skipped without reading their comments.
                if (unreadCount > 0) {
                    JSONObject commentsObj = dataObj.getJSONObject(COMMENTS);
                    JSONArray commentsData = commentsObj.getJSONArray(DATA);

                    Date latestCheckedTime = TimeCorrectInfo.getCommonDate(GshockplusPrefs
                            .getFbCheckedAtTime(mGattClientService));
                    Log.d(Log.Tag.OTHER, TAG + "latestCheckedTime: " + latestCheckedTime.toString());

                    // Comments are walked from the last entry back to the first, and the first one
                    // that qualifies triggers the alert.
                    for (int k = commentsData.length() - 1; k >= 0; k--) {
                        JSONObject obj = new JSONObject(commentsData.get(k).toString());
                        String createdTime = obj.getString(CREATED_TIME);
                        // The sender is read as text and parsed again to get its id.
                        String from = obj.getString(FROM);
                        JSONObject fromObj = new JSONObject(from);
                        String id = fromObj.getString(ID);

                        Log.d(Log.Tag.OTHER, TAG + "id:\n " + id);
                        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
                        Date createdDate = format.parse(createdTime);
                        if (createdDate != null) {
                            Log.d(Log.Tag.OTHER, TAG + "created_time:\n " + createdDate.toString());

                            // A comment alerts only when it is newer than the last check, was not
                            // sent by the account's own user id, and the cycle is still running;
                            // e.g. the user's own reply after the check time is ignored.
                            if (createdDate.after(latestCheckedTime) && !id.equals(mAccount.getUserId())
                                    && !mHasNotified) {
                                storeTime();
                                notifyServer();
                                // Returning stops the scan, so one inbox response sends at most
                                // one alert.
                                return;
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // A missing key or unparseable date aborts the rest of this response, and the queued
            // closing step still stores the check time.
            Log.w(Log.Tag.OTHER, TAG + "#parseMessages " + e.getMessage());
        } catch (ParseException e) {
            Log.w(Log.Tag.OTHER, TAG + "#parseMessages " + e.getMessage());
        }
    }

    /** Finish checking task. */
    private void finishCheckingTask() {
        // Queued behind the request task: if nothing alerted and no error ended the cycle, storing
        // the time ends it and moves the cutoff forward, so items already seen don't alert again.
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                Log.d(Log.Tag.OTHER, TAG + "#finishCheckingTask ");
                if (!mHasNotified) {
                    storeTime();
                }
            }
        });
    }

    /** Store the last time. */
    private void storeTime() {
        Log.d(Log.Tag.OTHER, TAG + "#storeTime ");
        // The cycle is marked ended first, so concurrent steps stop.
        mHasNotified = true;
        // Drops a request task still waiting in the worker queue; a task that is already running
        // is not interrupted.
        mHandler.removeCallbacks(mCheckFacebookTask);

        // Uses TimeCorrectInfo's clock, the same class the cutoff is converted back with when it
        // is read.
        long lastTime = TimeCorrectInfo.getInstance().currentTimeMillis();
        GshockplusPrefs.setFbCheckedAtTime(mGattClientService, lastTime);
        Log.d(Log.Tag.OTHER, TAG + "#storeTime Time: " + lastTime);
    }

    /** Notify the server for sending the alert to watch. */
    private void notifyServer() {
        Log.d(Log.Tag.OTHER, TAG + "#notifyServer");
        // Does nothing when the watch's alert service is unavailable; the check time was already
        // stored, so the cycle still counts as done.
        if (null != mGattClientService) {
            final RemoteCasioAlertNotificationService casioAlertNotificationService =
                    mGattClientService.getCasioAlertNotificationService();
            if (null != casioAlertNotificationService) {
                casioAlertNotificationService.writeNewAlert(
                        (byte) 0x0D, (byte) 0x01, FACEBOOK_STRING);
            }
        }
    }

    /** Stop timer task. */
    private void stopTimerTask() {
        Log.d(Log.Tag.OTHER, TAG + "stopTimeTask().");

        // Does nothing when no timer is registered, so repeated calls are harmless.
        if (mAlertTimeTask != null) {
            // mHandler exists only once the worker thread has been created.
            if (null != mHandlerThread) {
                mHandler.removeCallbacks(mCheckFacebookTask);
            }
            mAlertTimeTask = null;
            mGattClientService.cancel("private/facebook");
        }
    }

    /** Stop work thread. */
    private void stopWorkThread() {
        Log.d(Log.Tag.OTHER, TAG + "stopWorkThread()");
        if (null != mHandlerThread) {
            // The timer is stopped first so no tick queues requests onto the quitting looper.
            stopTimerTask();
            // Quitting discards pending worker tasks, while a request that is already blocking
            // runs to its end.
            mHandlerThread.getLooper().quit();
            mHandlerThread = null;
        }
    }

    /** Clean up process. */
    @Override
    public void close() {
        // The worker and timer go first, then the session, and finally the listeners.
        stopWorkThread();
        closeSession();
        SharedPreferences pref = GshockplusPrefs.getSharedPreferences(mGattClientService);
        pref.unregisterOnSharedPreferenceChangeListener(mSharedPerfenceListener);
        GshockplusDBHelper dbHelper = ((GshockplusApplicationBase) mGattClientService
                .getApplication()).getDBHelper();
        dbHelper.unregisterSnsContentObserver(mContentObserver);
    }

    @Override
    public void onFinishedConfiguration(GattClientService.ConnectType aConnectType) {
        // Each finished watch configuration re-evaluates the settings, which starts polling when
        // it is enabled.
        checkFacebookSettings();
    }
    
    /** Task for checking Fb's Alert Information. */
    private class CheckFbNewInfo implements Runnable {

        public CheckFbNewInfo() {
        }

        public void run() {
            Log.d(Log.Tag.OTHER, TAG + "#CheckFbNewInfo #run");
            Log.d(Log.Tag.OTHER, TAG + "mHasNotified: " + mHasNotified);
            // Skips the requests when the cycle ended between posting and running.
            if (!mHasNotified) {
                sendRequests(mAccount);
            }
        }
    }

    /** Check updated date on Facebook Server. */
    private class AlertTimerTask implements Runnable {
        private final Handler mTimerTaskHandler;

        public AlertTimerTask() {
            // Bound to the looper of the thread that builds the task, the caller of
            // startTimerTask, so each tick's work runs there rather than on whatever thread runs
            // the scheduled task.
            mTimerTaskHandler = new Handler();
        }

        public void run() {
            mTimerTaskHandler.post(new Runnable() {

                @Override
                public void run() {
                    Log.d(Log.Tag.OTHER, TAG + "Start Timer Task.");
                    // Test-and-clear of the flag: a tick starts a cycle only when the previous one
                    // has ended, and is otherwise skipped.
                    if (mHasNotified) {
                        mHasNotified = false;
                        checkNewInfo();
                    } else {
                        Log.d(Log.Tag.OTHER, TAG + "It's running now. Skip!");
                    }
                }
            });
        }
    }

}
