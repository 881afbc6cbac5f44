/*
 * Process-wide time-correction state: NTP and GPS samples, each tied to an elapsedRealtime anchor,
 * plus which sample is in use, the city/timezone sources and bounded diagnostic logs. A caller
 * stores a sample with setNtpTimeAndReference or setGpsTimeAndOffset and then makes it active with
 * setOSTimeOffsetByNTP or setOSTimeOffsetByGps. currentTime projects the active sample forward by
 * the elapsedRealtime that has passed since its anchor, or falls back to System.currentTimeMillis.
 * getGtsTimeZone and getGtsCityInfo pick a zone and city from a connection-scoped override, the
 * stored CityInfo or the device default. Every instance method synchronizes on the single
 * instance; the static helpers are stateless wrappers whose annotations mark device versus common
 * time.
 */
package com.dradania.gshockplus.gts;

import android.content.Context;
import android.location.Location;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dradania.gshockplus.application.CityInfo;
import com.dradania.gshockplus.ble.client.DstWatchStateValuesCreator;
import com.dradania.gshockplus.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/** 時刻補正に関するデータを保持管理
 * 
 * <p>
 * スレッドセーフとするため、時間管理に関するメソッドはすべてsynchronizedとする
 * </p>
 */
public class TimeCorrectInfo {
    /**
     * Created eagerly at class load; the private constructor makes this the only instance, so all
     * callers share one monitor and one set of fields.
     */
    private static final TimeCorrectInfo INSTANCE = new TimeCorrectInfo();

    //処理フローログの保持上限数
    private static final int FLOW_LOGLIST_SIZE = 100;

    //処理フローログ（Upload用）の保持上限数
    private static final int UPLOAD_LOGLIST_SIZE = 50;

    //ログの保持上限数
    private static final int BASIC_LOGLIST_SIZE = 100;

    /**
     * Each list is trimmed to its own limit by its add method. The getters return this same list
     * object rather than a copy.
     */
    private final List<String> mLogList = new ArrayList<>();
    private final List<String> mFlowLogList = new ArrayList<>();
    private final List<String> mUploadLogList = new ArrayList<>();

    /**
     * Stays zero until setLaunchRealtimeNow is called. isLaunchRealtimePast measures against it.
     */
    private long mLaunchRealtime;   //アプリ起動時点でのelapsedRealtime()の時刻

    /**
     * mNtpTime is the UTC time that was true at elapsedRealtime mNtpReference. For example, with
     * mNtpTime 1,000,000, mNtpReference 5,000 and elapsedRealtime now 8,000, currentTime yields
     * 1,003,000.
     */
    private long mNtpTime;          //UTCベース時刻
    private long mNtpReference;     //NtpTime取得時点のelapsedRealtime()
    private long mNtpOffset;        //nowNtp - now

    /**
     * A value of zero means no GPS time (see hasGpsTime). currentTime anchors this value at
     * mGpsOffsetRealtime, because no separate reference field exists for GPS.
     */
    private long mGpsTime;          //最後に受信したGpsTime（UTC換算）
    private long mGpsOffset;        //最後に取得したGpsTimeとcurrentTime時点のオフセット

    /**
     * Selects the active source by value: currentTime compares it with mNtpTime and mGpsTime. Once
     * a newer sample replaces either of those, they no longer match until that sample is made
     * active again.
     */
    private long mOSTime;           //補正に使用した最後の時刻（NtpTimeまたはGpsTime）
    private long mOSTimeOffset;                 //最後に取得した補正時刻のオフセット

    /**
     * Java initializes this to false, but reset sets it to true. The two setOSTimeOffsetBy methods
     * clear it. While it is true and OffsetTimer_LIMIT has passed since mOSTimeOffsetRealtime,
     * currentTime ignores the stored samples.
     */
    private boolean mOSTimeOffsetFailed;        //最後のOSTime補正が失敗したことがあったか

    private long mNtpOffsetRealtime;            //NtpOffsetの取得日時のElapsedRealTime
    private long mGpsOffsetRealtime;            //GpsOffsetの取得日時のElapsedRealTime

    /**
     * Each set of the active sample first moves this value into mOSTimeOffsetRealtimePrevious, so
     * these two fields hold the last two correction times.
     */
    private long mOSTimeOffsetRealtime;         //最後の補正のERT
    private long mOSTimeOffsetRealtimePrevious; //mOSTimeOffsetRealtimeの１つ前の補正時刻の記録

    private CityInfo mCityInfo;

    /**
     * Zero when the city info was set by setCityInfoByOsTimezoneAtInitialize or reset.
     * getTzDSTUpdateRealtime returns this same value.
     */
    private long mCityInfoRealtime;     //mCityInfo最終更新時のERT
    /**
     * Drives the DEVICE/TZLIB and APP_OS/APP_TZ_LIB tags in getGtsTimeZone and getGtsCityInfo,
     * including when they use mCityInfoWhileConnected.
     */
    private boolean mCityInfoByOsTimezone = true;  //mCityInfoがOSのタイムゾーンから作成したものの場合はtrue

    /**
     * Filled with the default zone when the class loads and again on each reset. Only the setters
     * change it after that.
     */
    private TimeZone mOSTimeZone = TimeZone.getDefault();       //OSに設定されたタイムゾーン
    private long mOSTimeZoneRealtime;   //mOSTimeZoneの取得時刻

    private String mSimOperator;

    /**
     * Java initializes this to false; reset sets it to true. While it is true, getGtsTimeZone and
     * getGtsCityInfo use the device zone unless a connection override is set.
     */
    private boolean mTzDSTUpdateFailed; //TzDST更新が失敗したかどうか

    private boolean mTimeZoneManually;  //タイムゾーンが手動設定かどうか

    private boolean mTimeZoneChangedWhileConnected;   //接続中にタイムゾーンが変更されたか

    /**
     * When non-null, this overrides mCityInfo and mTzDSTUpdateFailed in getGtsTimeZone and
     * getGtsCityInfo. getDefaultTimeZone does not consult it.
     */
    private CityInfo mCityInfoWhileConnected;   //接続中に使用するCityInfo

    //最後に取得したロケーション情報
    private Location mLastLocation;

    /**
     * Private so that the INSTANCE field is the only object.
     */
    private TimeCorrectInfo() {}

    public synchronized boolean isTimeZoneChangedWhileConnected() { return mTimeZoneChangedWhileConnected; }
    public synchronized void setTimeZoneChangedWhileConnected(boolean aTimeZoneChangedWhileConnected) { mTimeZoneChangedWhileConnected = aTimeZoneChangedWhileConnected; }
    public synchronized CityInfo getCityInfoWhileConnected() { return mCityInfoWhileConnected; }
    public synchronized void setCityInfoWhileConnected(CityInfo aCityInfoWhileConnected) { mCityInfoWhileConnected = aCityInfoWhileConnected; }

    /******************************************************************************
     * getter/setter
     ******************************************************************************/
    @NonNull
    public static TimeCorrectInfo getInstance() {
        // Always returns the same object created at class load.
        return INSTANCE;
    }

    // static inline time functions
    // deviceとcommonのどちらの時刻を使用しているかをタグで識別するため、ヘルパとして使用する
    @UseDeviceTime
    public static long getDeviceCurrentTimeMillis() { return System.currentTimeMillis(); }

    /**
     * The common-time helpers below read no instance state. They return the same JDK objects as
     * their device-time counterparts; only the annotation differs.
     */
    @UseCommonTime
    public static Date getCommonDate(long aMilliSeconds) { return new Date(aMilliSeconds); }

    /**
     * Calendar in the default zone and locale, set to the device's current clock.
     */
    @UseDeviceTime
    public static Calendar getDeviceCalendar() { return Calendar.getInstance(); }
    @UseDeviceTime
    public static Calendar getDeviceCalendar(long aMilliSeconds) {
        Calendar ret = Calendar.getInstance();
        ret.setTimeInMillis(aMilliSeconds);
        return ret;
    }

    /**
     * Uses the device's default zone, exactly like getDeviceCalendar. Only the annotation marks
     * the result as common time.
     */
    @UseCommonTime
    public static Calendar getCommonCalendar() { return Calendar.getInstance(); }
    @UseCommonTime
    public static Calendar getCommonCalendar(TimeZone aTimeZone) { return Calendar.getInstance(aTimeZone); }
    @UseCommonTime
    public static Calendar getCommonCalendarUTC() { return Calendar.getInstance(getCommonTimeZoneUTC()); }
    /**
     * Builds a fresh UTC calendar and then moves it to the given epoch milliseconds.
     */
    @UseCommonTime
    public static Calendar getCommonCalendarUTC(long aMilliSeconds) {
        Calendar ret = getCommonCalendarUTC();
        ret.setTimeInMillis(aMilliSeconds);
        return ret;
    }

    @UseCommonTime
    public static Calendar getCommonCalendar(@NonNull TimeZone aTimeZone, long aMilliSeconds) {
        Calendar ret = Calendar.getInstance(aTimeZone);
        ret.setTimeInMillis(aMilliSeconds);
        return ret;
    }

    @UseDeviceTime
    public static TimeZone getDeviceTimeZone() { return TimeZone.getDefault(); }
    @UseCommonTime
    public static TimeZone getCommonTimeZoneUTC() { return TimeZone.getTimeZone("UTC"); }
    /**
     * The ID is plain string concatenation, so the argument must already carry its sign and
     * format. TimeZone.getTimeZone returns GMT for any ID it cannot parse.
     */
    @UseCommonTime
    public static TimeZone getCommonTimeZoneGMT(@NonNull String aMinutesString) { return TimeZone.getTimeZone("GMT"+aMinutesString); }
    @UseCommonTime
    public static TimeZone getCommonTimeZone(String aId) { return TimeZone.getTimeZone(aId); }

    /******************************************************************************
     * reset
     ******************************************************************************/
    /**
     * 全クリア
     * @param aTimeZoneManually タイムゾーンが手動設定かどうか
     */
    public synchronized void reset(boolean aTimeZoneManually) {
        // Empties all three log lists before any time state is zeroed.
        mLogList.clear();
        mFlowLogList.clear();
        mUploadLogList.clear();

        mLaunchRealtime = 0;

        // With both mNtpTime and mGpsTime zero, neither sample branch in currentTime can match, so
        // the device clock is used until a sample is stored and made active.
        mNtpTime = 0;
        mNtpReference = 0;
        mNtpOffset = 0;
        mNtpOffsetRealtime = 0;

        mGpsTime = 0;
        mGpsOffset = 0;
        mGpsOffsetRealtime = 0;

        mLastLocation = null;

        mOSTime = 0;
        mOSTimeOffset = 0;

        mOSTimeOffsetRealtime = 0;
        mOSTimeOffsetRealtimePrevious = 0;

        // Marks the correction as failed, so currentTime uses the device clock once
        // OffsetTimer_LIMIT has passed since the last correction.
        mOSTimeOffsetFailed = true;

        mCityInfo = null;
        mCityInfoRealtime = 0;
        mCityInfoByOsTimezone = true;

        mSimOperator = null;

        // Forces the zone and city to come from the device until a caller clears the flag with
        // setTzDSTUpdateFailed(false).
        mTzDSTUpdateFailed = true;
        mTimeZoneManually = aTimeZoneManually;
        // Captures the zone that is current at the moment of reset, not the one from class load.
        mOSTimeZone = TimeZone.getDefault();        // OSに設定されていたタイムゾーンが保存される
        mOSTimeZoneRealtime = 0;

        mTimeZoneChangedWhileConnected = false;

        mCityInfoWhileConnected = null;
    }

    /******************************************************************************
     * getter/setter
     ******************************************************************************/
    public synchronized void setLaunchRealtimeNow()     { mLaunchRealtime = SystemClock.elapsedRealtime(); }
    public synchronized long getLaunchRealtime()        { return mLaunchRealtime; }

    /**
     * Strictly greater than. For example, launch 10,000 and now 70,000 give 60,000, so a threshold
     * of 30,000 returns true. If setLaunchRealtimeNow was never called, the whole uptime since
     * boot is measured.
     */
    public synchronized boolean isLaunchRealtimePast(long aRealtimePast) {
        long nowERT = SystemClock.elapsedRealtime();
        return (nowERT - mLaunchRealtime) > aRealtimePast;
    }

    public synchronized long getNtpTime()               { return mNtpTime; }
    public synchronized long getNtpReference()          { return mNtpReference; }
    public synchronized long getNtpOffset()             { return mNtpOffset; }
    public synchronized long getNtpOffsetRealtime()     { return mNtpOffsetRealtime; }

    public synchronized long getGpsOffset()             { return mGpsOffset; }
    public synchronized long getGpsOffsetRealtime()     { return mGpsOffsetRealtime; }

    public synchronized long getOSTime()                { return mOSTime; }
    public synchronized long getOSTimeOffset()          { return mOSTimeOffset; }

    public synchronized long getOSTimeOffsetRealtime()  { return mOSTimeOffsetRealtime; }
    public synchronized long getOSTimeOffsetRealtimePrevious() { return mOSTimeOffsetRealtimePrevious; }

    public synchronized boolean isOSTimeOffsetFailed()  { return mOSTimeOffsetFailed; }
    public synchronized void setOSTimeOffsetFailed(boolean aOSTimeOffsetFailed) { mOSTimeOffsetFailed = aOSTimeOffsetFailed; }


    @Nullable
    public synchronized Location getLastLocation()      { return mLastLocation; }
    public synchronized void setLastLocation(Location aLastLocation) { mLastLocation = aLastLocation; }

    @Nullable
    public synchronized CityInfo getCityInfo()          { return mCityInfo; }
    public synchronized boolean isCityInfoByOsTimezone(){ return mCityInfoByOsTimezone; }

    /**
     * タイムゾーン情報のみの内容比較
     */
    public static boolean isCityInfoEquals(@NonNull CityInfo aCityInfo1, @NonNull CityInfo aCityInfo2) {
        // Only the zone, DST rule and DST difference are compared, so two different cities in the
        // same zone count as equal and setCityInfoBy* reports no change.
        return (aCityInfo1.getTimeZone(null)==aCityInfo2.getTimeZone(null))
                && (aCityInfo1.getDstRule(null)==aCityInfo2.getDstRule(null))
                && (aCityInfo1.getDstDiff(null)==aCityInfo2.getDstDiff(null));
    }

    /**
     * @return trueの場合は、前回コールから結果が変化した場合
     */
    public synchronized boolean setCityInfoByOsTimezone(@NonNull CityInfo aCityInfo) {
        // When no previous city exists, the result is false, so the first assignment is not
        // reported as a change.
        boolean ret = (mCityInfo == null)? false: !isCityInfoEquals(mCityInfo, aCityInfo);
        mCityInfo = aCityInfo;
        // Timestamps the update; getCityInfoRealtime and getTzDSTUpdateRealtime then report it.
        mCityInfoRealtime = SystemClock.elapsedRealtime();
        mCityInfoByOsTimezone = true;
        return ret;
    }
    /**
     * Unlike setCityInfoByOsTimezone, this performs no change check and leaves the update time at
     * zero.
     */
    public synchronized void setCityInfoByOsTimezoneAtInitialize(@NonNull CityInfo aCityInfo) {
        mCityInfo = aCityInfo;
        mCityInfoRealtime = 0;
        mCityInfoByOsTimezone = true;
    }
    public synchronized boolean setCityInfoByTzLib(@NonNull CityInfo aCityInfo) {
        {
            // Same change test as setCityInfoByOsTimezone, but the source flag is set to false,
            // which switches the getGts* methods to the TZLIB and APP_TZ_LIB tags.
            boolean ret = (mCityInfo == null)? false: !isCityInfoEquals(mCityInfo, aCityInfo);

            mCityInfo = aCityInfo;
            mCityInfoRealtime = SystemClock.elapsedRealtime();
            mCityInfoByOsTimezone = false;
            return ret;
        }
    }
    public synchronized long getCityInfoRealtime()      { return mCityInfoRealtime;}

    public synchronized long getGpsTime()               { return mGpsTime; }

    /**
     * The two values must describe one measurement. setOSTimeOffsetByNTP later copies mNtpTime
     * into mOSTime, so calling that method before this one activates the old sample.
     */
    public synchronized void setNtpTimeAndReference(long aNtpTime, long aNtpReference) {
        mNtpTime = aNtpTime;
        mNtpReference = aNtpReference; }

    public synchronized String getSimOperator()         { return mSimOperator; }
    public synchronized void setSimOperator(String aSimOperator) { mSimOperator = aSimOperator; }

    /**
     * Same field as getCityInfoRealtime; the TzDST update time is the last city info update.
     */
    public synchronized long getTzDSTUpdateRealtime() { return getCityInfoRealtime(); }
    /**
     * Zero acts as the "none" marker; clearGpsTimeAndOffset and reset both restore it.
     */
    public synchronized boolean hasGpsTime() { return mGpsTime!=0; }
    public synchronized boolean isTzDSTUpdateFailed() { return mTzDSTUpdateFailed; }
    public synchronized void setTzDSTUpdateFailed(boolean aTzDSTUpdateFailed) { mTzDSTUpdateFailed = aTzDSTUpdateFailed; }

    public synchronized boolean isTimeZoneManually() { return mTimeZoneManually; }
    public synchronized void setTimeZoneManually(boolean aTimeZoneManually) { mTimeZoneManually = aTimeZoneManually; }

    @NonNull
    public synchronized TimeZone getOSTimeZone() {
        return mOSTimeZone;
    }
    public synchronized void setOSTimeZone(@NonNull TimeZone aTimeZone) { mOSTimeZone = aTimeZone; }
    /**
     * Unlike setOSTimeZone, this also stamps mOSTimeZoneRealtime with the current elapsedRealtime.
     */
    public synchronized void setOSTimeZoneWithUpdateTime(@NonNull TimeZone aTimeZone) { mOSTimeZone = aTimeZone; mOSTimeZoneRealtime = SystemClock.elapsedRealtime(); }
    public synchronized long getOSTimeZoneRealtime() { return mOSTimeZoneRealtime; }

    /******************************************************************************
     * 上級者向け時刻計算
     ******************************************************************************/

    @NonNull
    @UseGtsTime
    private synchronized GtsTimeZone getGtsTimeZone() {

        GtsTimeZone gtsTimeZone;
        // Priority: the connection override first; otherwise the device default when the TzDST
        // update failed or no city exists; otherwise mCityInfo's zone ID. An unknown ID resolves
        // to GMT through TimeZone.getTimeZone.
        if (mCityInfoWhileConnected == null) {
            if (mTzDSTUpdateFailed || mCityInfo == null) {
                gtsTimeZone = new GtsTimeZone(GtsTimeZone.TimeZoneProvider.DEVICE, TimeZone.getDefault());
            } else {
                String timeZoneId = mCityInfo.getTimeZoneId();
                TimeZone timeZone = TimeZone.getTimeZone(timeZoneId);
                gtsTimeZone = mCityInfoByOsTimezone ?
                        new GtsTimeZone(GtsTimeZone.TimeZoneProvider.DEVICE, timeZone) :
                        new GtsTimeZone(GtsTimeZone.TimeZoneProvider.TZLIB, timeZone);
            }
        } else {    // mCityInfoWhileConnected != null
            String timeZoneId = mCityInfoWhileConnected.getTimeZoneId();
            TimeZone timeZone = TimeZone.getTimeZone(timeZoneId);
            // The provider tag here comes from mCityInfoByOsTimezone, which describes mCityInfo
            // rather than the override.
            gtsTimeZone = mCityInfoByOsTimezone ?
                    new GtsTimeZone(GtsTimeZone.TimeZoneProvider.DEVICE, timeZone) :
                    new GtsTimeZone(GtsTimeZone.TimeZoneProvider.TZLIB, timeZone);
        }
        return gtsTimeZone;
    }

    @NonNull
    @UseGtsTime
    public synchronized GtsCityInfo getGtsCityInfo(Context aContext) {
        GtsCityInfo gtsCityInfo;
        Log.d(Log.Tag.GTS, "getGtsCityInfo()");
        Log.d(Log.Tag.GTS, "mTzDSTUpdateFailed=" + mTzDSTUpdateFailed);
        Log.d(Log.Tag.GTS, "mCityInfo=" + mCityInfo);
        Log.d(Log.Tag.GTS, "mCityInfoByOsTimezone=" + mCityInfoByOsTimezone);
        // Uses the same selection order as getGtsTimeZone. In the device branch, a city is built
        // from the default zone instead of a bare TimeZone.
        if (mCityInfoWhileConnected == null) {
            if (mTzDSTUpdateFailed || mCityInfo == null) {
                CityInfo htCityInfo = DstWatchStateValuesCreator.getHTCityInfo(aContext, TimeZone.getDefault());
                gtsCityInfo = new GtsCityInfo(GtsCityInfo.CityInfoProvider.DEVICE, htCityInfo);
            } else {
                gtsCityInfo = mCityInfoByOsTimezone ?
                        new GtsCityInfo(GtsCityInfo.CityInfoProvider.APP_OS, mCityInfo) :
                        new GtsCityInfo(GtsCityInfo.CityInfoProvider.APP_TZ_LIB, mCityInfo);
            }
        } else {    // mCityInfoWhileConnected != null
            gtsCityInfo = mCityInfoByOsTimezone ?
                    new GtsCityInfo(GtsCityInfo.CityInfoProvider.APP_OS, mCityInfoWhileConnected) :
                    new GtsCityInfo(GtsCityInfo.CityInfoProvider.APP_TZ_LIB, mCityInfoWhileConnected);
        }
        return gtsCityInfo;
    }

    /**
     * 現在時刻を返す（NTPまたはGPSの取得時刻に対して、realtimeにて同期させた時刻）
     * @param aElapsedRealtime elapsedRealtime()を渡す（重複呼び出し回避のため引数指定にしておく）
     * @return 現在時刻を返す
     */
    @NonNull
    @UseGtsTime
    private synchronized GtsTime currentTime(long aElapsedRealtime) {
        GtsTime gtsTime;
        // Checks run in order: a correction that failed and is older than OffsetTimer_LIMIT, then
        // an active NTP sample, then an active GPS sample, then the device clock. With
        // mOSTimeOffsetFailed true but still inside the limit, a sample that matches mOSTime is
        // still used.
        if (mOSTimeOffsetFailed &&
                (aElapsedRealtime-mOSTimeOffsetRealtime) > TimeCorrectInfoUpdater.OffsetTimer_LIMIT) {
            gtsTime = new GtsTime(GtsTime.TimeProvider.DEVICE, System.currentTimeMillis(), 0);
        } else if (mNtpTime != 0 && mOSTime==mNtpTime) {
            // Adds the elapsed realtime since the NTP reference to the NTP time. elapsedRealtime
            // keeps counting through sleep and is not changed when the wall clock is set.
            gtsTime = new GtsTime(GtsTime.TimeProvider.NTP, (mNtpTime + aElapsedRealtime - mNtpReference), mNtpOffset);
        } else if (mGpsTime!=0 && mOSTime==mGpsTime){
            // The GPS time is extrapolated from mGpsOffsetRealtime, the elapsedRealtime passed to
            // setGpsTimeAndOffset, not from the time of promotion.
            gtsTime = new GtsTime(GtsTime.TimeProvider.GPS, (mGpsTime + aElapsedRealtime - mGpsOffsetRealtime), mGpsOffset);
        } else {
            // Reached when mOSTime matches neither stored sample, for example after reset or after
            // a new sample was stored but not yet made active.
            gtsTime = new GtsTime(GtsTime.TimeProvider.DEVICE, System.currentTimeMillis(), 0);
        }
        return gtsTime;
    }

    public synchronized GtsTime currentTime() {
        // Reads elapsedRealtime once so that every comparison inside currentTime uses the same
        // instant.
        return currentTime(SystemClock.elapsedRealtime());
    }

    @UseGtsTime
    public synchronized long currentTimeMillis() {
        return currentTimeMillis(SystemClock.elapsedRealtime());
    }

    @UseGtsTime
    private synchronized long currentTimeMillis(long aElapsedRealtime) {
        // Only the instant is kept; the provider and offset are dropped.
        return currentTime(aElapsedRealtime).getTime();

    }

    @UseGtsTime
    public synchronized Date currentDate() { return new Date(currentTimeMillis()); }

    @UseGtsTime
    public synchronized Calendar currentCalendar() {
        // Uses the default zone, not the zone from getGtsTimeZone or getDefaultTimeZone, so only
        // the instant is corrected.
        Calendar ret = Calendar.getInstance();
        ret.setTimeInMillis(currentTimeMillis());
        return ret;
    }

    @UseGtsTime
    public synchronized Calendar currentCalendarUTC() {
        Calendar ret = Calendar.getInstance(getCommonTimeZoneUTC());
        ret.setTimeInMillis(currentTimeMillis());
        return ret;
    }

    @UseGtsTime
    public synchronized TimeZone getDefaultTimeZone() {
        TimeZone result;
        // mCityInfoのタイムゾーンを優先し、取得できない場合は端末に設定されたタイムゾーンとする
        if (mCityInfo != null) {
            String timeZoneId = mCityInfo.getTimeZoneId();
            if (timeZoneId != null) {
                result = TimeZone.getTimeZone(timeZoneId);
            } else {
                result = TimeZone.getDefault();
            }
        } else {
            result = TimeZone.getDefault();
        }
        return result;
    }

    public synchronized void setOSTimeOffsetByNTP(long aOffset, long aElapsedRealtime) {
        // Stores the NTP offset together with its time, then makes the NTP sample the active
        // correction.
        mNtpOffset = aOffset;
        mNtpOffsetRealtime = aElapsedRealtime;

        //最新のオフセット値として記録
        mOSTime = mNtpTime;
        mOSTimeOffset = aOffset;

        // Must run before the next line, otherwise the previous correction time would be lost.
        mOSTimeOffsetRealtimePrevious = mOSTimeOffsetRealtime;
        mOSTimeOffsetRealtime = aElapsedRealtime;

        // Clearing the flag lets currentTime use the sample even after OffsetTimer_LIMIT has
        // passed.
        mOSTimeOffsetFailed = false;
    }

    /**
     * Activates whatever setGpsTimeAndOffset stored last. aElapsedRealtime updates only the
     * correction bookkeeping; the GPS extrapolation anchor stays mGpsOffsetRealtime.
     */
    public synchronized void setOSTimeOffsetByGps(long aElapsedRealtime) {
        //最新のオフセット値として記録
        mOSTime = mGpsTime;
        mOSTimeOffset = mGpsOffset;

        mOSTimeOffsetRealtimePrevious = mOSTimeOffsetRealtime;

        mOSTimeOffsetRealtime = aElapsedRealtime;
        mOSTimeOffsetFailed = false;
    }
    /**
     * A new GPS sample is not active until setOSTimeOffsetByGps runs. If GPS was active before,
     * mOSTime no longer matches, so currentTime moves to another branch.
     */
    public synchronized void setGpsTimeAndOffset(long aTime, long aOffset, long aElapsedRealtime) {
        mGpsTime = aTime;
        mGpsOffset = aOffset;
        mGpsOffsetRealtime = aElapsedRealtime;
    }

    public synchronized void clearGpsTimeAndOffset() {
        // Zeroing makes hasGpsTime false and disables the GPS branch in currentTime.
        setGpsTimeAndOffset(0, 0, 0);
    }

    //--------- ログ ---------
    /**
     * ログ追加
     */
    public synchronized void addLog(@NonNull String aLog) {
        mLogList.add(aLog);
        // Drops the oldest entry when the list grows past its limit, so at most 100 entries are
        // kept, oldest first.
        if (mLogList.size() > BASIC_LOGLIST_SIZE) mLogList.remove(0);
    }

    @NonNull
    public synchronized List<String> getLogList() {
        return mLogList;
    }

    /**
     * Prefixes the text with the time source tag, the corrected time in the chosen zone and the
     * zone source tag, giving the form "[N]MM/dd HH:mm:ssZ[L] text". The nested synchronized calls
     * re-enter the monitor this method already holds.
     */
    public synchronized void addFlowLog(@NonNull String aLog) {
        GtsTime gtsTime = currentTime();
        GtsTimeZone gtsTimeZone = getGtsTimeZone();

        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd HH:mm:ssZ", Locale.ENGLISH);
        sdf.setTimeZone(gtsTimeZone.getTimeZone());
        StringBuilder sbBuilder = new StringBuilder(256);
        // Covers every TimeProvider constant, so one tag is always written.
        switch (gtsTime.getTimeProvider()) {
            case NTP:
                sbBuilder.append("[N]");
                break;

            case GPS:
                sbBuilder.append("[G]");
                break;

            case DEVICE:
                sbBuilder.append("[D]");
                break;
        }

        sbBuilder.append(sdf.format(gtsTime.getTime()));
        // TimeZoneProvider has only DEVICE and TZLIB, so one tag is always written here too.
        switch (gtsTimeZone.getTimeZoneProvider()) {
            case DEVICE:
                sbBuilder.append("[D]");
                break;

            case TZLIB:
                sbBuilder.append("[L]");
                break;
        }

        sbBuilder.append(" ").append(aLog);
        aLog = sbBuilder.toString();

        mFlowLogList.add(aLog);
        // Keeps at most 100 entries and also echoes each entry to the debug log under the GTS tag.
        if (mFlowLogList.size() > FLOW_LOGLIST_SIZE) mFlowLogList.remove(0);

        Log.d(Log.Tag.GTS, aLog);
    }

    @NonNull
    public synchronized List<String> getFlowLogList() {
        return mFlowLogList;
    }

    public synchronized void addUploadLogList(@NonNull String aLog) {
        mUploadLogList.add(aLog);
        // Same oldest-first trimming as the other lists, limited to 50 entries.
        if (mUploadLogList.size() > UPLOAD_LOGLIST_SIZE) mUploadLogList.remove(0);
    }

    @NonNull
    public synchronized List<String> getUploadLogList() {
        return mUploadLogList;
    }

    @NonNull
    public synchronized String getDumpText(Context aContext) {
        StringBuilder sb = new StringBuilder(256);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSSZ", Locale.ENGLISH);
        sdf.setTimeZone(TimeCorrectInfo.getDeviceTimeZone());
        SimpleDateFormat sdfUTC = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSSZ", Locale.ENGLISH);
        sdfUTC.setTimeZone(TimeCorrectInfo.getCommonTimeZoneUTC());

        long currentTimeOnDevice = getDeviceCurrentTimeMillis();
        // Both clocks are read once at the start, so every relative value in the report shares the
        // same "now".
        long nowERT = SystemClock.elapsedRealtime();    //OffsetのERTと比較
        long nowERTN = SystemClock.elapsedRealtimeNanos();    //OffsetのERTと比較

        GtsTime gtsTime = currentTime(nowERT);
        GtsCityInfo gtsCityInfo = getGtsCityInfo(aContext);
        SimpleDateFormat sdfAppTz = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSSZ", Locale.ENGLISH);
        // Formats the "App" line in the zone of the selected city.
        sdfAppTz.setTimeZone(TimeCorrectInfo.getCommonTimeZone(gtsCityInfo.getCityInfo().getTimeZoneId()));
        sb.append("Time of Global Time Sync:\n");
        sb.append("Time Provider=").append(gtsTime.getTimeProvider()).append("\n");
        sb.append("TzDST Provider=").append(gtsCityInfo.getCityInfoProvider()).append("\n");
        sb.append("UTC=").append(sdfUTC.format(TimeCorrectInfo.getCommonDate(gtsTime.getTime()))).append("\n");
        sb.append("Dev=").append(sdf.format(TimeCorrectInfo.getCommonDate(gtsTime.getTime()))).append("\n");
        sb.append("App=").append(sdfAppTz.format(TimeCorrectInfo.getCommonDate(gtsTime.getTime()))).append("\n");
        sb.append("\n");

        sb.append("Time of Device:\n");
        sb.append("UTC=").append(sdfUTC.format(TimeCorrectInfo.getCommonDate(currentTimeOnDevice))).append("\n");
        sb.append("Dev=").append(sdf.format(TimeCorrectInfo.getCommonDate(currentTimeOnDevice))).append("\n");
        sb.append("\n");

        long launchRealtime = getLaunchRealtime();
        long ntpTime = getNtpTime();
        long ntpReference = getNtpReference();
        long ntpOffset = getNtpOffset();
        long ntpOffsetRealtime = getNtpOffsetRealtime();

        long gpsTime = getGpsTime();
        long gpsOffset = getGpsOffset();
        long gpsOffsetRealtime = getGpsOffsetRealtime();
        Location location = getLastLocation();

        long osTime = getOSTime();
        long osTimeOffset = getOSTimeOffset();
        long osTimeOffsetRealtime = getOSTimeOffsetRealtime();
        long osTimeOffsetRealtimePrevious = getOSTimeOffsetRealtimePrevious();
        boolean osTimeOffsetFailed = isOSTimeOffsetFailed();

        CityInfo cityInfo = getCityInfo();
        long cityInfoRealtime = getCityInfoRealtime();
        boolean cityInfoByOsTimezone = isCityInfoByOsTimezone();
        String simOperator = getSimOperator();

        List<String> flowLogList = getFlowLogList();
        getUploadLogList();

        sb.append("TimeCorrectInfo:\n");

        sb.append("LaunchRealtime=").append(convertMillisString(launchRealtime - nowERT)).append(" (").append(launchRealtime).append(")\n");
        sb.append("\n");
        sb.append("NtpTime=").append(sdfUTC.format(TimeCorrectInfo.getCommonDate(ntpTime))).append(" (").append(ntpTime).append(")\n");
        sb.append("NtpReference=").append(convertMillisString(ntpReference - nowERT)).append(" (").append(ntpReference).append(")\n");
        sb.append("NtpOffset=").append(convertMillisString(ntpOffset)).append(" (").append(ntpOffset).append(")\n");
        sb.append("NtpOffsetRealtime=").append(convertMillisString(ntpOffsetRealtime - nowERT)).append(" (").append(ntpOffsetRealtime).append(")\n");
        sb.append("\n");
        // Applies the stored offset to the device clock at this moment, whichever source is
        // active, so this line can differ from the GTS time above.
        sb.append("Corrected Time by NtpOffset=\n").append(sdfUTC.format(TimeCorrectInfo.getCommonDate(currentTimeOnDevice + ntpOffset))).append(" (").append(currentTimeOnDevice + ntpOffset).append(")\n");
        sb.append("---\n");

        sb.append("GpsTime=").append(sdfUTC.format(TimeCorrectInfo.getCommonDate(gpsTime))).append(" (").append(gpsTime).append(")\n");
        sb.append("GpsOffset=").append(convertMillisString(gpsOffset)).append(" (").append(gpsOffset).append(")\n");
        sb.append("GpsOffsetRealtime=").append(convertMillisString(gpsOffsetRealtime - nowERT)).append(" (").append(gpsOffsetRealtime).append(")\n");
        sb.append("\n");
        sb.append("Corrected Time by GpsOffset=\n").append(sdfUTC.format(TimeCorrectInfo.getCommonDate(currentTimeOnDevice + gpsOffset))).append(" (").append(currentTimeOnDevice + gpsOffset).append(")\n");
        sb.append("---\n");
        if (location == null) {
            sb.append("LastLocation=").append("(NA)\n");
        } else {
            sb.append("LastLocation=").append("\n");
            sb.append("    Provider=").append(location.getProvider());
            if (location.isFromMockProvider()) sb.append("(Mock)");
            sb.append("\n");
            sb.append("    Latitude=").append(location.getLatitude()).append("\n");
            sb.append("    Longitude=").append(location.getLongitude()).append("\n");
            sb.append("    Accuracy=");
            if (location.hasAccuracy()) {
                sb.append(location.getAccuracy()).append("\n");
            } else {
                sb.append("(NA)").append("\n");
            }
            sb.append("    Time=").append(sdfUTC.format(TimeCorrectInfo.getCommonDate(location.getTime()))).append("\n");

            long ert = location.getElapsedRealtimeNanos();
            // A Location stores its timestamp in nanoseconds, so it is compared with the
            // nanosecond realtime and converted to milliseconds only for display.
            sb.append("    ERT=").append(convertMillisString(TimeUnit.NANOSECONDS.toMillis(ert - nowERTN))).append(" (").append(ert).append("ns)\n");
        }
        sb.append("---\n");
        sb.append("OSTime=").append(sdfUTC.format(TimeCorrectInfo.getCommonDate(osTime))).append(" (").append(osTime).append(")\n");
        sb.append("OSTimeOffset=").append(convertMillisString(osTimeOffset)).append(" (").append(osTimeOffset).append(")\n");
        sb.append("OSTimeOffsetRealtime=").append(convertMillisString(osTimeOffsetRealtime - nowERT)).append(" (").append(osTimeOffsetRealtime).append(")\n");
        sb.append("OSTimeOffsetRealtimePrevious=").append(convertMillisString(osTimeOffsetRealtimePrevious - nowERT)).append(" (").append(osTimeOffsetRealtimePrevious).append(")\n");
        sb.append("OSTimeOffsetFailed=").append(osTimeOffsetFailed).append("\n");
        sb.append("---\n");
        // Reads the fields directly; the lock is already held.
        sb.append("TimeZoneManually=").append(mTimeZoneManually).append("\n");
        if (mOSTimeZone == null) {
            sb.append("OSTimeZone=null\n");
        } else {
            sb.append("OSTimeZone=").append(mOSTimeZone.getID()).append("\n");
        }
        sb.append("TzDSTUpdateFailed=").append(mTzDSTUpdateFailed).append("\n");
        sb.append("---\n");
        if (cityInfo == null) {
            sb.append("CityInfo=null\n");
        } else {
            sb.append("CityInfo=").append("\n");
            if (cityInfoByOsTimezone) {
                sb.append("    By OS Timezone\n");
            } else {
                sb.append("    By TzLib\n");
            }
            // City number printed as four hexadecimal digits with a 0x prefix.
            sb.append("    CityNo=").append(String.format("0x%04x", cityInfo.getCityNo())).append("\n");
            sb.append("    DisplayCity=").append(cityInfo.getDisplayCityForApp()).append("\n");
            sb.append("    CityType=").append(cityInfo.getCityType()).append("\n");
            sb.append("    TimeZoneId=").append(cityInfo.getTimeZoneId()).append("\n");
            sb.append("    TimeZone=").append(cityInfo.getTimeZone(null)).append("min\n");
            sb.append("    DstRule=").append(cityInfo.getDstRule(null)).append("\n");
            sb.append("    DstDiff=").append(cityInfo.getDstDiff(null)).append("min\n");
        }
        sb.append("CityInfoRealtime=").append(convertMillisString(cityInfoRealtime - nowERT)).append(" (").append(cityInfoRealtime).append(")\n");
        sb.append("SimOperator=").append(simOperator).append("\n");

        sb.append("TimeZoneChangedWhileConnected=").append(mTimeZoneChangedWhileConnected).append("\n");
        if (mCityInfoWhileConnected == null) {
            sb.append("CityInfoWhileConected=").append(mCityInfoWhileConnected).append("\n");
        } else {
            sb.append("CityInfoWhileConected=").append("\n");
            sb.append("    CityNo=").append(String.format("0x%04x", mCityInfoWhileConnected.getCityNo())).append("\n");
            sb.append("    DisplayCity=").append(mCityInfoWhileConnected.getDisplayCityForApp()).append("\n");
            sb.append("    TimeZoneId=").append(mCityInfoWhileConnected.getTimeZoneId()).append("\n");
            sb.append("    TimeZone=").append(mCityInfoWhileConnected.getTimeZone(null)).append("min\n");
        }

        sb.append("\n--- Logs ---\n");
        // Only the flow log is appended; the basic and upload logs are not part of the report.
        for (String log : flowLogList) {
            sb.append(log);
            sb.append("\n");
        }

        return sb.toString();
    }

    @NonNull
    private String convertMillisString(long aMillis) {
        long absMillis = Math.abs(aMillis);
        StringBuilder sbBuilder = new StringBuilder(32);

        if (aMillis < 0) {
            sbBuilder.append("-");
        } else {
            sbBuilder.append("+");
        }

        if (absMillis < TimeUnit.SECONDS.toMillis(1)) {
            sbBuilder.append(String.valueOf(absMillis));
        } else {
            long days = TimeUnit.MILLISECONDS.toDays(absMillis);
            long hours = TimeUnit.MILLISECONDS.toHours(absMillis) % 24;
            long minutes = TimeUnit.MILLISECONDS.toMinutes(absMillis) % 60;
            long seconds = TimeUnit.MILLISECONDS.toSeconds(absMillis) % 60;
            long millis = absMillis % 1000;

            // Without whole days the hours field is not zero-padded, for example "-0:01:00.000".
            if (days > 0) {
                sbBuilder.append(String.format("%d days and %02d:%02d:%02d.%03d", days, hours, minutes, seconds, millis));
            } else {
                sbBuilder.append(String.format("%d:%02d:%02d.%03d", hours, minutes, seconds, millis));
            }
        }

        return sbBuilder.toString();
    }

    /**
     * Immutable pair: the selected city and the source it came from.
     */
    public static class GtsCityInfo {
        @NonNull private final CityInfoProvider mCityInfoProvider;
        @NonNull private final CityInfo mCityInfo;

        public GtsCityInfo(@NonNull CityInfoProvider aCityInfoProvider, @NonNull CityInfo aCityInfo) {
            mCityInfoProvider = aCityInfoProvider;
            mCityInfo = aCityInfo;
        }

        @NonNull
        public CityInfoProvider getCityInfoProvider() {
            return mCityInfoProvider;
        }

        @NonNull
        public CityInfo getCityInfo() {
            return mCityInfo;
        }

        /**
         * Each constant carries a fixed int value; getValue and the static lookup convert in both
         * directions.
         */
        public enum CityInfoProvider {
            DEVICE(0),
            APP_OS(1),
            APP_TZ_LIB(2),
            ;

            private final int mValue;

            private CityInfoProvider(int aValue) {
                mValue = aValue;
            }

            @Nullable
            public static CityInfoProvider getCityInfoProvider(int aValue) {
                // Linear search over the constants; any unknown value returns null.
                for (CityInfoProvider tzDst : values()) {
                    if (tzDst.mValue == aValue) {
                        return tzDst;
                    }
                }

                return null;
            }

            public int getValue() {
                return mValue;
            }
        }
    }

    /**
     * Immutable pair: the selected TimeZone and whether it came from the device or from the
     * library.
     */
    public static class GtsTimeZone {
        @NonNull private final TimeZoneProvider mTimeZoneProvider;
        @NonNull private final TimeZone mTimeZone;

        public GtsTimeZone(@NonNull TimeZoneProvider aTimeZoneProvider, @NonNull TimeZone aTimeZone) {
            mTimeZoneProvider = aTimeZoneProvider;
            mTimeZone = aTimeZone;
        }

        @NonNull
        public TimeZoneProvider getTimeZoneProvider() {
            return mTimeZoneProvider;
        }

        @NonNull
        public TimeZone getTimeZone() {
            return mTimeZone;
        }

        public enum TimeZoneProvider {
            DEVICE(0),
            TZLIB(1),
            ;

            private final int mValue;

            private TimeZoneProvider(int aValue) {
                mValue = aValue;
            }

            @Nullable
            public static TimeZoneProvider getTimeZoneProvider(int aValue) {
                // Returns null for any value other than 0 or 1.
                for (TimeZoneProvider tzDst : values()) {
                    if (tzDst.mValue == aValue) {
                        return tzDst;
                    }
                }

                return null;
            }

            public int getValue() {
                return mValue;
            }
        }
    }

    /**
     * A corrected instant in epoch milliseconds, together with its source and offset. currentTime
     * sets the offset to zero for DEVICE.
     */
    public static class GtsTime {
        @NonNull
        private final TimeProvider mTimeProvider;
        private final long mTime;
        private final long mOffset;

        public GtsTime(@NonNull TimeProvider aTimeProvider, long aTime, long aOffset) {
            mTimeProvider = aTimeProvider;
            mTime = aTime;
            mOffset = aOffset;
        }

        @NonNull
        public TimeProvider getTimeProvider() {
            return mTimeProvider;
        }

        public long getTime() {
            return mTime;
        }

        public long getOffset() {
            return mOffset;
        }

        public enum TimeProvider {
            NTP(0),
            GPS(1),
            DEVICE(2),
            ;

            private final int mValue;

            private TimeProvider(int aValue) {
                mValue = aValue;
            }

            @Nullable
            public static TimeProvider getTimeProvider(int aValue) {
                // Maps 0, 1 and 2 to NTP, GPS and DEVICE; any other value returns null.
                for (TimeProvider tzDst : values()) {
                    if (tzDst.mValue == aValue) {
                        return tzDst;
                    }
                }

                return null;
            }

            public int getValue() {
                return mValue;
            }
        }
    }
}
