/*
 * Turns an AccurateTimeCollectLogInfo into a flat Firebase record whose properties are named v01
 * to v37. Most fields are copied unchanged; booleans become 1 or 0 and the OS offset becomes
 * seconds. Properties in stored data that have no matching field are ignored when the record is
 * read back.
 */
package com.dradania.gshockplus.gts;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;

/**
 * Time Correct log Item.
 * Used to post activity log by firebase database.
 */
@IgnoreExtraProperties
public class AccurateTimeCollectLogItem {

    /**
     * Excluded from the stored record, so the id stays on the device and is never written to the
     * database.
     */
    @Exclude
    public long vId;
    /**
     * Raw millisecond time kept only locally; the database gets the string form in v01.
     */
    @Exclude
    public long v01_long;
    public String v01;
    public String v02;
    public String v03;
    public String v04;
    public String v05;
    public String v06;
    public String v07;
    public int v08;
    public String v09;
    public int v10;
    public int v11;
    public int v12;
    public int v13;
    public int v14;
    public String v16;
    public int v17;
    public long v18;
    public String v19;
    public int v20;
    public long v21;
    public int v22;
    public long v23;
    public int v24;
    public long v25;
    public int v26;
    public long v27;
    public int v28;
    public long v29;
    public int v30;
    public int v31;
    public double v32;
    public String v33;
    public int v34;
    public int v35;
    public int v36;
    public int v37;
    public String v15;


    /**
     * An empty constructor lets Firebase build the object when it reads a record back.
     */
    public AccurateTimeCollectLogItem() {
    }

    /**
     * Create time correct log info with information to be acquired.
     */
    public AccurateTimeCollectLogItem(AccurateTimeCollectLogInfo aInfo) {
        this.vId = aInfo.mId;
        this.v01_long = aInfo.mGtsCurrentTimeMillis;
        this.v01 = aInfo.mGtsCurrentTime;
        this.v02 = aInfo.mDeviceBrand;
        this.v03 = aInfo.mDeviceManufacturer;
        this.v04 = aInfo.mDeviceModel;
        this.v05 = aInfo.mOSVersion;
        this.v06 = aInfo.mAppName;
        this.v07 = aInfo.mAppVersion;
        this.v08 = aInfo.mGtsUpdateReason;
        this.v09 = aInfo.mSimOperator;
        this.v10 = aInfo.mNetworkType;
        this.v11 = aInfo.mConnectionType;
        this.v12 = aInfo.mWiFiLinkSpeed;
        // The database gets 1 for true and 0 for false, which keeps every flag an int.
        this.v13 = (aInfo.mIsAutoTime ? 1 : 0);
        this.v14 = (aInfo.mIsAutoTimeZone ? 1 : 0);
        // v15 is declared after v37 but is still filled here from the time zone id.
        this.v15 = aInfo.mTimeZoneID;
        this.v16 = aInfo.mOSDiff;
        this.v17 = aInfo.mLocationProvider;
        this.v18 = aInfo.mLocPastMinutes;
        this.v19 = aInfo.mLocDiff;
        this.v20 = aInfo.mGtsUpdateResult;
        this.v21 = aInfo.mOffsetPastMinutes;
        this.v22 = aInfo.mNtpDataListNum;
        this.v23 = aInfo.mNtp1Rtt;
        this.v24 = aInfo.mNtp1Stratum;
        this.v25 = aInfo.mNtp2Rtt;
        this.v26 = aInfo.mNtp2Stratum;
        this.v27 = aInfo.mNtp3Rtt;
        this.v28 = aInfo.mNtp3Stratum;
        this.v29 = aInfo.mNtp4Rtt;
        this.v30 = aInfo.mNtp4Stratum;
        this.v31 = (aInfo.mHasGpsTime ? 1 : 0);
        // The division is done in double, so 1500 ms becomes 1.5 rather than being truncated to 1.
        this.v32 = (double)aInfo.mOSTimeOffset / 1000;
        this.v33 = aInfo.mCacheLocDiff;
        this.v34 = aInfo.mCityNo;
        this.v35 = aInfo.mIsGtsCurrentSummerTime;
        this.v36 = aInfo.mBatteryLevel;
        this.v37 = aInfo.mIsBatteryCharging;
    }
}
