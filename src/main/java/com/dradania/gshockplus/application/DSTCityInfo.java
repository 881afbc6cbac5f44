/*
 * Pairs a CityInfo with a daylight-saving choice that is either automatic or a fixed on/off, and
 * answers whether summer time applies for a device type. The state travels between components as
 * three Intent extras whose keys share a caller-chosen prefix. saveDataTo writes them and
 * createFrom reads them back, so both sides must use the same prefix.
 */
package com.dradania.gshockplus.application;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.dradania.gshockplus.ble.client.DstWatchStateValuesCreator;
import com.dradania.gshockplus.util.GshockplusUtil;

public class DSTCityInfo {
	public static enum DSTSetting {
		AUTO,
		DST_ON,
		DST_OFF,
	}

	private static final String EXTRA_CITY_INFO = "extra_city_info";
	private static final String EXTRA_AUTO = "extra_auto";
	private static final String EXTRA_DST_ON = "extra_dst_on";

	private final Context mContext;
	private final CityInfo mCityInfo;
	private boolean mAuto = false;
	/**
	 * mDstOn only matters while mAuto is false; choosing AUTO keeps its last value, so that value
	 * is still there after a later switch back to a manual setting.
	 */
	private boolean mDstOn = false;

	public DSTCityInfo(Context aContext, CityInfo aCityInfo, boolean aAuto,
	        boolean aDstOn) {
		mContext = aContext;
		mCityInfo = aCityInfo;
		mAuto = aAuto;
		mDstOn = aDstOn;
	}

	public DSTCityInfo(DSTCityInfo aCityInfo) {
		mContext = aCityInfo.mContext;
		mCityInfo = aCityInfo.mCityInfo;
		mAuto = aCityInfo.mAuto;
		mDstOn = aCityInfo.mDstOn;
	}

	public DSTCityInfo(Context aContext, CityInfo aCityInfo) {
		this(aContext, aCityInfo, true, false);
	}

	/**
	 * Returns null when the city extra is absent; the two flags default to automatic with DST off,
	 * matching the two-argument constructor.
	 */
	public static DSTCityInfo createFrom(Context aContext, Intent aIntent,
	        String aPrefix) {
		CityInfo city = aIntent.getParcelableExtra(aPrefix + EXTRA_CITY_INFO);
		boolean auto = aIntent.getBooleanExtra(aPrefix + EXTRA_AUTO, true);
		boolean dstOn = aIntent.getBooleanExtra(aPrefix + EXTRA_DST_ON, false);

		return (city == null) ? null : new DSTCityInfo(aContext, city, auto, dstOn);
	}

	public void saveDataTo(Intent aIntent, String aPrefix) {
		aIntent.putExtra(aPrefix + EXTRA_CITY_INFO, mCityInfo);
		aIntent.putExtra(aPrefix + EXTRA_AUTO, mAuto);
		aIntent.putExtra(aPrefix + EXTRA_DST_ON, mDstOn);
	}

	public CityInfo getCityInfo() {
		return mCityInfo;
	}

	public void setDSTSetting(DSTSetting aSetting) {
		switch (aSetting) {
		case AUTO: {
			mAuto = true;
			break;
		}
		case DST_ON: {
			mAuto = false;
			mDstOn = true;
			break;
		}
		case DST_OFF: {
			mAuto = false;
			mDstOn = false;
			break;
		}
		default:
			break;
		}
	}

	public DSTSetting getDSTSetting() {
		return (mAuto ? DSTSetting.AUTO
		        : (mDstOn ? DSTSetting.DST_ON : DSTSetting.DST_OFF));
	}

	/**
	 * Decides in order. With mAuto set and either the city number accepted by isEnableDstRule or a
	 * nonzero DST rule for this device, the city's own rule answers. With mAuto set, rule 0 and no
	 * time zone id, the answer is false. With a time zone id, Android's time zone answers. With
	 * mAuto clear, the stored mDstOn is returned.
	 */
	public boolean isSummerTime(GshockplusUtil.DeviceType aDeviceType) {
		return (mAuto && DstWatchStateValuesCreator.isEnableDstRule(
		        mCityInfo.getCityNo()))
		            ? mCityInfo.isSummerTime(mContext, aDeviceType)
		            : (mAuto ? ((mCityInfo.getDstRule(aDeviceType) != 0)
		                    ? mCityInfo.isSummerTime(mContext, aDeviceType)
		                    : (TextUtils.isEmpty(
		                            mCityInfo.getTimeZoneId()) ? false
		                                    : mCityInfo.isSummerTimeOnAndroidTimeZone()))
		                    : mDstOn);
	}

	/**
	 * Same decision order as the variant without a time argument, but every branch is evaluated at
	 * aCurrentTimeMills instead of the present.
	 */
	public boolean isSummerTime(long aCurrentTimeMills,
	        GshockplusUtil.DeviceType aDeviceType) {
		return (mAuto && DstWatchStateValuesCreator.isEnableDstRule(
		        mCityInfo.getCityNo()))
		            ? mCityInfo.isSummerTime(mContext, aCurrentTimeMills, aDeviceType)
		            : (mAuto
		                    ? ((mCityInfo.getDstRule(aDeviceType) != 0)
		                            ? mCityInfo.isSummerTime(mContext, aCurrentTimeMills, aDeviceType)
		                            :
		                            (TextUtils.isEmpty(mCityInfo.getTimeZoneId()) ? false
		                                    : mCityInfo.isSummerTimeOnAndroidTimeZone(aCurrentTimeMills)))
		                    : mDstOn);
	}
}
