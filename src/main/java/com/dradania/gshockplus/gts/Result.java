/*
 * Collects everything one time correction update records, so the run can be logged as a whole once
 * it ends. Most members are plain field pairs with no checks, while mUpdateReason is fixed at
 * construction. onRequestStart stamps the monotonic elapsed clock and onRequestEnd logs the
 * milliseconds since then, so the two calls are expected in that order. Each NtpData holds either
 * a successful answer with its time anchored to an elapsedRealtime reference, or only a failure
 * state. Its offset stays zero until setOffset carries the answer forward to a later moment.
 */
package com.dradania.gshockplus.gts;

import android.content.Context;
import android.location.Location;
import android.os.SystemClock;
import android.support.annotation.NonNull;

import com.dradania.gshockplus.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What one time correction update found: the device state at the start, the TzDST step and the
 * NTP answers. Filled by TimeCorrectInfoUpdater, read by GTSClock for its log.
 */
class Result {

    /**
     * The only field that must be given; every other field starts at a default and may never be
     * set.
     */
    private final GTSClock.UpdateReason mUpdateReason;

    /**
     * The -1 numbers and empty strings below stand for a value that was not read, so the log shows
     * something even when a step is skipped.
     */
    private String mSimOperator = "";
    private int mNetworkType = -1;
    private int mConnectionType = -1;
    private int mWiFiLinkSpeed = -1;
    private boolean mAutoTime;
    private boolean mAutoTimeZone;
    private String mTimeZoneID = "";

    /**
     * Stays null when no location is recorded, like mProvider below, unlike the string fields
     * above that default to empty.
     */
    private Location mLastKnownLocation;
    private String mDiffCacheLOC = "";
    private boolean mUseTzLib;
    /**
     * These two flags can only be raised by their setters, never cleared, so once set they hold
     * for the rest of this update.
     */
    private boolean mTimezoneChanged;
    private boolean mUnknownTimeZone;
    private boolean mTzDSTUpdateFailed;
    private boolean mOffsetUpdateFailed;
    private boolean mGetGpsTime;

    // NaN until a location is used; the log then leaves the fields empty.
    private double mLatitude = Double.NaN;
    private double mLongitude = Double.NaN;
    private String mProvider;
    private long mLocationRealtime;

    // Written by the NTP collector thread, read on the callback handler afterwards.
    private final List<NtpData> mDataList = Collections.synchronizedList(new ArrayList<NtpData>());

    /**
     * Stays zero until onRequestStart runs; ending first would log the whole time since boot as
     * elapsed.
     */
    private long mRequestStartRealtime;

    Result(@NonNull GTSClock.UpdateReason aUpdateReason) {
        mUpdateReason = aUpdateReason;
    }

    void onRequestStart(Context aContext) {
        mRequestStartRealtime = SystemClock.elapsedRealtime();
    }

    /**
     * Uses elapsedRealtime rather than the wall clock, so a time change made during the update
     * does not distort the logged duration.
     */
    void onRequestEnd() {
        Log.d(Log.Tag.GTS, "Result#onRequestEnd() reason=" + mUpdateReason + " elapsed="
                + (SystemClock.elapsedRealtime() - mRequestStartRealtime) + "ms");
    }

    @NonNull
    GTSClock.UpdateReason getUpdateReason() { return mUpdateReason; }

    String getSimOperator() { return mSimOperator; }
    void setSimOperator(String aSimOperator) { mSimOperator = aSimOperator; }

    int getNetworkType() { return mNetworkType; }
    void setNetworkType(int aNetworkType) { mNetworkType = aNetworkType; }

    int getConnectionType() { return mConnectionType; }
    void setConnectionType(int aConnectionType) { mConnectionType = aConnectionType; }

    int getWiFiLinkSpeed() { return mWiFiLinkSpeed; }
    void setWiFiLinkSpeed(int aWiFiLinkSpeed) { mWiFiLinkSpeed = aWiFiLinkSpeed; }

    boolean isAutoTime() { return mAutoTime; }
    void setAutoTime(boolean aAutoTime) { mAutoTime = aAutoTime; }

    boolean isAutoTimeZone() { return mAutoTimeZone; }
    void setAutoTimeZone(boolean aAutoTimeZone) { mAutoTimeZone = aAutoTimeZone; }

    String getTimeZoneID() { return mTimeZoneID; }
    void setTimeZoneID(String aTimeZoneID) { mTimeZoneID = aTimeZoneID; }

    Location getLastKnownLocation() { return mLastKnownLocation; }
    void setLastKnownLocation(Location aLocation) { mLastKnownLocation = aLocation; }

    String getDiffCacheLOC() { return mDiffCacheLOC; }
    void setDiffCacheLOC(String aDiffCacheLOC) { mDiffCacheLOC = aDiffCacheLOC; }

    boolean isUseTzLib() { return mUseTzLib; }
    void setUseTzLib(boolean aUseTzLib) { mUseTzLib = aUseTzLib; }

    boolean isTimezoneChanged() { return mTimezoneChanged; }
    /**
     * One-way: there is no way to set this back to false.
     */
    void setTimezoneChanged() { mTimezoneChanged = true; }

    boolean isUnknownTimeZone() { return mUnknownTimeZone; }
    void setUnknownTimezone() { mUnknownTimeZone = true; }

    boolean isTzDSTUpdateFailed() { return mTzDSTUpdateFailed; }
    void setTzDSTUpdateFailed(boolean aFailed) { mTzDSTUpdateFailed = aFailed; }

    boolean isOffsetUpdateFailed() { return mOffsetUpdateFailed; }
    void setOffsetUpdateFailed(boolean aFailed) { mOffsetUpdateFailed = aFailed; }

    void setGetGpsTime(boolean aGetGpsTime) { mGetGpsTime = aGetGpsTime; }

    double getLatitude() { return mLatitude; }
    void setLatitude(double aLatitude) { mLatitude = aLatitude; }

    double getLongitude() { return mLongitude; }
    void setLongitude(double aLongitude) { mLongitude = aLongitude; }

    String getProvider() { return mProvider; }
    void setProvider(String aProvider) { mProvider = aProvider; }

    /** elapsedRealtime (ms) of the location fix */
    long getLocationRealtime() { return mLocationRealtime; }
    void setLocationRealtime(long aLocationRealtime) { mLocationRealtime = aLocationRealtime; }

    void addData(@NonNull NtpData aNtpData) { mDataList.add(aNtpData); }

    /** The live list of accepted NTP answers; the updater sorts it in place. */
    @NonNull
    List<NtpData> getDataList() { return mDataList; }

    /**
     * One NTP server's answer, or why there is none.
     */
    static class NtpData {
        /**
         * SUCCESS comes only from the six-argument constructor; each failure state is passed to
         * the two-argument one.
         */
        enum State {
            SUCCESS,
            FAILED_TIMEOUT,
            FAILED_UNKNOWN_HOST,
            FAILED_UNKNOWN,
        }

        private final NtpServer mNtpServer;
        private final State mState;
        private final String mIPAddress;
        private final int mStratum;
        private final long mTime;       // NTP time (ms, UTC) when the answer came
        private final long mReference;  // elapsedRealtime() at that moment
        private final long mRoundtrip;  // ms
        private long mOffset;           // NTP time - device time (ms)

        NtpData(NtpServer aNtpServer, String aIPAddress, int aStratum, long aTime, long aReference,
                long aRoundtrip) {
            // A successful answer, with every value taken from a finished SNTP exchange.
            this(aNtpServer, State.SUCCESS, aIPAddress, aStratum, aTime, aReference, aRoundtrip);
        }

        NtpData(NtpServer aNtpServer, State aState) {
            // A failed answer: the IP address is null and stratum, time, reference and round trip
            // are all zero, so read getState before trusting any of them.
            this(aNtpServer, aState, null, 0, 0, 0, 0);
        }

        private NtpData(NtpServer aNtpServer, State aState, String aIPAddress, int aStratum,
                long aTime, long aReference, long aRoundtrip) {
            mNtpServer = aNtpServer;
            mState = aState;
            mIPAddress = aIPAddress;
            mStratum = aStratum;
            mTime = aTime;
            mReference = aReference;
            mRoundtrip = aRoundtrip;
        }

        NtpServer getNtpServer() { return mNtpServer; }
        State getState() { return mState; }
        int getStratum() { return mStratum; }
        long getTime() { return mTime; }
        long getReference() { return mReference; }
        long getRoundtrip() { return mRoundtrip; }
        long getOffset() { return mOffset; }

        /**
         * Carries the NTP time forward to aElapsedRealtime and stores its difference from the
         * device time aCurrentTimeMillis taken at the same moment.
         */
        void setOffset(long aElapsedRealtime, long aCurrentTimeMillis) {
            // Example: mTime 1,000,000 received at mReference 5,000; at aElapsedRealtime 5,300 the
            // NTP time is 1,000,300, and with aCurrentTimeMillis 1,000,250 the offset is +50,
            // meaning the device is 50 ms behind. Both arguments must be read at the same moment,
            // or the gap between them ends up in the offset.
            mOffset = (mTime + (aElapsedRealtime - mReference)) - aCurrentTimeMillis;
        }
    }
}
