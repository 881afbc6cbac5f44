/*
 * Keeps the corrected-time state in the shared TimeCorrectInfo singleton up to date, mostly while
 * the Bluetooth connection state is DISCONNECTED, and records a statistics entry after each
 * finished update. Enabling through setGlobalTimeSyncEnabled registers broadcast receivers, a
 * phone-state listener, a self-rearming wake-up alarm and a periodic log task. Triggers arrive in
 * onCommand as intents whose action extra or reason extra picks an UpdateReason, and an update
 * then starts in TimeCorrectInfoUpdater.requestUpdateAll with a listener that completes the
 * triggering intent. Only one update runs at a time, guarded by isProcessingUpdateTimeCorrectInfo.
 * Time zone changes seen while connected are only flagged and are replayed as a broadcast on
 * disconnect, while the periodic task prunes, uploads and deletes the stored entries through the
 * database helper and the Firebase wrapper.
 */
package com.dradania.gshockplus.gts;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.telephony.CellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.dradania.gshockplus.application.CityInfo;
import com.dradania.gshockplus.application.GshockplusApplicationBase;
import com.dradania.gshockplus.application.WakefulBroadcastReceiver;
import com.dradania.gshockplus.application.WatchInfo;
import com.dradania.gshockplus.ble.client.DstWatchStateValuesCreator;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.ble.common.IOnConnectionStateChangeListener;
import com.dradania.gshockplus.firebase.Firebase;
import com.dradania.gshockplus.util.GshockplusDBHelper;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;
import com.dradania.gshockpluslib.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class GTSClock implements IOnConnectionStateChangeListener {
    /**
     * Bounds in seconds, both inclusive, for the random delay getNtpInterval picks between
     * interval-timer updates; nextInt(900) + 1801 spans 1801 to 2700, so moving either bound also
     * changes the size of the span.
     */
    private static final int NtpInterval_MIN = 1801;
    private static final int NtpInterval_MAX = 2700;

    /**
     * Day key for the upload node; executeCheckLogDb formats it in UTC, so near midnight it can
     * differ from the local date.
     */
    public static final String FORMAT_YYYYMMDD = "yyyyMMdd";
    /**
     * Timestamp layout for collected entries with millisecond precision; every formatter built
     * from it uses Locale.ENGLISH so the digits stay ASCII.
     */
    public static final String FORMAT_LOG_DATE_TIME = "yyyy/MM/dd HH:mm:ss.SSS";
    /**
     * Builds a GMT offset from a minute count as hours then zero-padded minutes: 540 gives +9:00
     * and -210 gives -3:30, because the minute part takes Math.abs of the remainder.
     */
    public static final String FORMAT_TIME_ZONE_GMT = "%+d:%02d";

    /**
     * Action of the self-addressed broadcast that carries a reason extra; both
     * requestUpdateTimeCorrectInfo and the interval alarm use it, and mUpdateRequestReceiver is
     * registered for it.
     */
    private static final String ACTION_UPDATE_TIME_CORRECT_INFO = "com.dradania.gshockplus.action.UPDATE_TIME_CORRECT_INFO";
    /**
     * Sent on disconnect when a zone change was flagged during the connection; onCommand requires
     * its time-zone-before extra.
     */
    private static final String ACTION_TIMEZONE_CHANGED_WHILE_CONNECTED = "com.dradania.gshockplus.action.TIMEZONE_CHANGED_WHILE_CONNECTED";
    /**
     * Broadcast to the app's own package when a zone change is found while the app is in the
     * foreground; it carries the auto flag, plus the before and after names only when they are
     * known.
     */
    public static final String ACTION_DEVICE_TIMEZONE_CHANGED = "com.dradania.gshockplus.action.DEVICE_TIMEZONE_CHANGED";
    private static final String EXTRA_TIMEZONE_AUTO = "timezone_auto";
    private static final String EXTRA_TIMEZONE_BEFORE = "timezone_before";
    private static final String EXTRA_TIMEZONE_AFTER = "timezone_after";

    /**
     * Supplies the Context for receivers, alarms, settings and the application object, and runs
     * the named polling schedule.
     */
    private final GattClientService mGattClientService;

    private final TelephonyManager mTelephonyManager;
    /**
     * Does the actual correction work; created once in the constructor and closed only in
     * terminate, so it outlives enable and disable cycles.
     */
    private final TimeCorrectInfoUpdater mTimeCorrectInfoUpdater;
    private TimeCorrectInfoUpdateRequestReceiver mUpdateRequestReceiver;
    private BroadcastReceiver mAirplaneModeChangedReceiver;
    private BroadcastReceiver mTimeChangedReceiver;
    private BroadcastReceiver mTimezoneChangedReceiver;
    private BroadcastReceiver mConnectivityChangedReceiver;
    private PhoneStateListener mPhoneStateListener;
    /**
     * Created in resume and shut down in suspend; updateTimeCorrectInfo only checks whether it is
     * usable.
     */
    private ExecutorService mExecutor;
    /**
     * Last zone ID this class knows the device to be in; set at registration and after every
     * timezone-triggered update, and used as the before value of the next change.
     */
    private String mTimezone;
    /**
     * True when the platform automatic-time-zone setting read 1 at resume; a timezone update that
     * finds a change also overwrites it, and it is sent as EXTRA_TIMEZONE_AUTO.
     */
    private boolean mTimezoneAuto = true;
    /**
     * Previous inside-service-area state, compared in onCommand so that only an outside-to-inside
     * transition starts an update.
     */
    private boolean mMobileNetworkAreaInside;
    /**
     * Single-flight guard: set when requestUpdateAll starts, cleared in each listener's onLoad and
     * in suspend; while it is true, new requests are answered with onSkipped.
     */
    private boolean isProcessingUpdateTimeCorrectInfo = false;
    /**
     * Source of the interval jitter; the constructor reseeds it from the wall clock.
     */
    private final Random mRandom = new Random();
    private BroadcastReceiver mBatteryChangedReceiver;
    /**
     * Battery percentage from the last ACTION_BATTERY_CHANGED, or -1 when unknown or not
     * registered; copied into each collected entry.
     */
    private int mBatteryLevel;
    /**
     * 1 while charging, 0 for any other reported status, -1 when unknown.
     */
    private int mIsBatteryCharging;

    /**
     * Master switch changed only by setGlobalTimeSyncEnabled and terminate; most onCommand
     * branches and requestUpdateTimeCorrectInfo only release the intent or do nothing while it is
     * false.
     */
    private boolean mEnabled = false;

    /**
     * When true, getNtpInterval returns a fixed 300 seconds instead of the random interval.
     */
    private boolean mGlobalTimeSyncTestEnabled;

    /**
     * Keys read through the Firebase wrapper: the enabled flag gates collection and upload, period
     * and delay drive the polling schedule, hold is the age limit for pruning and send is the age
     * that makes entries due for upload.
     */
    public static final String FIREBASE_REMOTE_CONFIG_ACCURATE_TIME_COLLECT_ENABLED_KEY = "accurate_time_collect_enabled";
    public static final String FIREBASE_REMOTE_CONFIG_ACCURATE_TIME_COLLECT_PERIOD_KEY = "accurate_time_collect_period";
    public static final String FIREBASE_REMOTE_CONFIG_ACCURATE_TIME_COLLECT_HOLD_KEY = "accurate_time_collect_hold";
    public static final String FIREBASE_REMOTE_CONFIG_ACCURATE_TIME_COLLECT_SEND_KEY = "accurate_time_collect_send";
    public static final String FIREBASE_REMOTE_CONFIG_ACCURATE_TIME_COLLECT_DELAY_KEY = "accurate_time_collect_delay";
    public static final boolean FIREBASE_REMOTE_CONFIG_ACCURATE_TIME_COLLECT_ENABLED_DEFAULT = true;
    /**
     * 180 minutes is three hours; the 20160 and 10080 minutes below are fourteen and seven days.
     */
    public static final long FIREBASE_REMOTE_CONFIG_ACCURATE_TIME_COLLECT_PERIOD_DEFAULT = 180L; // minutes
    public static final long FIREBASE_REMOTE_CONFIG_ACCURATE_TIME_COLLECT_HOLD_DEFAULT = 20160L; // minutes
    public static final long FIREBASE_REMOTE_CONFIG_ACCURATE_TIME_COLLECT_SEND_DEFAULT = 10080L; // minutes
    /**
     * Carries no unit comment, but resume converts the delay with TimeUnit.MINUTES, so it is in
     * minutes as well.
     */
    public static final long FIREBASE_REMOTE_CONFIG_ACCURATE_TIME_COLLECT_DELAY_DEFAULT = 180L;

    @Override
    public void onBluetoothStateChange(int aState) {
        // Do Nothing
    }

    /**
     * Builds a cutoff from the corrected current time minus the send period in minutes and asks
     * the helper whether entries are due against it. If so, the list from
     * getAccurateTimeCollectLogList, which takes no cutoff, is packed into one
     * AccurateTimeCollectLogValue and sent under a key for the current UTC day. With 10080 minutes
     * the cutoff lies seven days back.
     */
    private void executeCheckLogDb() {
        GshockplusApplicationBase application = (GshockplusApplicationBase) mGattClientService.getApplicationContext();
        Firebase firebase = application.getFirebase();
        if (firebase != null) {
            final GshockplusDBHelper dbHelper = application.getDBHelper();

            // Current time as corrected by TimeCorrectInfo rather than the raw device clock; the
            // same value dates the node and sets the cutoff.
            long lastTimeCollected = TimeCorrectInfo.getInstance().currentTimeMillis();
            long lastSendLimit = lastTimeCollected - TimeUnit.MINUTES.toMillis(firebase.getLong(FIREBASE_REMOTE_CONFIG_ACCURATE_TIME_COLLECT_SEND_KEY));
            boolean hasAccurateTimeCollectLog = dbHelper.hasAccurateTimeCollectLogToSend(lastSendLimit);
            if (hasAccurateTimeCollectLog) {
                final List<AccurateTimeCollectLogInfo> accurateTimeCollectLogList = dbHelper.getAccurateTimeCollectLogList();
                // An empty list skips the upload even when entries were reported due, so no empty
                // batch is sent.
                if (!accurateTimeCollectLogList.isEmpty()) {
                    SimpleDateFormat sdfUTC = new SimpleDateFormat(FORMAT_YYYYMMDD, Locale.ENGLISH);
                    sdfUTC.setTimeZone(TimeCorrectInfo.getCommonTimeZoneUTC());
                    String nodeDate = sdfUTC.format(TimeCorrectInfo.getCommonDate(lastTimeCollected));

                    AccurateTimeCollectLogValue accurateTimeCollectLogValue = new AccurateTimeCollectLogValue();
                    for (AccurateTimeCollectLogInfo accurateTimeCollectLogInfo : accurateTimeCollectLogList) {
                        accurateTimeCollectLogValue.AddLog(new AccurateTimeCollectLogItem(accurateTimeCollectLogInfo));
                    }

                    // The key is fetched once before the request, so the flow log and the put call
                    // name the same node.
                    final String accurateTimeCollectLogKey = firebase.getAccurateTimeCollectLogKey(nodeDate);

                    final String logMessage = nodeDate + "/" + accurateTimeCollectLogKey + ". Num=" + accurateTimeCollectLogList.size();
                    TimeCorrectInfo.getInstance().addFlowLog("FB:Request:" + logMessage);
                    Log.d(Log.Tag.FILE,"FB:Request:" + logMessage);

                    // Entries are deleted only inside this completion callback, by the mId of each
                    // entry in the captured list, so entries stored after the list was read stay
                    // for a later run; the list and helper are final so the callback can reach
                    // them.
                    firebase.putAccurateTimeCollectLog(nodeDate, accurateTimeCollectLogKey, accurateTimeCollectLogValue, accurateTimeCollectLogList.size(), new Runnable() {
                        @Override
                        public void run() {
                            TimeCorrectInfo.getInstance().addFlowLog("FB:Complete:" + logMessage);
                            Log.d(Log.Tag.FILE,"FB:Complete:" + logMessage);

                            // Firebase送信済みのログ削除
                            for (AccurateTimeCollectLogInfo info : accurateTimeCollectLogList) {
                                dbHelper.deleteAccurateTimeCollectLog(info.mId);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Prunes entries older than the hold period: the cutoff is the corrected current time minus
     * the hold minutes, so 20160 removes entries older than fourteen days. It runs whenever the
     * Firebase wrapper exists, even with collection switched off.
     */
    private void executeCleanupLogDb() {
        GshockplusApplicationBase application = (GshockplusApplicationBase) mGattClientService.getApplicationContext();
        GshockplusDBHelper dbHelper = application.getDBHelper();

        Firebase firebase = application.getFirebase();
        if (firebase != null) {
            long lastTimeCollected = TimeCorrectInfo.getInstance().currentTimeMillis();
            long lastHoldLimit = lastTimeCollected - TimeUnit.MINUTES.toMillis(firebase.getLong(FIREBASE_REMOTE_CONFIG_ACCURATE_TIME_COLLECT_HOLD_KEY));
            dbHelper.deleteAccurateTimeCollectLogExpired(lastHoldLimit);
        }
    }

    /**
     * Periodic job scheduled by resume under the name private/gts_log. Pruning runs first so
     * expired entries are gone before the upload list is read, the upload runs only while the
     * enabled flag is on, and the remote configuration fetch is started last, after this run has
     * already read its values.
     */
    private class PollingLogDbTask implements Runnable {
        @Override
        public void run() {
            Log.d(Log.Tag.GTS, "PollingLogDbTask run()");
            GshockplusApplicationBase application = (GshockplusApplicationBase) mGattClientService.getApplicationContext();
            Firebase firebase = application.getFirebase();
            if (firebase != null) {
                executeCleanupLogDb();
                if (firebase.getBoolean(FIREBASE_REMOTE_CONFIG_ACCURATE_TIME_COLLECT_ENABLED_KEY)) {
                    executeCheckLogDb();
                }
                firebase.fetchRemoteConfig();
            }
        }
    }

    @Override
    public void onConnectionStateChange(
            BluetoothDevice aDevice, int aStatus,
            GattClientService.ConnectionState aConnectionState,
            int aWfsBlefKindsOfConnection) {
        Log.d(Log.Tag.GTS, "GTSClock#onConnectionStateChange aConnectionState=" + aConnectionState.name());
        // CONNECTED starts a fresh window: the flag is cleared and the city in effect now is
        // remembered as the before zone. DISCONNECTED replays a flagged change and must do so
        // before the city is cleared, because reportTimezoneChangedWhileConnected reads it.
        switch (aConnectionState) {
            case CONNECTED: {
                TimeCorrectInfo.getInstance().setTimeZoneChangedWhileConnected(false);
                TimeCorrectInfo.GtsCityInfo gtsCityInfo = TimeCorrectInfo.getInstance().getGtsCityInfo(mGattClientService);
                TimeCorrectInfo.getInstance().setCityInfoWhileConnected(gtsCityInfo.getCityInfo());
                break;
            }
            case DISCONNECTED: {
                if (TimeCorrectInfo.getInstance().isTimeZoneChangedWhileConnected()) {
                    reportTimezoneChangedWhileConnected();
                }
                TimeCorrectInfo.getInstance().setCityInfoWhileConnected(null);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onChangedAdvertiseState(WatchInfo aWatchInfo) {
        // Do Nothing
    }

    /**
     * Only fixed collaborators are set up here; receivers, listeners, alarms and the executor wait
     * for setGlobalTimeSyncEnabled(true).
     */
    public GTSClock(GattClientService aGattClientService) {
        TimeCorrectInfo.getInstance().addFlowLog("Constructor");
        mGattClientService = aGattClientService;
        mTelephonyManager = (TelephonyManager) mGattClientService.getSystemService(Context.TELEPHONY_SERVICE);
        mTimeCorrectInfoUpdater = new TimeCorrectInfoUpdater(mGattClientService);
        mRandom.setSeed(System.currentTimeMillis());
    }

    /**
     * Debug aid that logs each comma-separated field of an upload line numbered from 1, in the
     * column order addAccurateTimeLog builds.
     */
    private void dumpAccurateTimeLog(@NonNull String aLog) {
        String[] items = aLog.split(",");
        for (int i = 0; i < items.length; i++) {
            Log.d(Log.Tag.GTS, String.valueOf(i + 1) + ") " + items[i]);
        }
    }

    /**
     * Strips commas so that a field cannot add columns to the comma-joined upload line.
     */
    private static String trimComma(@NonNull String aString) {
        return aString.replace(",", "");
    }

    /**
     * Booleans go into the upload line as 1 or 0.
     */
    private static String convertBooleanToString(boolean aValue) {
        return aValue ? "1" : "0";
    }

    /**
     * Numeric code of a reason, 1 to 8 in the enum's declaration order; addAccurateTimeLog parses
     * it with Integer.valueOf for the database entry and uses the text as is in the upload line.
     * Every current constant has a case, so 0 would only appear for a constant added without one.
     */
    private static String convertUpdateReasonToString(@NonNull UpdateReason aUpdateReason) {
        String ret = "0";
        switch (aUpdateReason) {
            case INITIALIZE:
                ret = "1";
                break;
            case DEMO_MODE:
                ret = "2";
                break;
            case INTERVAL_TIMER:
                ret = "3";
                break;
            case NETWORK_OPERATOR_CHANGED:
                ret = "4";
                break;
            case AIRPLANE_MODE_OFF:
                ret = "5";
                break;
            case INSIDE_SERVICE_AREA_DETECTED:
                ret = "6";
                break;
            case DEVICE_TIME_CHANGED:
                ret = "7";
                break;
            case DEVICE_TIMEZONE_CHANGED:
                ret = "8";
                break;
        }
        return ret;
    }

    /**
     * Two decimals with an explicit sign, e.g. 35.6895 becomes +35.69; NaN or an infinite value
     * gives an empty field.
     */
    private static String convertLngLatToString(double aValue) {
        if (Double.isNaN(aValue) || Double.isInfinite(aValue)) {
            return "";
        }
        return String.format(Locale.ENGLISH, "%+.2f", aValue);
    }

    /**
     * Codes the location source: network 1, GPS 2, the provider named fused 3, and 0 for null or
     * any other name; a 0 later leaves the location-age field out or empty.
     */
    private static String convertLocationProviderToString(@Nullable String aProvider) {
        String ret = "0";
        if (LocationManager.NETWORK_PROVIDER.equals(aProvider)) {
            ret =  "1";
        }
        else if (LocationManager.GPS_PROVIDER.equals(aProvider)) {
            ret = "2";
        }
        else if ("fused".equals(aProvider)) {
            ret = "3";
        }
        return ret;
    }

    /**
     * Combines the two failure flags like bits: an offset failure adds 1 and a tz/DST failure adds
     * 2, so both failing gives 3 and neither gives 0.
     */
    private static String convertResultToString(boolean aTzDSTFailed, boolean aOffsetUpdateFailed) {
        String ret = "0";
        if (aTzDSTFailed) {
            if (aOffsetUpdateFailed) {
                ret = "3";
            }
            else {
                ret = "2";
            }
        }
        else if (aOffsetUpdateFailed) {
            ret = "1";
        }
        return ret;
    }

    /**
     * Negates the stored offset and prints seconds with three millisecond digits: an offset of
     * 1234 gives value -1234, and -1234 / 1000 = -1 with remainder 234 gives -1.234. Magnitudes
     * over 99999999 ms print a fixed saturated string.
     */
    private static String convertOSTimeOffsetToString(long aOSTimeOffset) {
        long value = aOSTimeOffset * -1;
        long valueAbs = Math.abs(value);
        if (valueAbs > 99999999L) {
            return "99999.999";
        }

        return String.format(Locale.ENGLISH, "%+d.%03d", value / 1000L, valueAbs % 1000L);
    }

    /**
     * Records one collection entry for a finished update when the Firebase wrapper exists and its
     * enabled flag is on. The same facts go two ways: into an AccurateTimeCollectLogInfo stored
     * through the database helper, which the polling task later uploads, and into a comma-joined
     * text line added to TimeCorrectInfo's upload list. Numbers are capped (link speed at 999,
     * ages and round trips at 9999), and in the line missing values become empty strings so the
     * column positions stay fixed.
     */
    private void addAccurateTimeLog(@NonNull Result aResult) {
        final GshockplusApplicationBase application = (GshockplusApplicationBase) mGattClientService.getApplicationContext();

        Firebase firebase = application.getFirebase();
        if (firebase != null && firebase.getBoolean(FIREBASE_REMOTE_CONFIG_ACCURATE_TIME_COLLECT_ENABLED_KEY)) {
            ApplicationInfo applicationInfo = mGattClientService.getApplicationInfo();
            CharSequence appLabelSeq = applicationInfo.loadLabel(mGattClientService.getPackageManager());
            String appLabel = appLabelSeq.toString();
            String appVersion = GshockplusUtil.getApplicationVersionName(mGattClientService);

            AccurateTimeCollectLogInfo info = new AccurateTimeCollectLogInfo();
            info.mBatteryLevel = mBatteryLevel;
            info.mIsBatteryCharging = mIsBatteryCharging;

            // Ages are measured on elapsed realtime rather than wall time, so changes to the
            // device clock do not skew the location and offset ages.
            long nowRealtime = SystemClock.elapsedRealtime();
            String gtsCurrentTime = "";
            String diffCache = "";
            long itemLongValue;
            int itemIntValue;
            // The corrected current time is shown in the zone of TimeCorrectInfo's city, with the
            // DST shift added while that city is in summer time; with no city, both the time and
            // the location diff stay empty.
            CityInfo gtsCityInfo = TimeCorrectInfo.getInstance().getCityInfo();
            if (gtsCityInfo != null) {
                int timeZone = gtsCityInfo.getTimeZone(null);
                int dstDiff = gtsCityInfo.getDstDiff(null);
                long gtsCurrentTimeMillis = TimeCorrectInfo.getInstance().currentTimeMillis();
                boolean isGtsSummerTime = gtsCityInfo.isSummerTime(mGattClientService, gtsCurrentTimeMillis, null);
                // Offset in minutes: a city at 60 minutes with a 60 minute DST shift gives 120 in
                // summer time, formatted as +2:00.
                int tz = isGtsSummerTime ? timeZone + dstDiff : timeZone;
                String gtsDiff = String.format(Locale.ENGLISH, FORMAT_TIME_ZONE_GMT, tz / 60, Math.abs(tz % 60));

                boolean isUseTzLib = aResult.isUseTzLib();
                TimeZone zone = TimeCorrectInfo.getCommonTimeZoneGMT(gtsDiff);
                Calendar calendar = TimeCorrectInfo.getCommonCalendar(zone);
                SimpleDateFormat sdf = new SimpleDateFormat(FORMAT_LOG_DATE_TIME, Locale.ENGLISH);
                sdf.setCalendar(calendar);
                gtsCurrentTime = sdf.format(new Date(gtsCurrentTimeMillis));

                info.mGtsCurrentTimeMillis = gtsCurrentTimeMillis;
                info.mGtsCurrentTime = gtsCurrentTime;
                info.mIsGtsCurrentSummerTime = isGtsSummerTime ? 1 : 0;
                // The city offset is reported as the location diff only when the result says the
                // tz library was used; otherwise that field stays empty.
                if (isUseTzLib) {
                    diffCache = gtsDiff;
                }
            }

            List<Result.NtpData> dataList = aResult.getDataList();
            int ntpDataListNum = dataList.size();
            int linkSpeed = aResult.getWiFiLinkSpeed();
            String provider = convertLocationProviderToString(aResult.getProvider());
            long locPastMinutes;
            long offsetPastMinutes;

            info.mDeviceBrand = Build.BRAND;
            info.mDeviceManufacturer = Build.MANUFACTURER;
            info.mDeviceModel = Build.MODEL;
            info.mOSVersion = Build.VERSION.RELEASE;
            info.mAppName = appLabel;
            info.mAppVersion = appVersion;
            // Parses the text code back into a number for the stored entry; the upload line gets
            // the same code as text.
            info.mGtsUpdateReason = Integer.valueOf(convertUpdateReasonToString(aResult.getUpdateReason()));
            info.mSimOperator = aResult.getSimOperator();
            info.mNetworkType = aResult.getNetworkType();
            info.mConnectionType = aResult.getConnectionType();
            // Link speed is capped at 999 to fit a three-digit column; the upload line applies the
            // same cap.
            info.mWiFiLinkSpeed = Math.min(linkSpeed, 999);
            info.mIsAutoTime = aResult.isAutoTime();
            info.mIsAutoTimeZone = aResult.isAutoTimeZone();
            info.mTimeZoneID = "";

            {
                // The stored OS diff comes from the zone ID carried in the result, mapped to a
                // city and shifted for DST at the current device time.
                long currentTimeMillis = TimeCorrectInfo.getDeviceCurrentTimeMillis();
                TimeZone timeZone = TimeZone.getTimeZone(aResult.getTimeZoneID());
                CityInfo cityInfo = DstWatchStateValuesCreator.getHTCityInfo(mGattClientService, timeZone);
                int timeZone2 = cityInfo.getTimeZone(null);
                int dstDiff = cityInfo.getDstDiff(null);
                boolean isDSTime = cityInfo.isSummerTime(mGattClientService, currentTimeMillis, null);
                int tz = isDSTime ? timeZone2 + dstDiff : timeZone2;
                String myTimeZoneDiffStr = String.format(Locale.ENGLISH, FORMAT_TIME_ZONE_GMT, tz / 60, Math.abs(tz % 60));
                info.mOSDiff = myTimeZoneDiffStr;
                info.mCityNo = cityInfo.getCityNo();
            }

            info.mLocationProvider = Integer.valueOf(provider);
            // Location age is stored only when a known provider was reported, as minutes since the
            // fix on elapsed realtime, capped at 9999.
            if (!"0".equals(provider)) {
                locPastMinutes = TimeUnit.MILLISECONDS.toMinutes(nowRealtime - aResult.getLocationRealtime());
                itemLongValue = Math.min(locPastMinutes, 9999L);
                info.mLocPastMinutes = itemLongValue;
            }
            info.mLocDiff = diffCache;
            info.mGtsUpdateResult = Integer.valueOf(convertResultToString(aResult.isTzDSTUpdateFailed(), aResult.isOffsetUpdateFailed()));
            // Age of the previous OS time offset measurement in minutes; a stored realtime of 0
            // means none, which yields 0 instead of the time since boot.
            long realtime = TimeCorrectInfo.getInstance().getOSTimeOffsetRealtimePrevious();
            offsetPastMinutes = 0;
            if (realtime != 0) {
                offsetPastMinutes = TimeUnit.MILLISECONDS.toMinutes(nowRealtime - realtime);
            }
            info.mOffsetPastMinutes = offsetPastMinutes;
            info.mNtpDataListNum = ntpDataListNum;
            // Up to four NTP samples are copied in list order, each round trip capped at 9999; any
            // further samples only add to the count in mNtpDataListNum.
            if (1 <= ntpDataListNum) {
                long roundtrip = dataList.get(0).getRoundtrip();
                int stratum = dataList.get(0).getStratum();
                info.mNtp1Rtt = Math.min(roundtrip, 9999L);
                info.mNtp1Stratum = stratum;
            }
            if (2 <= ntpDataListNum) {
                long roundtrip = dataList.get(1).getRoundtrip();
                int stratum = dataList.get(1).getStratum();
                info.mNtp2Rtt = Math.min(roundtrip, 9999L);
                info.mNtp2Stratum = stratum;
            }
            if (3 <= ntpDataListNum) {
                long roundtrip = dataList.get(2).getRoundtrip();
                int stratum = dataList.get(2).getStratum();
                info.mNtp3Rtt = Math.min(roundtrip, 9999L);
                info.mNtp3Stratum = stratum;
            }
            if (4 <= ntpDataListNum) {
                long roundtrip = dataList.get(3).getRoundtrip();
                int stratum = dataList.get(3).getStratum();
                info.mNtp4Rtt = Math.min(roundtrip, 9999L);
                info.mNtp4Stratum = stratum;
            }
            info.mHasGpsTime = TimeCorrectInfo.getInstance().hasGpsTime();
            // Stored negated, then clamped to plus or minus 99999999 ms so the value never needs
            // more than eight digits.
            long osTimeOffset = TimeCorrectInfo.getInstance().getOSTimeOffset();
            long offset = osTimeOffset * -1;
            if (offset > 99999999L) {
                offset = 99999999L;
            }
            if (offset < -99999999L) {
                offset = -99999999L;
            }
            info.mOSTimeOffset = offset;
            info.mCacheLocDiff = aResult.getDiffCacheLOC();

            GshockplusDBHelper dbHelper = application.getDBHelper();
            // This stored entry is what PollingLogDbTask later prunes and uploads; the text line
            // built next goes only to TimeCorrectInfo.
            dbHelper.insertAccurateTimeCollectLog(info);

            // The order of these adds fixes the column order of the upload line, which
            // dumpAccurateTimeLog numbers from 1; optional values add an empty string instead of
            // being skipped, so later columns keep their positions.
            List<String> list = new ArrayList<>();
            list.add(gtsCurrentTime);
            list.add(Build.BRAND);
            list.add(Build.MANUFACTURER);
            list.add(Build.MODEL);
            list.add(Build.VERSION.RELEASE);
            list.add(appLabel);
            list.add(appVersion);
            list.add(convertUpdateReasonToString(aResult.getUpdateReason()));
            list.add(aResult.getSimOperator());
            list.add(String.valueOf(aResult.getNetworkType()));
            list.add(String.valueOf(aResult.getConnectionType()));
            list.add(String.valueOf(Math.min(linkSpeed, 999)));
            list.add(convertBooleanToString(aResult.isAutoTime()));
            list.add(convertBooleanToString(aResult.isAutoTimeZone()));
            list.add(aResult.getTimeZoneID());
            list.add(convertLngLatToString(aResult.getLatitude()));
            list.add(convertLngLatToString(aResult.getLongitude()));
            list.add(provider);
            // Provider code 0 means no usable location, so the age column is left empty.
            if ("0".equals(provider)) {
                list.add("");
            }
            else {
                locPastMinutes = TimeUnit.MILLISECONDS.toMinutes(nowRealtime - aResult.getLocationRealtime());
                itemIntValue = (int) Math.min(locPastMinutes, 9999L);
                list.add(String.valueOf(itemIntValue));
            }

            {
                // Unlike the stored entry, the line's OS diff uses the device's current zone from
                // TimeCorrectInfo rather than the result's zone ID.
                long currentTimeMillis = TimeCorrectInfo.getDeviceCurrentTimeMillis();
                TimeZone timeZone = TimeCorrectInfo.getDeviceTimeZone();
                CityInfo cityInfo = DstWatchStateValuesCreator.getHTCityInfo(mGattClientService, timeZone);
                int timeZone2 = cityInfo.getTimeZone(null);
                int dstDiff = cityInfo.getDstDiff(null);
                boolean isDSTime = cityInfo.isSummerTime(mGattClientService, currentTimeMillis, null);
                int tz = isDSTime ? timeZone2 + dstDiff : timeZone2;
                String myTimeZoneDiffStr = String.format(Locale.ENGLISH, FORMAT_TIME_ZONE_GMT, tz / 60, Math.abs(tz % 60));
                list.add(myTimeZoneDiffStr);
            }

            list.add(diffCache);
            list.add(convertResultToString(aResult.isTzDSTUpdateFailed(), aResult.isOffsetUpdateFailed()));
            realtime = TimeCorrectInfo.getInstance().getOSTimeOffsetRealtimePrevious();
            offsetPastMinutes = 0;
            if (realtime != 0) {
                offsetPastMinutes = TimeUnit.MILLISECONDS.toMinutes(nowRealtime - realtime);
            }
            // Capped at 9999 so the column stays within four digits.
            list.add(String.valueOf(Math.min(offsetPastMinutes, 9999L)));
            list.add(String.valueOf(ntpDataListNum));
            // Each of the four NTP slots adds two columns, round trip and stratum, or two empty
            // strings when that sample is missing, so every line has eight NTP columns.
            if (1 <= ntpDataListNum) {
                long roundtrip = dataList.get(0).getRoundtrip();
                int stratum = dataList.get(0).getStratum();
                list.add(String.valueOf(Math.min(roundtrip, 9999L)));
                list.add(String.valueOf(stratum));
            }
            else {
                list.add("");
                list.add("");
            }
            if (2 <= ntpDataListNum) {
                long roundtrip = dataList.get(1).getRoundtrip();
                int stratum = dataList.get(1).getStratum();
                list.add(String.valueOf(Math.min(roundtrip, 9999L)));
                list.add(String.valueOf(stratum));
            }
            else {
                list.add("");
                list.add("");
            }
            if (3 <= ntpDataListNum) {
                long roundtrip = dataList.get(2).getRoundtrip();
                int stratum = dataList.get(2).getStratum();
                list.add(String.valueOf(Math.min(roundtrip, 9999L)));
                list.add(String.valueOf(stratum));
            }
            else {
                list.add("");
                list.add("");
            }
            if (4 <= ntpDataListNum) {
                long roundtrip = dataList.get(3).getRoundtrip();
                int stratum = dataList.get(3).getStratum();
                list.add(String.valueOf(Math.min(roundtrip, 9999L)));
                list.add(String.valueOf(stratum));
            }
            else {
                list.add("");
                list.add("");
            }
            list.add(convertBooleanToString(TimeCorrectInfo.getInstance().hasGpsTime()));
            list.add(convertOSTimeOffsetToString(TimeCorrectInfo.getInstance().getOSTimeOffset()));

            // Joins with commas, putting a separator before every item but the first; a null item
            // leaves an empty column and commas inside items are removed, so the line has exactly
            // one column per list entry.
            StringBuilder builder = new StringBuilder(256);
            for (String item : list) {
                if (0 < builder.length()) {
                    builder.append(",");
                }
                if (item != null) {
                    String safeString = trimComma(item);
                    builder.append(safeString);
                }
            }
            String log = builder.toString();

            Log.d(Log.Tag.GTS, "Add AccurateTime log=" + log);

            // The finished line is handed to TimeCorrectInfo; this class never reads it back.
            TimeCorrectInfo.getInstance().addUploadLogList(log);
        }
    }

    /**
     * Null-tolerant wrapper that logs the intent's action, action extra and reason extra before
     * completeWakefulIntent; both load listeners use it.
     */
    private static void callCompleteWakefulIntent(Intent aIntent) {
        if (aIntent != null) {
            String action = aIntent.getAction();
            String extraAction = aIntent.getStringExtra("action");
            String extraReason = aIntent.getStringExtra("reason");
            Log.d(Log.Tag.GTS, "GTSClock.UpdateTimeCorrectInfoOnLoadListener#completeWakefulIntent()"
                    + " action=" + action
                    + " extraAction=" + extraAction
                    + " extraReason=" + extraReason);
            WakefulBroadcastReceiver.completeWakefulIntent(aIntent);
        }
    }

    /**
     * Formats a time in the offset of TimeCorrectInfo's city, adding the DST shift when the city
     * is in summer time at that instant; returns null when no city is set.
     */
    @Nullable
    private String getLocalTimeString(long aTimeInMillis) {
        String ret = null;
        CityInfo cityInfo = TimeCorrectInfo.getInstance().getCityInfo();
        if (cityInfo != null) {
            int timeZone = cityInfo.getTimeZone(null);
            int dstDiff = cityInfo.getDstDiff(null);
            boolean isSummerTime = cityInfo.isSummerTime(mGattClientService, aTimeInMillis, null);
            int tz = isSummerTime ? timeZone + dstDiff : timeZone;
            String gtsDiff = String.format(Locale.ENGLISH, FORMAT_TIME_ZONE_GMT, tz / 60, Math.abs(tz % 60));

            TimeZone zone = TimeCorrectInfo.getCommonTimeZoneGMT(gtsDiff);
            Calendar calendar = TimeCorrectInfo.getCommonCalendar(zone);
            SimpleDateFormat sdf = new SimpleDateFormat(FORMAT_LOG_DATE_TIME, Locale.ENGLISH);
            sdf.setCalendar(calendar);
            ret = sdf.format(new Date(aTimeInMillis));
        }
        return ret;
    }

    /**
     * Listener for updates that need no zone bookkeeping; it carries the triggering intent so that
     * intent is completed when the update loads or is skipped.
     */
    private class UpdateTimeCorrectInfoOnLoadListener implements TimeCorrectInfoUpdater.IOnLoadListener {
        private final Intent mIntent;
        private final UpdateReason mUpdateReason;

        public UpdateTimeCorrectInfoOnLoadListener(Intent aIntent, UpdateReason aUpdateReason) {
            mIntent = aIntent;
            mUpdateReason = aUpdateReason;
        }

        @Override
        public void onLoad(@NonNull Result result) {
            Log.d(Log.Tag.GTS, "GTSClock.UpdateTimeCorrectInfoOnLoadListener#onLoad()");
            // Clears the guard set in updateTimeCorrectInfo; onSkipped leaves it alone on purpose,
            // because a skip means another update still owns the guard.
            isProcessingUpdateTimeCorrectInfo = false;
            callCompleteWakefulIntent(mIntent);
            // An unknown zone takes precedence, so only one of the two notifications is sent, and
            // this listener passes no before or after names for a change.
            if (result.isUnknownTimeZone()) {
                notifyUnknownTimezone();
            }
            else if (result.isTimezoneChanged()) {
                notifyTimezoneChanged(null, null);
            }
            TimeCorrectInfo.getInstance().addFlowLog("Update (" + mUpdateReason.getUpdateReason() + ") finished.");
            TimeCorrectInfo.getInstance().addFlowLog("----------");
            // Collection runs last, after the intent is released and any notification is sent.
            addAccurateTimeLog(result);
        }

        public void onSkipped() {
            callCompleteWakefulIntent(mIntent);
            TimeCorrectInfo.getInstance().addFlowLog("Update (" + mUpdateReason.getUpdateReason() + ") skipped.");
            TimeCorrectInfo.getInstance().addFlowLog("----------");
        }

        @NonNull
        @Override
        public UpdateReason getUpdateReason() {
            return mUpdateReason;
        }
    }

    /**
     * Listener for updates started by a zone change; it keeps the auto flag and the before and
     * after zone IDs as they were when the change was handled, so those are the ones reported.
     */
    private class UpdateTimeCorrectInfoByTimezoneChangedOnLoadListener implements TimeCorrectInfoUpdater.IOnLoadListener {
        private final Intent mIntent;
        private final UpdateReason mUpdateReason;
        private final boolean mTimezoneAuto;
        private final String mTimezoneBefore;
        private final String mTimezoneAfter;

        public UpdateTimeCorrectInfoByTimezoneChangedOnLoadListener(Intent aIntent, UpdateReason aUpdateReason, boolean aTimezoneAuto, String aTimezoneBefore, String aTimezoneAfter) {
            mIntent = aIntent;
            mUpdateReason = aUpdateReason;
            mTimezoneAuto = aTimezoneAuto;
            mTimezoneBefore = aTimezoneBefore;
            mTimezoneAfter = aTimezoneAfter;
        }

        @Override
        public void onLoad(@NonNull Result result) {
            Log.d(Log.Tag.GTS, "GTSClock.UpdateTimeCorrectInfoByTimezoneChangedOnLoadListener#onLoad()");
            isProcessingUpdateTimeCorrectInfo = false;
            callCompleteWakefulIntent(mIntent);
            String finalTimezoneAfter;
            {
                String timezoneAfter = mTimezoneAfter;
                boolean isDSTUpdateFailed = TimeCorrectInfo.getInstance().isTzDSTUpdateFailed();
                CityInfo nowCityInfo = TimeCorrectInfo.getInstance().getCityInfo();
                if (!isDSTUpdateFailed && nowCityInfo != null) {
                    timezoneAfter = nowCityInfo.getTimeZoneId();
                }
                finalTimezoneAfter = timezoneAfter;
            }

            if (result.isUnknownTimeZone()) {
                notifyUnknownTimezone();
            }
            else if (result.isTimezoneChanged()) {
                // The qualified this is needed because this listener has its own mTimezoneAuto;
                // the outer flag must be set before notifyTimezoneChanged reads it for the
                // broadcast.
                GTSClock.this.mTimezoneAuto = mTimezoneAuto;
                notifyTimezoneChanged(mTimezoneBefore, finalTimezoneAfter);
            }
            // Stored on every load, changed or not, so the next zone change uses it as its before
            // value.
            mTimezone = finalTimezoneAfter;
            TimeCorrectInfo.getInstance().addFlowLog("Update (" + mUpdateReason.getUpdateReason() + ") finished.");
            TimeCorrectInfo.getInstance().addFlowLog("----------");
            addAccurateTimeLog(result);
        }

        public void onSkipped() {
            callCompleteWakefulIntent(mIntent);
            TimeCorrectInfo.getInstance().addFlowLog("Update (" + mUpdateReason.getUpdateReason() + ") skipped.");
            TimeCorrectInfo.getInstance().addFlowLog("----------");
        }

        @NonNull
        @Override
        public UpdateReason getUpdateReason() {
            return mUpdateReason;
        }
    }

    /**
     * Entry point for every trigger. The action extra picks the branch, and an intent with no
     * recognised action extra must carry a reason extra naming an UpdateReason. A branch that
     * starts an update hands the intent to a listener that completes it later; branches that
     * decline complete it themselves.
     */
    public void onCommand(
            @NonNull Intent aIntent,
            GattClientService.ConnectionState aConnectionState) {
        String extraAction = aIntent.getStringExtra("action");
        Log.d(Log.Tag.GTS, "GTSClock.onCommand() extraAction=" + extraAction);

        if (Intent.ACTION_TIMEZONE_CHANGED.equals(extraAction)) {
            if (!mEnabled) {
                WakefulBroadcastReceiver.completeWakefulIntent(aIntent);
                return;
            }

            // A missing auto flag counts as automatic, and a missing time-zone extra falls back to
            // the JVM default zone; TimeZone.getTimeZone maps an unknown ID to GMT.
            boolean isAutoTimeZone = aIntent.getBooleanExtra("isAutoTimeZone", true);
            boolean isTimeZoneManually = !isAutoTimeZone;
            String timeZoneName;
            TimeZone timeZone;
            if (aIntent.hasExtra("time-zone")) {
                timeZoneName = aIntent.getStringExtra("time-zone");
                timeZone = TimeZone.getTimeZone(timeZoneName);
            }
            else {
                timeZone = TimeZone.getDefault();
                timeZoneName = timeZone.getID();
            }

            TimeCorrectInfo.getInstance().addFlowLog("-----");
            TimeCorrectInfo.getInstance().addFlowLog("TimeZone Changed");
            TimeCorrectInfo.getInstance().addFlowLog("check Auto Timezone OFF=" + isTimeZoneManually);
            TimeCorrectInfo.getInstance().addFlowLog("Set Tz Manually=" + isTimeZoneManually);
            // TimeCorrectInfo is updated even while connected, so its manual flag and OS zone
            // reflect the change before any update runs; only the automatic path also records the
            // zone update time.
            TimeCorrectInfo.getInstance().setTimeZoneManually(isTimeZoneManually);

            if (isTimeZoneManually) {
                TimeCorrectInfo.getInstance().addFlowLog("Set Timezone=" + timeZoneName);
                TimeCorrectInfo.getInstance().setOSTimeZone(timeZone);
            }
            else {
                TimeCorrectInfo.getInstance().addFlowLog("Set Timezone(and tz-upd-time)=" + timeZoneName);
                TimeCorrectInfo.getInstance().setOSTimeZoneWithUpdateTime(timeZone);
            }

            TimeCorrectInfo.getInstance().addFlowLog("-----");

            // Disconnected: the update runs now with mTimezone as the before zone. Connected: no
            // update starts, and the flag makes the DISCONNECTED handler broadcast
            // ACTION_TIMEZONE_CHANGED_WHILE_CONNECTED later, with the zone remembered at connect
            // time as before.
            if (aConnectionState == GattClientService.ConnectionState.DISCONNECTED) {
                onDeviceTimezoneChanged(aIntent, isAutoTimeZone, mTimezone, timeZoneName);
            } else {
                TimeCorrectInfo.getInstance().setTimeZoneChangedWhileConnected(true);
                WakefulBroadcastReceiver.completeWakefulIntent(aIntent);
                return;
            }
        }
        else if (ACTION_TIMEZONE_CHANGED_WHILE_CONNECTED.equals(extraAction)) {
            if (!mEnabled) {
                WakefulBroadcastReceiver.completeWakefulIntent(aIntent);
                return;
            }

            // The before zone must come from the extra and its absence throws; the after zone is
            // whatever TimeCorrectInfo now holds as the OS zone, so several changes during one
            // connection are reported as a single before-to-after step.
            boolean isAutoTimeZone = aIntent.getBooleanExtra("isAutoTimeZone", true);
            String timeZoneNameBefore;
            if (aIntent.hasExtra("time-zone-before")) {
                timeZoneNameBefore = aIntent.getStringExtra("time-zone-before");
            }
            else {
                throw new IllegalArgumentException("No time-zone-before extra");
            }
            String timeZoneNameAfter = TimeCorrectInfo.getInstance().getOSTimeZone().getID();

            TimeCorrectInfo.getInstance().addFlowLog("-----");
            TimeCorrectInfo.getInstance().addFlowLog("TimeZone Changed while connected");
            TimeCorrectInfo.getInstance().addFlowLog(timeZoneNameBefore + " -> " + timeZoneNameAfter);
            TimeCorrectInfo.getInstance().addFlowLog("-----");

            // If a new connection is already up when this arrives, the replay is dropped and only
            // the intent is released.
            if (aConnectionState == GattClientService.ConnectionState.DISCONNECTED) {
                onDeviceTimezoneChanged(aIntent, isAutoTimeZone, timeZoneNameBefore, timeZoneNameAfter);
            } else {
                WakefulBroadcastReceiver.completeWakefulIntent(aIntent);
                return;
            }
        }
        else if (Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(extraAction)) {
            if (mEnabled && (aConnectionState == GattClientService.ConnectionState.DISCONNECTED)) {
                // The state extra is true for airplane mode on; only switching it off starts an
                // update.
                boolean isAirplaneModeOn = aIntent.getBooleanExtra("state", false);
                if (isAirplaneModeOn) {
                    onAirplaneModeOn(aIntent);
                }
                else {
                    onAirplaneModeOff(aIntent);
                }
            }
            else {
                WakefulBroadcastReceiver.completeWakefulIntent(aIntent);
            }
        }
        else if (Intent.ACTION_TIME_CHANGED.equals(extraAction)) {
            if (mEnabled && (aConnectionState == GattClientService.ConnectionState.DISCONNECTED)) {
                onDeviceTimeChanged(aIntent);
            }
            else {
                WakefulBroadcastReceiver.completeWakefulIntent(aIntent);
            }
        }
        else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(extraAction)) {
            if (mEnabled && (aConnectionState == GattClientService.ConnectionState.DISCONNECTED)) {
                // A missing isInside extra counts as inside. Only an outside-to-inside edge starts
                // an update, and the stored state is refreshed on each handled intent so repeated
                // inside reports do not start another.
                boolean isInside = aIntent.getBooleanExtra("isInside", true);
                if (!mMobileNetworkAreaInside && isInside) {
                    onInsideServiceAreaDetected(aIntent);
                }
                else if (mMobileNetworkAreaInside && !isInside){
                    onOutsideServiceAreaDetected(aIntent);
                }
                mMobileNetworkAreaInside = isInside;
            }
            else {
                WakefulBroadcastReceiver.completeWakefulIntent(aIntent);
            }
        }
        else {
            String extraReason = aIntent.getStringExtra("reason");
            Log.d(Log.Tag.GTS, "  extraReason=" + extraReason);
            // Enum valueOf throws IllegalArgumentException for an unknown name and
            // NullPointerException when the extra is absent, so an intent reaching this branch
            // needs a valid reason.
            UpdateReason updateReason = UpdateReason.valueOf(extraReason);
            switch (updateReason) {
                // 起動時
                // インターバルタイマー
                // NTPサーバ問い合わせ
                case INITIALIZE:
                case INTERVAL_TIMER:
                    if (mEnabled && (aConnectionState == GattClientService.ConnectionState.DISCONNECTED)) {
                        TimeCorrectInfoUpdater.IOnLoadListener onLoadListener = new UpdateTimeCorrectInfoOnLoadListener(aIntent, updateReason);
                        updateTimeCorrectInfo(updateReason, onLoadListener);
                    }
                    else {
                        WakefulBroadcastReceiver.completeWakefulIntent(aIntent);
                    }
                    // The next alarm is set whether or not an update ran, so the interval chain
                    // continues through connected periods; setting it replaces the pending alarm
                    // because createPendingIntent yields a matching PendingIntent.
                    setNextTask();
                    break;
                // デモモード
                // SIM情報変更
                case DEMO_MODE:
                // These reasons update even while connected, and the pending alarm is cancelled
                // and set again so the interval restarts from now.
                case NETWORK_OPERATOR_CHANGED: {
                    if (mEnabled) {
                        cancelNextTask();
                        TimeCorrectInfoUpdater.IOnLoadListener onLoadListener = new UpdateTimeCorrectInfoOnLoadListener(aIntent, updateReason);
                        updateTimeCorrectInfo(updateReason, onLoadListener);
                        setNextTask();
                    }
                    else {
                        WakefulBroadcastReceiver.completeWakefulIntent(aIntent);
                    }
                    break;
                }
                // 以下はここに来ない
                case AIRPLANE_MODE_OFF:
                case INSIDE_SERVICE_AREA_DETECTED:
                case DEVICE_TIME_CHANGED:
                case DEVICE_TIMEZONE_CHANGED:
                    // These reasons are created only by onAirplaneModeOff,
                    // onInsideServiceAreaDetected, onDeviceTimeChanged and onDeviceTimezoneChanged
                    // with their own listeners; nothing in this class sends them as a reason
                    // extra.
                    throw new IllegalArgumentException("");
            }
        }
    }

    /**
     * Public trigger for a DEMO_MODE update; like every request it goes out as a broadcast and is
     * ignored while disabled.
     */
    public void requestUpdateTimeCorrectInfoForDemoMode() {
        requestUpdateTimeCorrectInfo(UpdateReason.DEMO_MODE);
    }

    /**
     * Requests are not run directly but sent as a package-scoped broadcast with the reason name as
     * an extra, the same form the interval alarm uses; while disabled nothing is sent.
     */
    private void requestUpdateTimeCorrectInfo(UpdateReason aUpdateReason) {
        Log.d(Log.Tag.GTS, "requestUpdateTimeCorrectInfo() aUpdateReason=" + aUpdateReason);
        if (mEnabled) {
            Intent intent = new Intent(ACTION_UPDATE_TIME_CORRECT_INFO);
            intent.setPackage(mGattClientService.getPackageName());
            intent.putExtra("reason", aUpdateReason.name());
            mGattClientService.sendBroadcast(intent);
        }
    }

    /**
     * Sent only while enabled; the before zone travels in the time-zone-before extra that
     * onCommand requires.
     */
    private void reportTimezoneChangedWhileConnected() {
        Log.d(Log.Tag.GTS, "reportTimezoneChangedWhileConnected()");
        if (mEnabled) {
            Intent intent = new Intent(ACTION_TIMEZONE_CHANGED_WHILE_CONNECTED);
            intent.setPackage(mGattClientService.getPackageName());
            // Set by setCityInfoWhileConnected on CONNECTED; if that state was never reached,
            // the last known zone is used instead.
            CityInfo cityInfoBefore = TimeCorrectInfo.getInstance().getCityInfoWhileConnected();
            intent.putExtra("time-zone-before", cityInfoBefore != null ? cityInfoBefore.getTimeZoneId() : mTimezone);
            mGattClientService.sendBroadcast(intent);
        }
    }

    /**
     * AUTO_TIME_ZONE 0 means manual; if the setting cannot be read, the reset assumes automatic.
     */
    private void resetTimeCorrectInfo() {
        boolean isTimeZoneManually = false;
        try {
            int value = Settings.Global.getInt(mGattClientService.getContentResolver(), Settings.Global.AUTO_TIME_ZONE);
            isTimeZoneManually = (value == 0);
        } catch (Settings.SettingNotFoundException e) {
            Log.e(Log.Tag.GTS, "Failed to get AUTO_TIME_ZONE settings.", e);
        }
        TimeCorrectInfo.getInstance().reset(isTimeZoneManually);
    }

    /**
     * Acts only on a real transition. Enabling sets mEnabled before resume because the INITIALIZE
     * request sent during registration is dropped while disabled; disabling suspends first and
     * then clears the flag. A call with the value already in effect only logs a warning.
     */
    public void setGlobalTimeSyncEnabled(boolean aEnabled) {
        Log.d(Log.Tag.GTS, "setGlobalTimeSyncEnabled() aEnabled=" + aEnabled);
        TimeCorrectInfo.getInstance().addFlowLog("set Enabled=" + aEnabled);
        if (!mEnabled && aEnabled) {
            resetTimeCorrectInfo();
            mEnabled = true;
            resume();
        }
        else if (mEnabled && !aEnabled) {
            suspend();
            mEnabled = false;
        }
        else {
            Log.w(Log.Tag.OTHER, "setGlobalTimeSyncEnabled() aEnabled=" + aEnabled + ", but mEnabled=" + mEnabled);
        }
    }

    /**
     * Forwards the test flag to the updater as well; in this class it shortens the alarm interval
     * to 300 seconds.
     */
    public void setGlobalTimeSyncTestEnabled(boolean aEnabled) {
        mGlobalTimeSyncTestEnabled = aEnabled;
        mTimeCorrectInfoUpdater.setGlobalTimeSyncTestEnabled(aEnabled);
    }

    /**
     * Starts at most one update at a time. A call while one is running gets onSkipped, which
     * releases its intent without touching the guard; otherwise the guard is set and
     * requestUpdateAll runs with a Handler bound to the calling thread's Looper, which that thread
     * must have.
     */
    private void updateTimeCorrectInfo(UpdateReason aUpdateReason, TimeCorrectInfoUpdater.IOnLoadListener aOnLoadListener) {
        TimeCorrectInfo.getInstance().addFlowLog("----------");

        if (mExecutor == null || mExecutor.isShutdown() || mExecutor.isTerminated()) {
            Log.e(Log.Tag.GTS, "GTSClock#updateTimeCorrectInfo() Can not use mExecutor");
        }

        if (isProcessingUpdateTimeCorrectInfo) {
            Log.d(Log.Tag.GTS, String.format("updateTimeCorrectInfo(%s) ignored.", aUpdateReason.getUpdateReason()));
            aOnLoadListener.onSkipped();
        }
        else {
            Log.d(Log.Tag.GTS, String.format("updateTimeCorrectInfo(%s)", aUpdateReason.getUpdateReason()));
            TimeCorrectInfo.getInstance().addFlowLog(String.format("Update (%s) Started.", aUpdateReason.getUpdateReason()));
            isProcessingUpdateTimeCorrectInfo = true;
            mTimeCorrectInfoUpdater.requestUpdateAll(aOnLoadListener, new Handler());
        }
    }

    /**
     * Order matters: the launch time is stamped and the executor created before the receivers
     * register, and the auto-zone flag is read before any zone change can be handled. If the
     * setting cannot be read, mTimezoneAuto keeps its previous value.
     */
    private void resume() {
        Log.d(Log.Tag.GTS, "resume()");
        TimeCorrectInfo.getInstance().setLaunchRealtimeNow();

        mExecutor = Executors.newSingleThreadExecutor();

        try {
            int value = Settings.Global.getInt(mGattClientService.getContentResolver(), Settings.Global.AUTO_TIME_ZONE);
            mTimezoneAuto = (value == 1);
        } catch (Settings.SettingNotFoundException e) {
            Log.e(Log.Tag.GTS, "Failed to get AUTO_TIME_ZONE settings.", e);
        }
        registerReceiver();
        registerListenPhoneState();

        GshockplusApplicationBase application = (GshockplusApplicationBase) mGattClientService.getApplicationContext();
        Firebase firebase = application.getFirebase();
        if (firebase != null) {
            // Both remote values are minutes, e.g. 180 minutes becomes 10,800,000 ms; the task is
            // cancelled before it is scheduled so repeated enables leave one schedule.
            long delay = TimeUnit.MINUTES.toMillis(firebase.getLong(FIREBASE_REMOTE_CONFIG_ACCURATE_TIME_COLLECT_DELAY_KEY));
            long period = TimeUnit.MINUTES.toMillis(firebase.getLong(FIREBASE_REMOTE_CONFIG_ACCURATE_TIME_COLLECT_PERIOD_KEY));
            Log.d(Log.Tag.GTS, "PollingLogDbTask delay=" + delay + ", period=" + period);

            mGattClientService.cancel("private/gts_log");
            mGattClientService.schedule("private/gts_log", new PollingLogDbTask(), delay, period);
        }
    }

    /**
     * Undoes resume: receivers and the phone listener go first so no new trigger arrives, then the
     * alarm is cancelled, TimeCorrectInfo reset, the executor stopped and the guard cleared so the
     * next enable can start updates; the polling task is cancelled last.
     */
    private void suspend() {
        Log.d(Log.Tag.GTS, "suspend()");
        unregisterReceiver();
        unregisterListenPhoneState();
        releaseTimer();
        resetTimeCorrectInfo();
        mExecutor.shutdownNow();
        isProcessingUpdateTimeCorrectInfo = false;

        mGattClientService.cancel("private/gts_log");
    }

    /**
     * Suspends only when enabled, because unregisterReceiver throws IllegalArgumentException for
     * receivers that are not registered; the updater is closed in every case and is not recreated.
     */
    public void terminate() {
        Log.d(Log.Tag.GTS, "terminate()");
        TimeCorrectInfo.getInstance().addFlowLog("Terminate");
        if (mEnabled) {
            suspend();
            mEnabled = false;
        }
        mTimeCorrectInfoUpdater.close();
    }

    /**
     * The update-request receiver is registered before the INITIALIZE request is broadcast, so
     * that request has a receiver. mTimezone and the initial city come from the default zone
     * before the zone receivers go live, and the service-area state is sampled before the
     * connectivity receiver, so the first events are compared with the real starting state.
     */
    private void registerReceiver() {

        mUpdateRequestReceiver = new TimeCorrectInfoUpdateRequestReceiver();
        mGattClientService.registerReceiver(mUpdateRequestReceiver, new IntentFilter(ACTION_UPDATE_TIME_CORRECT_INFO));
        requestUpdateTimeCorrectInfo(UpdateReason.INITIALIZE);

        mAirplaneModeChangedReceiver = new AirplaneModeChangedReceiver();
        mGattClientService.registerReceiver(mAirplaneModeChangedReceiver, new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED));

        mTimeChangedReceiver = new TimeChangedReceiver();
        mGattClientService.registerReceiver(mTimeChangedReceiver, new IntentFilter(Intent.ACTION_TIME_CHANGED));

        mTimezoneChangedReceiver = new TimezoneChangedReceiver();
        {
            TimeZone timeZone = TimeZone.getDefault();
            mTimezone = timeZone.getID();
            TimeCorrectInfo.getInstance().addFlowLog("[Init] Set TzDST Tz=" + mTimezone);

            CityInfo cityInfo = DstWatchStateValuesCreator.getHTCityInfo(mGattClientService, timeZone);
            TimeCorrectInfo.getInstance().setCityInfoByOsTimezoneAtInitialize(cityInfo);
        }
        // One receiver instance serves both the platform zone action and the replay action.
        mGattClientService.registerReceiver(mTimezoneChangedReceiver, new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED));
        mGattClientService.registerReceiver(mTimezoneChangedReceiver, new IntentFilter(ACTION_TIMEZONE_CHANGED_WHILE_CONNECTED));

        mMobileNetworkAreaInside = ConnectivityChangedReceiver.isMobileNetworkAreaInside(mGattClientService);
        mConnectivityChangedReceiver = new ConnectivityChangedReceiver();
        mGattClientService.registerReceiver(mConnectivityChangedReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        mBatteryChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context aContext, Intent aIntent) {
                int level = aIntent.getIntExtra("level", -1);
                int scale = aIntent.getIntExtra("scale", -1);
                int status = aIntent.getIntExtra("status", -1);

                // Scales to a percentage, e.g. level 45 with scale 50 gives 90; a missing level or
                // scale gives -1.
                if (0 <= level && 0 <= scale) {
                    mBatteryLevel = (scale != 100) ? ((level * 100) / scale) : level;
                }
                else {
                    mBatteryLevel = -1;
                }

                if (0 <= status) {
                    mIsBatteryCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING) ? 1 : 0;
                }
                else {
                    mIsBatteryCharging = -1;
                }
            }
        };
        // Reset to unknown before registering; ACTION_BATTERY_CHANGED is sticky, so registration
        // normally delivers the current state right away.
        mBatteryLevel = -1;
        mIsBatteryCharging = -1;
        mGattClientService.registerReceiver(mBatteryChangedReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    /**
     * Unregisters each receiver registerReceiver added, so the two methods must stay in step; the
     * battery values return to unknown.
     */
    private void unregisterReceiver() {
        mGattClientService.unregisterReceiver(mUpdateRequestReceiver);
        mGattClientService.unregisterReceiver(mAirplaneModeChangedReceiver);
        mGattClientService.unregisterReceiver(mTimeChangedReceiver);
        mGattClientService.unregisterReceiver(mTimezoneChangedReceiver);
        mGattClientService.unregisterReceiver(mConnectivityChangedReceiver);

        mGattClientService.unregisterReceiver(mBatteryChangedReceiver);
        mBatteryLevel = -1;
        mIsBatteryCharging = -1;
    }

    private void registerListenPhoneState() {
        mPhoneStateListener = new PhoneStateListener() {
            @Override
            public void onCellInfoChanged(List<CellInfo> aCellInfo) {
                super.onCellInfoChanged(aCellInfo);
                Log.d(Log.Tag.GTS, "onCellInfoChanged()");
                // Without a ready SIM the operator is not compared, so a removed SIM does not
                // count as a change.
                if (mTelephonyManager.getSimState() != TelephonyManager.SIM_STATE_READY) {
                    return;
                }

                // SIMの変更
                String nowSimOperator = mTelephonyManager.getSimOperator();
                String savedSimOperator = TimeCorrectInfo.getInstance().getSimOperator();
                Log.d(Log.Tag.GTS, "  nowSimOperator=" + nowSimOperator);
                Log.d(Log.Tag.GTS, "  savedSimOperator=" + savedSimOperator);
                // TextUtils.equals treats two nulls as equal. On a change, the request is sent
                // before the new operator is saved.
                if (TextUtils.equals(nowSimOperator, savedSimOperator)) {
                    return;
                }
                else {
                    requestUpdateTimeCorrectInfo(UpdateReason.NETWORK_OPERATOR_CHANGED);
                    TimeCorrectInfo.getInstance().setSimOperator(nowSimOperator);
                }
            }

            @Override
            public void onSignalStrengthsChanged(SignalStrength aSignalStrength) {
                super.onSignalStrengthsChanged(aSignalStrength);
                // Do Nothing
            }
        };

        // 初回
        if (mTelephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
            // Seeds the saved operator so the first cell-info callback does not read the current
            // SIM as a change.
            TimeCorrectInfo.getInstance().setSimOperator(mTelephonyManager.getSimOperator());
        }
        // Listens for cell info and signal strength; only the cell-info callback acts.
        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CELL_INFO | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
    }

    private void unregisterListenPhoneState() {
        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
    }

    private void releaseTimer() {
        cancelNextTask();
    }

    /**
     * Built the same way each time, with request code -1 and the same action and package, so
     * cancelNextTask matches the PendingIntent setNextTask used; PendingIntent matching ignores
     * extras, and FLAG_UPDATE_CURRENT refreshes the reason extra.
     */
    private PendingIntent createPendingIntent() {
        Intent intent = new Intent(ACTION_UPDATE_TIME_CORRECT_INFO);
        intent.setPackage(mGattClientService.getPackageName());
        intent.putExtra("reason", UpdateReason.INTERVAL_TIMER.name());

        return PendingIntent.getBroadcast(mGattClientService, -1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Returns seconds: 300 in test mode, otherwise nextInt(900) + 1801, a uniform value from 1801
     * to 2700.
     */
    private long getNtpInterval() {
        if (mGlobalTimeSyncTestEnabled) {
            return 300L;
        }

        // 1801~2700秒
        return mRandom.nextInt(NtpInterval_MAX - NtpInterval_MIN + 1) + NtpInterval_MIN;
    }

    private void setNextTask() {
        Log.d(Log.Tag.GTS, "setNextTask()");
        long delay = getNtpInterval();
        Log.d(Log.Tag.GTS, "  delay=" + delay);
        TimeCorrectInfo.getInstance().addFlowLog("Set Next Timer delay=" + delay);
        AlarmManager alarmManager = (AlarmManager) mGattClientService.getSystemService(Context.ALARM_SERVICE);
        // Wall-clock trigger, e.g. a 1801 second delay fires 1,801,000 ms after now; RTC_WAKEUP
        // wakes the device.
        long triggerAtMillis = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(delay);
        // From KitKat on, set() may be deferred and batched, so setExact keeps the interval.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, createPendingIntent());
        }
        else {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAtMillis, createPendingIntent());
        }
    }

    /**
     * Cancels through an equal PendingIntent; nothing happens when no alarm is pending.
     */
    private void cancelNextTask() {
        AlarmManager alarmManager = (AlarmManager) mGattClientService.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(createPendingIntent());
    }

    /**
     * Airplane mode on needs no update, so only the intent is released.
     */
    private void onAirplaneModeOn(Intent aIntent) {
        Log.d(Log.Tag.GTS, "onAirplaneModeOn()");
        // 何もしない
        WakefulBroadcastReceiver.completeWakefulIntent(aIntent);
    }

    private void onAirplaneModeOff(Intent aIntent) {
        Log.d(Log.Tag.GTS, "onAirplaneModeOff()");
        // 情報更新
        updateTimeCorrectInfo(UpdateReason.AIRPLANE_MODE_OFF, new UpdateTimeCorrectInfoOnLoadListener(aIntent, UpdateReason.AIRPLANE_MODE_OFF));
    }

    /**
     * Leaving the service area only writes a marker to the flow log and releases the intent.
     */
    private void onOutsideServiceAreaDetected(Intent aIntent) {
        Log.d(Log.Tag.GTS, "onOutsideServiceAreaDetected()");
        // 何もしない
        TimeCorrectInfo.getInstance().addFlowLog("-----");
        TimeCorrectInfo.getInstance().addFlowLog("(Outside detected)");
        TimeCorrectInfo.getInstance().addFlowLog("-----");
        WakefulBroadcastReceiver.completeWakefulIntent(aIntent);
    }

    /**
     * Regaining service starts an update with the plain listener.
     */
    private void onInsideServiceAreaDetected(Intent aIntent) {
        Log.d(Log.Tag.GTS, "onInsideServiceAreaDetected()");
        // 情報更新
        updateTimeCorrectInfo(UpdateReason.INSIDE_SERVICE_AREA_DETECTED, new UpdateTimeCorrectInfoOnLoadListener(aIntent, UpdateReason.INSIDE_SERVICE_AREA_DETECTED));
    }

    /**
     * A manual clock change updates with the plain listener, so no zone names are tracked.
     */
    private void onDeviceTimeChanged(Intent aIntent) {
        Log.d(Log.Tag.GTS, "onDeviceTimeChanged()");
        updateTimeCorrectInfo(UpdateReason.DEVICE_TIME_CHANGED, new UpdateTimeCorrectInfoOnLoadListener(aIntent, UpdateReason.DEVICE_TIME_CHANGED));
    }

    /**
     * Every zone-change update goes through the zone-aware listener, with the before and after
     * names recorded at this point.
     */
    private void onDeviceTimezoneChanged(
            Intent aIntent, boolean aIsAutoTimeZone, String aTimezoneBefore, String aTimezoneAfter) {
        Log.d(Log.Tag.GTS, "onDeviceTimezoneChanged()"
                + " aIsAutoTimeZone=" + aIsAutoTimeZone
                + ", aTimezoneBefore=" + aTimezoneBefore
                + ", aTimezoneAfter=" + aTimezoneAfter);

        {
            UpdateReason updateReason = UpdateReason.DEVICE_TIMEZONE_CHANGED;
            TimeCorrectInfoUpdater.IOnLoadListener onLoadListener = new UpdateTimeCorrectInfoByTimezoneChangedOnLoadListener(aIntent, updateReason, aIsAutoTimeZone, aTimezoneBefore, aTimezoneAfter);
            updateTimeCorrectInfo(updateReason, onLoadListener);
            return;
        }
    }

    /**
     * In the foreground the app gets a package-scoped broadcast with the auto flag and whichever
     * names are non-null; in the background a notification with a fixed message is posted instead,
     * carrying no zone names.
     */
    private void notifyTimezoneChanged(String aTimezoneBefore, String aTimezoneAfter) {
        if (GshockplusApplicationBase.isApplicationInForeground()) {
            Log.d(Log.Tag.GTS, "notifyTimezoneChanged() -> Dialog");
            Intent intent = new Intent(ACTION_DEVICE_TIMEZONE_CHANGED);
            intent.setPackage(mGattClientService.getApplicationContext().getPackageName());
            intent.putExtra(EXTRA_TIMEZONE_AUTO, mTimezoneAuto);
            if (aTimezoneBefore != null) {
                intent.putExtra(EXTRA_TIMEZONE_BEFORE, aTimezoneBefore);
            }
            if (aTimezoneAfter != null) {
                intent.putExtra(EXTRA_TIMEZONE_AFTER, aTimezoneAfter);
            }
            mGattClientService.sendBroadcast(intent);
        }
        else {
            Log.d(Log.Tag.GTS, "notifyTimezoneChanged() -> Notification");
            StringBuilder builder = new StringBuilder(mGattClientService.getString(R.string.applib_timezone_was_changed));
            GshockplusUtil.notifyMessage(mGattClientService, builder.toString(), 5);
        }
    }

    /**
     * Posted as a notification whether or not the app is in the foreground.
     */
    private void notifyUnknownTimezone() {
        Log.d(Log.Tag.GTS, "notifyUnknownTimezone() -> Notification");
        StringBuilder builder = new StringBuilder(mGattClientService.getString(R.string.applib_sheet5_174));
        GshockplusUtil.notifyMessage(mGattClientService, builder.toString(), 6);
    }

    /**
     * Each constant's name() travels as the reason extra and is parsed back with valueOf in
     * onCommand, so renaming one breaks pending alarms and queued broadcasts; the short label
     * appears in flow-log lines, and the declaration order matches the codes 1 to 8.
     */
    enum UpdateReason {
        INITIALIZE("Init"),
        DEMO_MODE("DemoMode"),
        INTERVAL_TIMER("Timer"),
        NETWORK_OPERATOR_CHANGED("Operator"),
        AIRPLANE_MODE_OFF("Airplane"),
        INSIDE_SERVICE_AREA_DETECTED("Inside"),
        DEVICE_TIME_CHANGED("TimeChange"),
        DEVICE_TIMEZONE_CHANGED("Timezone");

        private final String mUpdateReason;
        UpdateReason(String aUpdateReason) {
            mUpdateReason = aUpdateReason;
        }

        public String getUpdateReason() {
            return mUpdateReason;
        }
    }
}
