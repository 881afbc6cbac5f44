/*
 * Holds one time-correction record as mutable public fields: device and app details, network and
 * connection state, location age and difference, up to four NTP round-trip and stratum pairs, and
 * battery state. AccurateTimeCollectLogItem copies it field by field into its upload form.
 */
package com.dradania.gshockplus.gts;

public class AccurateTimeCollectLogInfo {
    public long mId;
    public long mGtsCurrentTimeMillis;
    public String mGtsCurrentTime;
    public String mDeviceBrand;
    public String mDeviceManufacturer;
    public String mDeviceModel;
    public String mOSVersion;
    public String mAppName;
    public String mAppVersion;
    public int mGtsUpdateReason;
    public String mSimOperator;
    public int mNetworkType;
    public int mConnectionType;
    public int mWiFiLinkSpeed;
    public boolean mIsAutoTime;
    public boolean mIsAutoTimeZone;
    public String mOSDiff;
    public int mLocationProvider;
    public long mLocPastMinutes;
    public String mLocDiff;
    public int mGtsUpdateResult;
    public long mOffsetPastMinutes;
    public int mNtpDataListNum;
    public long mNtp1Rtt;
    public int mNtp1Stratum;
    public long mNtp2Rtt;
    public int mNtp2Stratum;
    public long mNtp3Rtt;
    public int mNtp3Stratum;
    public long mNtp4Rtt;
    public int mNtp4Stratum;
    public boolean mHasGpsTime;
    /**
     * AccurateTimeCollectLogItem divides this by 1000 to get seconds, so it is held in
     * milliseconds.
     */
    public long mOSTimeOffset;
    public String mCacheLocDiff;
    public int mCityNo;
    /**
     * Kept as an int flag rather than a boolean, and copied to v35 unchanged.
     */
    public int mIsGtsCurrentSummerTime;
    public int mBatteryLevel;
    public int mIsBatteryCharging;
    public String mTimeZoneID;
}
