/*
 * Builds and rewrites the 14-byte DST Watch State value exchanged with the watch, in two layouts.
 * The 5427 variants keep five city slots and use watch numbers 0x29 to 0x2b for non-preset cities.
 * The 5429 variants use watch numbers 0 and 1 and only the first two city slots. Each builder
 * copies the incoming value, edits its watch numbers, auto and DST-on flags and city numbers, then
 * recomputes DST-on for auto slots from the city's DST rule. It returns a DstWatchStateValues
 * whose requestWriteWfs writes the state, reads the DST setting twice, lets the builder's callback
 * turn both reads into per-slot DST setting and city name records, and writes them in turn; the
 * DSTCityInfo getters decode the cached state the other way.
 */
package com.dradania.gshockplus.ble.client;

import static android.bluetooth.BluetoothGatt.GATT_SUCCESS;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.support.annotation.NonNull;

import com.dradania.gshockplus.application.CityInfo;
import com.dradania.gshockplus.application.DSTCityInfo;
import com.dradania.gshockplus.application.DstRules;
import com.dradania.gshockplus.application.GshockplusApplicationBase;
import com.dradania.gshockplus.application.WatchInfo;
import com.dradania.gshockplus.application.WatchInfo.TzProvider;
import com.dradania.gshockplus.ble.client.RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase;
import com.dradania.gshockplus.ble.common.BleConstants;
import com.dradania.gshockplus.gts.TimeCorrectInfo;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;
import com.dradania.gshockplus.util.Log.Tag;

import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

public class DstWatchStateValuesCreator {

    /**
     * All members are static, and the private constructor keeps the class from being instantiated.
     */
    private DstWatchStateValuesCreator() {}

    /**
     * Casts the application context to GshockplusApplicationBase, so a different Application class
     * would fail here with ClassCastException.
     */
    private static DstRules getDstRules(Context aContext) {
        GshockplusApplicationBase app = (GshockplusApplicationBase)aContext.getApplicationContext();
        return app.getDstRules();
    }

    /**
     * Same cast as getDstRules; the returned list is what every city lookup in this class
     * searches.
     */
    private static List<CityInfo> getCityInfoList(Context aContext) {
        GshockplusApplicationBase app = (GshockplusApplicationBase)aContext.getApplicationContext();
        return app.getCityInfoList();
    }

    /**
     * Returns the home city as chosen by TimeCorrectInfo. The builders that receive a
     * GattClientService call this overload, passing the service where a Context is expected.
     */
    public static CityInfo getHTCityInfo(Context aContext) {
        TimeCorrectInfo.GtsCityInfo gtsCityInfo = TimeCorrectInfo.getInstance().getGtsCityInfo(aContext);
        return gtsCityInfo.getCityInfo();
    }

    /**
     * Takes the first city of type ANDROID whose time zone ID equals the given zone's ID exactly.
     * When none matches, it builds a dummy with city number CITY_NO_UNSUPPORT and the DST rule
     * that DstRules derives from the zone, so the result is never null.
     */
    @NonNull
    public static CityInfo getHTCityInfo(Context aContext, TimeZone aTimeZone) {
        CityInfo ret = null;
        String id = aTimeZone.getID();
        // Find same Time Zone from city list.
        for (CityInfo cityInfo : getCityInfoList(aContext)) {
            if (cityInfo.getCityType() == CityInfo.CityType.ANDROID) {
                if (id.equals(cityInfo.getTimeZoneId())) {
                    ret = cityInfo;
                    break;
                }
            }
        }

        // not found. create dummy
        if (ret == null) {
            int dstRule = getDstRules(aContext).getDstRuleFromTimeZone(aTimeZone);
            ret = CityInfo.createDummyCityInfoFromTimeZone(CITY_NO_UNSUPPORT, aTimeZone, dstRule);
        }
        Log.d(Tag.OTHER, "getHTCityInfo id=" + id + ", city-no=" + ret.getCityNo());
        return ret;
    }

    /**
     * A city number missing from the list yields a dummy built from that number with zero time
     * zone, DST difference and rule, so callers of this overload never get null.
     */
    private static CityInfo getCityInfo(Context aContext, int aCityNo) {
        return getCityInfo(aContext, aCityNo, true);
    }

    /**
     * Linear search that returns the first city with the number. With aReturnMockAtNotFound false,
     * a miss returns null.
     */
    private static CityInfo getCityInfo(Context aContext, int aCityNo, boolean aReturnMockAtNotFound) {
        CityInfo ret = null;
        for (CityInfo cityInfo : getCityInfoList(aContext)) {
            int cityNo = cityInfo.getCityNo();
            if (cityNo == aCityNo) {
                ret = cityInfo;
                break;
            }
        }
        if (aReturnMockAtNotFound) {
            if (ret == null) {
                ret = CityInfo.createDummyCityInfoFrom(aCityNo, 0, 0, 0);
            }
        }
        return ret;
    }

    /**
     * BLE접속시 watch 가 가지는 현재의 timezone 데이터를 저장합니다.
     *
     * @param aService      BLE Gatt client service
     * @param aTimeZone     TimeZone
     * @param aDstDiff      DST diff. (DST사용하지 않는 경우는 0)
     * @param aIsDstOn      DST가 적용되었는지 여부
     */
    private static void setCtsLtiDataOnConnectForWatchInfo(GattClientService aService,
                                                           int aTimeZone, int aDstDiff, boolean aIsDstOn) {
        // Nothing is recorded when there is no connected device. The DST difference is passed only
        // when DST is on, so a difference of 60 with DST off records 0. The provider is DEVICE
        // when city info comes from the OS time zone and TZ_LIB otherwise.
        final BluetoothDevice device = aService.getConnectionDevice();
        if (device != null) {
            WatchInfo watchInfo = aService.getWatchInfo(device);
            watchInfo.setCtsLtiDataOnConnect(aTimeZone,
                    (aIsDstOn ? aDstDiff : 0) ,
                    TimeCorrectInfo.getInstance().isCityInfoByOsTimezone() ? TzProvider.DEVICE : TzProvider.TZ_LIB);
        }
    }

    @SuppressWarnings("WeakerAccess")
    public interface IOnWriteDstWatchStateValuesListener {
        /**
         * Receives the final status of requestWriteWfs: GATT_SUCCESS after the last write, the
         * first failing GATT status, or GATT_REQUEST_NOT_SUPPORTED when no service is available.
         */
        void onWriteDstWatchStateValues(int aStatus);
    }

    /**
     * Converts the 5427 state read on connection into the value to write back. Home is forced to
     * watch number 0x29 with the phone's home city in city slot 2. Cities 4 and 5 are kept after
     * getAndroidCityNoFromIOS conversion, and city slot 1 is cleared. Null or fewer than 14 bytes
     * is logged and returns null.
     */
    public static DstWatchStateValues getDstWatchStateValuesOn5427(GattClientService aService, byte[] aDstWatchStateValue) {
        Log.d(Tag.BLUETOOTH, "getDstWatchStateValuesOn5427  value:" + Arrays.toString(aDstWatchStateValue));
        if ((aDstWatchStateValue != null) && (aDstWatchStateValue.length >= DST_WATCH_STATE_VALUE_LENGTH)) {

            final CityInfo htCityInfo = getHTCityInfo(aService);

            // Read from the original array before any edits, because the copy below overwrites
            // these fields.
            int watchHtWatchNo = getDstWatchStateWatchNo(aDstWatchStateValue, DWS_INDEX_WATCH_NO_HT);
            int cityNo41 = getDstWatchStateCityNo(aDstWatchStateValue, DWS_INDEX_CITY_NO_2);
            int cityNo42 = getDstWatchStateCityNo(aDstWatchStateValue, DWS_INDEX_CITY_NO_4);
            int cityNo43 = getDstWatchStateCityNo(aDstWatchStateValue, DWS_INDEX_CITY_NO_5);

            cityNo41 = CityInfo.getAndroidCityNoFromIOS(cityNo41);
            cityNo42 = CityInfo.getAndroidCityNoFromIOS(cityNo42);
            cityNo43 = CityInfo.getAndroidCityNoFromIOS(cityNo43);

            // Edits a copy, so the caller's array is left as it was; length 14 also drops any
            // trailing bytes.
            byte[] retDstWatchStateValue = Arrays.copyOf(aDstWatchStateValue, DST_WATCH_STATE_VALUE_LENGTH);
            // 優先順位上1番目のDST Watch No. は 0x29(41) に書き換える
            setDstWatchStateWatchNo(retDstWatchStateValue, DWS_INDEX_WATCH_NO_HT, 0x29);
            // Auto is forced only when the watch already used 0x29 for home and held a different
            // city there. A preset home watch number keeps its flags as read.
            if (watchHtWatchNo == 0x29) {
                // さらに2番目の位置のEWT CITY情報とHTのCITY情報が異なる場合は、
                // 1番目のDST ChageはAuto
                if (cityNo41 != htCityInfo.getCityNo()) {
                    setDstWatchStateDstStateAuto(retDstWatchStateValue, DWS_INDEX_DST_STATE_HT, true);
                }
            }

            // 中央の EWT CITYを書き換える
            setDstWatchStateCityNo(retDstWatchStateValue, DWS_INDEX_CITY_NO_1, CITY_NO_NONE);
            // City slot 3 is not touched and keeps whatever the watch sent.
            setDstWatchStateCityNo(retDstWatchStateValue, DWS_INDEX_CITY_NO_2, htCityInfo.getCityNo());

            setDstWatchStateCityNo(retDstWatchStateValue, DWS_INDEX_CITY_NO_4, cityNo42);
            setDstWatchStateCityNo(retDstWatchStateValue, DWS_INDEX_CITY_NO_5, cityNo43);

            // Slot 0x29 always describes the phone's home city, not the city that was read from
            // the watch.
            final CityInfo cityInfo41 = htCityInfo;
            final CityInfo cityInfo42 = getCityInfo(aService, cityNo42);
            final CityInfo cityInfo43 = getCityInfo(aService, cityNo43);


            // 中央のEWT CITYがUnknownでDST State HTがAutoの場合は、SummerTimeを算出して再設定する
            if ((htCityInfo.getCityNo() == CITY_NO_UNSUPPORT) &&
                (isDstWatchStateDstStateAuto(retDstWatchStateValue, DWS_INDEX_DST_STATE_HT))) {
                // This branch covers an unsupported home city, which updateDstStateIfAutoOn5427
                // skips because isEnableDstRule rejects CITY_NO_UNSUPPORT. Summer time comes from
                // the Android time zone or from the city's own check, depending on how
                // TimeCorrectInfo chose the city.
                boolean summerTime;
                TimeCorrectInfo timeCorrectInfo = TimeCorrectInfo.getInstance();
                if (timeCorrectInfo.isCityInfoByOsTimezone()) {
                    summerTime = htCityInfo.isSummerTimeOnAndroidTimeZone(timeCorrectInfo.currentTimeMillis());
                } else {
                    summerTime = htCityInfo.isSummerTime(aService, timeCorrectInfo.currentTimeMillis(), null);
                }
                setDstWatchStateDstStateDstOn(retDstWatchStateValue, DWS_INDEX_DST_STATE_HT, summerTime);
            }

            // The HT watch number is now 0x29, so this reads city slot 2 for home; the WT side
            // uses slot 3, 4 or 5 according to its own watch number.
            updateDstStateIfAutoOn5427(aService, retDstWatchStateValue);

            // Uses the HT DST-on flag as finally settled above, so the offset recorded on
            // WatchInfo matches the flag that gets written.
            setCtsLtiDataOnConnectForWatchInfo(aService,
                    htCityInfo.getTimeZone(null), htCityInfo.getDstDiff(null),
                    isDstWatchStateDstStateDstOn(retDstWatchStateValue, DWS_INDEX_DST_STATE_HT));

            // Runs inside requestWriteWfs after both DST setting reads. Only slot 0x2b may reuse
            // the second read as its base, and only when its city is unsupported or cleared.
            return new DstWatchStateValues(retDstWatchStateValue, new IOnReadDstSettingsListener() {
                @Override
                public void onReadDstSettings(DstWatchStateValues aValues, byte[] aFirstValue, byte[] aSecondValue) {
                    aValues.clear();
                    aValues.addDstSettingValue(createDstSettingValue(0x29, cityInfo41));
                    aValues.addCityNameValue(createCityNameValue(0x29, cityInfo41));
                    aValues.addDstSettingValue(createDstSettingValue(0x2a, cityInfo42));
                    aValues.addCityNameValue(createCityNameValue(0x2a, cityInfo42));
                    aValues.addDstSettingValue(createDstSettingValue(0x2b, cityInfo43, aService, aSecondValue));
                    aValues.addCityNameValue(createCityNameValue(0x2b, cityInfo43));
                    aValues.dump();
                }
            });

        }
        else {
            Log.d(Tag.BLUETOOTH, "  invalid value.");
        }
        // Only invalid input reaches this return, because the valid branch returns from inside.
        return null;
    }

    /**
     * 5429 layout: accepts values of 8 bytes or more and pads the copy to 14 with zeros. Watch
     * numbers are fixed to 0 for home and 1 for world, the home city goes into slot 1, and the
     * converted city 2 is kept. Slots 3 to 5 are set to CITY_NO_NONE, which covers bytes 8 to 13,
     * so padding never reaches the watch as a city number.
     */
    public static DstWatchStateValues getDstWatchStateValuesOn5429(GattClientService aService, byte[] aDstWatchStateValue) {
        Log.d(Tag.BLUETOOTH, "getDstWatchStateValuesOn5429  value:" + Arrays.toString(aDstWatchStateValue));
        if ((aDstWatchStateValue != null) && (aDstWatchStateValue.length >= DST_WATCH_STATE_VALUE_MIN_LENGTH_5429)) {

            final CityInfo htCityInfo = getHTCityInfo(aService);

            // Both city numbers are read from the original array before the copy is edited.
            int cityNo1 = getDstWatchStateCityNo(aDstWatchStateValue, DWS_INDEX_CITY_NO_1);
            int cityNo2 = getDstWatchStateCityNo(aDstWatchStateValue, DWS_INDEX_CITY_NO_2);

            cityNo1 = CityInfo.getAndroidCityNoFromIOS(cityNo1);
            cityNo2 = CityInfo.getAndroidCityNoFromIOS(cityNo2);

            final CityInfo cityInfo41 = htCityInfo;
            final CityInfo cityInfo42 = getCityInfo(aService, cityNo2);

            byte[] retDstWatchStateValue = Arrays.copyOf(aDstWatchStateValue, DST_WATCH_STATE_VALUE_LENGTH);
            // DST Watch No. は HT=0, WT=1 に書き換える
            setDstWatchStateWatchNo(retDstWatchStateValue, DWS_INDEX_WATCH_NO_HT, 0);
            setDstWatchStateWatchNo(retDstWatchStateValue, DWS_INDEX_WATCH_NO_WT, 1);

            // Unlike the 5427 path there is no watch-number check: any difference between the
            // watch's first city and the phone's home city turns HT auto on.
            if (cityNo1 != htCityInfo.getCityNo()) {
                setDstWatchStateDstStateAuto(retDstWatchStateValue, DWS_INDEX_DST_STATE_HT, true);
            }

            setDstWatchStateCityNo(retDstWatchStateValue, DWS_INDEX_CITY_NO_1, htCityInfo.getCityNo());
            setDstWatchStateCityNo(retDstWatchStateValue, DWS_INDEX_CITY_NO_2, cityNo2);
            setDstWatchStateCityNo(retDstWatchStateValue, DWS_INDEX_CITY_NO_3, CITY_NO_NONE);
            setDstWatchStateCityNo(retDstWatchStateValue, DWS_INDEX_CITY_NO_4, CITY_NO_NONE);
            setDstWatchStateCityNo(retDstWatchStateValue, DWS_INDEX_CITY_NO_5, CITY_NO_NONE);

            // HTのEWT CITYがUnknownでDST State HTがAutoの場合は、SummerTimeを算出して再設定する
            if ((htCityInfo.getCityNo() == CITY_NO_UNSUPPORT) &&
                    (isDstWatchStateDstStateAuto(retDstWatchStateValue, DWS_INDEX_DST_STATE_HT))) {
                boolean summerTime;
                TimeCorrectInfo timeCorrectInfo = TimeCorrectInfo.getInstance();
                if (timeCorrectInfo.isCityInfoByOsTimezone()) {
                    summerTime = htCityInfo.isSummerTimeOnAndroidTimeZone(timeCorrectInfo.currentTimeMillis());
                } else {
                    summerTime = htCityInfo.isSummerTime(aService, timeCorrectInfo.currentTimeMillis(), null);
                }
                setDstWatchStateDstStateDstOn(retDstWatchStateValue, DWS_INDEX_DST_STATE_HT, summerTime);
            }

            // City slot 1 now holds the home city, so an unsupported home city is skipped here and
            // keeps the flag computed just above.
            updateDstStateIfAutoOn5429(aService, retDstWatchStateValue);

            setCtsLtiDataOnConnectForWatchInfo(aService,
                    htCityInfo.getTimeZone(null), htCityInfo.getDstDiff(null),
                    isDstWatchStateDstStateDstOn(retDstWatchStateValue, DWS_INDEX_DST_STATE_HT));

            // Adds no city name records, so in requestWriteWfs the two lists differ in size and
            // only DST settings are written. Slot 1 reuses the second read as its base when its
            // city is unsupported or cleared.
            return new DstWatchStateValues(retDstWatchStateValue, new IOnReadDstSettingsListener() {
                @Override
                public void onReadDstSettings(DstWatchStateValues aValues, byte[] aFirstValue, byte[] aSecondValue) {
                    aValues.clear();
                    aValues.addDstSettingValue(createDstSettingValue(0, cityInfo41));
                    aValues.addDstSettingValue(createDstSettingValue(1, cityInfo42, aService, aSecondValue));
                    aValues.dump();
                }
            });
        }
        else {
            Log.d(Tag.BLUETOOTH, "  invalid value.");
        }
        return null;
    }

    /**
     * Applies the user's HT auto and DST-on choice to a 5427 value, leaving city slots and watch
     * numbers as read. With auto on, updateDstStateIfAutoOn5427 may replace aDstOn with the
     * rule-based value for the home city.
     */
    public static DstWatchStateValues getDstWatchStateValuesSetHTDstOn5427(
                    final Context aContext,
                    final byte[] aDstWatchStateValue,
                    final boolean aDstOn,
                    final boolean aAuto) {
        Log.d(Tag.BLUETOOTH, "getDstWatchStateValuesSetHTDstOn5427  value:" + Arrays.toString(aDstWatchStateValue) + ", DstOn=" + aDstOn + ", auto=" + aAuto);
        if ((aDstWatchStateValue != null) && (aDstWatchStateValue.length >= DST_WATCH_STATE_VALUE_LENGTH)) {

            byte[] retDstWatchStateValue = Arrays.copyOf(aDstWatchStateValue, DST_WATCH_STATE_VALUE_LENGTH);
            setDstWatchStateDstStateAuto(retDstWatchStateValue, DWS_INDEX_DST_STATE_HT, aAuto);
            setDstWatchStateDstStateDstOn(retDstWatchStateValue, DWS_INDEX_DST_STATE_HT, aDstOn);

            // The three records always come from city slots 2, 4 and 5, whatever the watch numbers
            // say.
            final CityInfo cityInfo41 = getCityInfo(aContext, getDstWatchStateCityNo(retDstWatchStateValue, DWS_INDEX_CITY_NO_2));
            final CityInfo cityInfo42 = getCityInfo(aContext, getDstWatchStateCityNo(retDstWatchStateValue, DWS_INDEX_CITY_NO_4));
            final CityInfo cityInfo43 = getCityInfo(aContext, getDstWatchStateCityNo(retDstWatchStateValue, DWS_INDEX_CITY_NO_5));

            updateDstStateIfAutoOn5427(aContext, retDstWatchStateValue);

            // Slot 0x29 may build on the first read and slot 0x2b on the second, each only when
            // that city is unsupported or cleared.
            return new DstWatchStateValues(retDstWatchStateValue, new IOnReadDstSettingsListener() {
                @Override
                public void onReadDstSettings(DstWatchStateValues aValues, byte[] aFirstValue, byte[] aSecondValue) {
                    aValues.clear();
                    aValues.addDstSettingValue(createDstSettingValue(0x29, cityInfo41, aContext, aFirstValue));
                    aValues.addCityNameValue(createCityNameValue(0x29, cityInfo41));
                    aValues.addDstSettingValue(createDstSettingValue(0x2a, cityInfo42));
                    aValues.addCityNameValue(createCityNameValue(0x2a, cityInfo42));
                    aValues.addDstSettingValue(createDstSettingValue(0x2b, cityInfo43, aContext, aSecondValue));
                    aValues.addCityNameValue(createCityNameValue(0x2b, cityInfo43));
                    aValues.dump();
                }
            });
        }
        else {
            Log.d(Tag.BLUETOOTH, "  invalid value.");
        }
        return null;
    }

    /**
     * 5429 counterpart: resets watch numbers to 0 and 1, applies the HT flags and clears slots 3
     * to 5. Slots 1 and 2 keep the cities that were read.
     */
    public static DstWatchStateValues getDstWatchStateValuesSetHTDstOn5429(
                    final Context aContext,
                    final byte[] aDstWatchStateValue,
                    final boolean aDstOn,
                    final boolean aAuto) {
        Log.d(Tag.BLUETOOTH, "getDstWatchStateValuesSetHTDstOn5429  value:" + Arrays.toString(aDstWatchStateValue) + ", DstOn=" + aDstOn + ", auto=" + aAuto);
        if ((aDstWatchStateValue != null) && (aDstWatchStateValue.length >= DST_WATCH_STATE_VALUE_MIN_LENGTH_5429)) {

            byte[] retDstWatchStateValue = Arrays.copyOf(aDstWatchStateValue, DST_WATCH_STATE_VALUE_LENGTH);
            setDstWatchStateWatchNo(retDstWatchStateValue, DWS_INDEX_WATCH_NO_HT, 0);
            setDstWatchStateWatchNo(retDstWatchStateValue, DWS_INDEX_WATCH_NO_WT, 1);

            setDstWatchStateDstStateAuto(retDstWatchStateValue, DWS_INDEX_DST_STATE_HT, aAuto);
            setDstWatchStateDstStateDstOn(retDstWatchStateValue, DWS_INDEX_DST_STATE_HT, aDstOn);

            setDstWatchStateCityNo(retDstWatchStateValue, DWS_INDEX_CITY_NO_3, CITY_NO_NONE);
            setDstWatchStateCityNo(retDstWatchStateValue, DWS_INDEX_CITY_NO_4, CITY_NO_NONE);
            setDstWatchStateCityNo(retDstWatchStateValue, DWS_INDEX_CITY_NO_5, CITY_NO_NONE);

            // Read from the edited copy, but cities 1 and 2 were not changed, so these are the
            // input's cities.
            final CityInfo cityInfo41 = getCityInfo(aContext, getDstWatchStateCityNo(retDstWatchStateValue, DWS_INDEX_CITY_NO_1));
            final CityInfo cityInfo42 = getCityInfo(aContext, getDstWatchStateCityNo(retDstWatchStateValue, DWS_INDEX_CITY_NO_2));

            updateDstStateIfAutoOn5429(aContext, retDstWatchStateValue);

            // Each slot may reuse its own read: slot 0 the first, slot 1 the second.
            return new DstWatchStateValues(retDstWatchStateValue, new IOnReadDstSettingsListener() {
                @Override
                public void onReadDstSettings(DstWatchStateValues aValues, byte[] aFirstValue, byte[] aSecondValue) {
                    aValues.clear();
                    aValues.addDstSettingValue(createDstSettingValue(0, cityInfo41, aContext, aFirstValue));
                    aValues.addDstSettingValue(createDstSettingValue(1, cityInfo42, aContext, aSecondValue));
                    aValues.dump();
                }
            });
        }
        else {
            Log.d(Tag.BLUETOOTH, "  invalid value.");
        }
        return null;
    }

    /**
     * Sets the world-time city of a 5427 value. The WT watch number becomes 0x2a, its flags take
     * the given values, the city goes into slot 4 and slot 5 is cleared. The HT watch number, HT
     * flags and slots 1 to 3 are kept. aWTCityInfo must be non-null, since its city number is
     * read.
     */
    public static DstWatchStateValues getDstWatchStateValuesSetWTOn5427(
                    final Context aContext,
                    final byte[] aDstWatchStateValue,
                    final CityInfo aWTCityInfo,
                    final boolean aDstOn,
                    final boolean aAuto) {
        Log.d(Tag.BLUETOOTH, "getDstWatchStateValuesSetWTOn5427  value:" + Arrays.toString(aDstWatchStateValue) + ", cityInfo=" + aWTCityInfo + ", DstOn=" + aDstOn + ", auto=" + aAuto);
        if ((aDstWatchStateValue != null) && (aDstWatchStateValue.length >= DST_WATCH_STATE_VALUE_LENGTH)) {

            byte[] retDstWatchStateValue = Arrays.copyOf(aDstWatchStateValue, DST_WATCH_STATE_VALUE_LENGTH);
            setDstWatchStateWatchNo(retDstWatchStateValue, DWS_INDEX_WATCH_NO_WT, 0x2a);
            setDstWatchStateDstStateAuto(retDstWatchStateValue, DWS_INDEX_DST_STATE_WT, aAuto);
            setDstWatchStateDstStateDstOn(retDstWatchStateValue, DWS_INDEX_DST_STATE_WT, aDstOn);
            setDstWatchStateCityNo(retDstWatchStateValue, DWS_INDEX_CITY_NO_4, aWTCityInfo.getCityNo());
            setDstWatchStateCityNo(retDstWatchStateValue, DWS_INDEX_CITY_NO_5, CITY_NO_NONE);

            final CityInfo cityInfo41 = getCityInfo(aContext, getDstWatchStateCityNo(retDstWatchStateValue, DWS_INDEX_CITY_NO_2));
            final CityInfo cityInfo42 = aWTCityInfo;
            // Slot 0x2b is described by whatever getCityInfo returns for CITY_NO_NONE, a
            // zero-valued dummy when the list holds no such city, in step with the cleared slot 5.
            final CityInfo cityInfo43 = getCityInfo(aContext, CITY_NO_NONE);

            updateDstStateIfAutoOn5427(aContext, retDstWatchStateValue);

            // Only slot 0x29 may reuse a read; 0x2a and 0x2b are built fresh from their city info.
            return new DstWatchStateValues(retDstWatchStateValue, new IOnReadDstSettingsListener() {
                @Override
                public void onReadDstSettings(DstWatchStateValues aValues, byte[] aFirstValue, byte[] aSecondValue) {
                    aValues.clear();
                    aValues.addDstSettingValue(createDstSettingValue(0x29, cityInfo41, aContext, aFirstValue));
                    aValues.addCityNameValue(createCityNameValue(0x29, cityInfo41));
                    aValues.addDstSettingValue(createDstSettingValue(0x2a, cityInfo42));
                    aValues.addCityNameValue(createCityNameValue(0x2a, cityInfo42));
                    aValues.addDstSettingValue(createDstSettingValue(0x2b, cityInfo43));
                    aValues.addCityNameValue(createCityNameValue(0x2b, cityInfo43));
                    aValues.dump();
                }
            });
        }
        else {
            Log.d(Tag.BLUETOOTH, "  invalid value.");
        }
        return null;
    }

    /**
     * 5429 counterpart: watch numbers 0 and 1, WT flags applied, WT city in slot 2 and slots 3 to
     * 5 cleared. The home city in slot 1 is kept.
     */
    public static DstWatchStateValues getDstWatchStateValuesSetWTOn5429(
                    final Context aContext,
                    final byte[] aDstWatchStateValue,
                    final CityInfo aWTCityInfo,
                    final boolean aDstOn,
                    final boolean aAuto) {
        Log.d(Tag.BLUETOOTH, "getDstWatchStateValuesSetWTOn5429  value:" + Arrays.toString(aDstWatchStateValue) + ", cityInfo=" + aWTCityInfo + ", DstOn=" + aDstOn + ", auto=" + aAuto);
        if ((aDstWatchStateValue != null) && (aDstWatchStateValue.length >= DST_WATCH_STATE_VALUE_MIN_LENGTH_5429)) {

            byte[] retDstWatchStateValue = Arrays.copyOf(aDstWatchStateValue, DST_WATCH_STATE_VALUE_LENGTH);
            setDstWatchStateWatchNo(retDstWatchStateValue, DWS_INDEX_WATCH_NO_HT, 0);
            setDstWatchStateWatchNo(retDstWatchStateValue, DWS_INDEX_WATCH_NO_WT, 1);

            setDstWatchStateDstStateAuto(retDstWatchStateValue, DWS_INDEX_DST_STATE_WT, aAuto);
            setDstWatchStateDstStateDstOn(retDstWatchStateValue, DWS_INDEX_DST_STATE_WT, aDstOn);

            setDstWatchStateCityNo(retDstWatchStateValue, DWS_INDEX_CITY_NO_2, aWTCityInfo.getCityNo());
            setDstWatchStateCityNo(retDstWatchStateValue, DWS_INDEX_CITY_NO_3, CITY_NO_NONE);
            setDstWatchStateCityNo(retDstWatchStateValue, DWS_INDEX_CITY_NO_4, CITY_NO_NONE);
            setDstWatchStateCityNo(retDstWatchStateValue, DWS_INDEX_CITY_NO_5, CITY_NO_NONE);

            final CityInfo cityInfo41 = getCityInfo(aContext, getDstWatchStateCityNo(retDstWatchStateValue, DWS_INDEX_CITY_NO_1));

            updateDstStateIfAutoOn5429(aContext, retDstWatchStateValue);

            // Slot 1 is built from aWTCityInfo directly and never from a read value.
            return new DstWatchStateValues(retDstWatchStateValue, new IOnReadDstSettingsListener() {
                @Override
                public void onReadDstSettings(DstWatchStateValues aValues, byte[] aFirstValue, byte[] aSecondValue) {
                    aValues.clear();
                    aValues.addDstSettingValue(createDstSettingValue(0, cityInfo41, aContext, aFirstValue));
                    aValues.addDstSettingValue(createDstSettingValue(1, aWTCityInfo));
                    aValues.dump();
                }
            });
        }
        else {
            Log.d(Tag.BLUETOOTH, "  invalid value.");
        }
        return null;
    }

    /**
     * Swaps home and world time in a 5427 value. Preset watch numbers (40 or less) keep their city
     * in a fixed slot, while non-preset ones use 0x29, 0x2a or 0x2b with slots of their own. The
     * swap therefore depends on which sides are preset, giving the six patterns below.
     */
    public static DstWatchStateValues getDstWatchStateValuesReplaceHTWTOn5427(Context aContext, byte[] aDstWatchStateValue) {
        Log.d(Tag.BLUETOOTH, "getDstWatchStateValuesReplaceHTWTOn5427  value:" + Arrays.toString(aDstWatchStateValue));
        if ((aDstWatchStateValue != null) && (aDstWatchStateValue.length >= DST_WATCH_STATE_VALUE_LENGTH)) {

            int watchHtWatchNo = getDstWatchStateWatchNo(aDstWatchStateValue, DWS_INDEX_WATCH_NO_HT);
            int watchWtWatchNo = getDstWatchStateWatchNo(aDstWatchStateValue, DWS_INDEX_WATCH_NO_WT);

            // HT/WTのWatch No.の組み合わせでパターンを確定
            int ncfPattern = 1;
            // Example: HT watch number 5 with WT 42 gives pattern 2, and HT 41 with WT 43 gives
            // pattern 6.
            if (watchHtWatchNo <= 40) {
                if (watchWtWatchNo <= 40) {
                    // パターン1：HT preset, WT preset
                    ncfPattern = 1;
                }
                else if (watchWtWatchNo == 42) {
                    // パターン2：HT preset, WT 42
                    ncfPattern = 2;
                }
                else {
                    // パターン3：HT preset, WT other
                    ncfPattern = 3;
                }
            }
            else {
                if (watchWtWatchNo <= 40) {
                    // パターン4：HT non-preset, WT preset
                    ncfPattern = 4;
                }
                else if (watchWtWatchNo == 42) {
                    // パターン5：HT non-preset, WT 42
                    ncfPattern = 5;
                }
                else {
                    // パターン6：HT non-preset, WT other
                    ncfPattern = 6;
                }
            }

            // Edits a copy; every field below is read from the original array, so the order of the
            // edits does not matter.
            byte[] retDstWatchStateValue = Arrays.copyOf(aDstWatchStateValue, DST_WATCH_STATE_VALUE_LENGTH);

            // new HT Watch No.: old WT Watch No. if preset, otherwise 0x29
            if ((ncfPattern == 1) || (ncfPattern == 4)) {
                retDstWatchStateValue[0] = aDstWatchStateValue[1];
            }
            else {
                // Raw indices 0 and 1 here are the HT and WT watch-number positions. Patterns 1
                // and 4 are exactly those whose old WT number is preset.
                setDstWatchStateWatchNo(retDstWatchStateValue, 0, 0x29);
            }

            // new WT Watch No.: old HT Watch No. if preset, otherwise 0x2b
            if (ncfPattern < 4) {
                // Patterns 1 to 3 are exactly those whose old HT number is preset.
                retDstWatchStateValue[1] = aDstWatchStateValue[0];
            }
            else {
                setDstWatchStateWatchNo(retDstWatchStateValue, 1, 0x2b);
            }

            // swap HT/WT DST state
            retDstWatchStateValue[2] = aDstWatchStateValue[3];
            // Because both bytes come from the original array, the first assignment cannot clobber
            // the value used here.
            retDstWatchStateValue[3] = aDstWatchStateValue[2];

            // EWT CITYのWTとHTを整理
            if ((ncfPattern == 1) || (ncfPattern == 4)) {
                // The new home city is the old preset WT city from slot 3. When WT was non-preset
                // it moves to slot 2 below, and slot 1 is left empty.
                setDstWatchStateCityNo(retDstWatchStateValue, DWS_INDEX_CITY_NO_1, getDstWatchStateCityNo(aDstWatchStateValue, DWS_INDEX_CITY_NO_3));
            }
            else {
                setDstWatchStateCityNo(retDstWatchStateValue, DWS_INDEX_CITY_NO_1, CITY_NO_NONE);
            }
            if ((ncfPattern == 1) || (ncfPattern == 4)) {
                // Slot 2 holds a non-preset home city. It is empty when the new HT is preset;
                // otherwise it takes the old WT city from slot 4 (WT 42) or from slot 5 (any other
                // non-preset).
                setDstWatchStateCityNo(retDstWatchStateValue, DWS_INDEX_CITY_NO_2, CITY_NO_NONE);
            }
            else {
                if ((ncfPattern == 2) || (ncfPattern == 5)) {
                    setDstWatchStateCityNo(retDstWatchStateValue, DWS_INDEX_CITY_NO_2, getDstWatchStateCityNo(aDstWatchStateValue, DWS_INDEX_CITY_NO_4));
                }
                else {
                    setDstWatchStateCityNo(retDstWatchStateValue, DWS_INDEX_CITY_NO_2, getDstWatchStateCityNo(aDstWatchStateValue, DWS_INDEX_CITY_NO_5));
                }
            }

            // old HT city moves to the WT position
            if (ncfPattern < 4) {
                // A preset old HT city moves to slot 3, while a non-preset one (old slot 2) moves
                // to slot 5 for WT 0x2b. Slot 4 is never rewritten, so a 0x2a city survives the
                // swap.
                setDstWatchStateCityNo(retDstWatchStateValue, DWS_INDEX_CITY_NO_3, getDstWatchStateCityNo(aDstWatchStateValue, DWS_INDEX_CITY_NO_1));
                setDstWatchStateCityNo(retDstWatchStateValue, DWS_INDEX_CITY_NO_5, CITY_NO_NONE);
            }
            else {
                setDstWatchStateCityNo(retDstWatchStateValue, DWS_INDEX_CITY_NO_3, CITY_NO_NONE);
                setDstWatchStateCityNo(retDstWatchStateValue, DWS_INDEX_CITY_NO_5, getDstWatchStateCityNo(aDstWatchStateValue, DWS_INDEX_CITY_NO_2));
            }

            // Trace for pattern 2 with city A in slot 1 and B in slot 4: HT becomes 0x29, WT
            // becomes 5, slot 1 none, slot 2 B, slot 3 A, slot 4 still B, slot 5 none. Records for
            // 0x29, 0x2a and 0x2b always use slots 2, 4 and 5.
            final CityInfo cityInfo41 = getCityInfo(aContext, getDstWatchStateCityNo(retDstWatchStateValue, DWS_INDEX_CITY_NO_2));
            final CityInfo cityInfo42 = getCityInfo(aContext, getDstWatchStateCityNo(retDstWatchStateValue, DWS_INDEX_CITY_NO_4));
            final CityInfo cityInfo43 = getCityInfo(aContext, getDstWatchStateCityNo(retDstWatchStateValue, DWS_INDEX_CITY_NO_5));

            updateDstStateIfAutoOn5427(aContext, retDstWatchStateValue);

            // Copied into a final local because the anonymous class can only capture effectively
            // final variables, and ncfPattern is reassigned above.
            final int capturedNcfPattern = ncfPattern;

            return new DstWatchStateValues(retDstWatchStateValue, new IOnReadDstSettingsListener() {
                @Override
                public void onReadDstSettings(DstWatchStateValues aValues, byte[] aFirstValue, byte[] aSecondValue) {
                    aValues.clear();
                    // Other 5427 builders pair the first read with 0x29 and the second with 0x2b.
                    // The swap moves the old 0x2b city to 0x29 in patterns 3 and 6, and the old
                    // 0x29 city to 0x2b in patterns 4 to 6, so their reads cross over too.
                    if ((capturedNcfPattern == 3) || (capturedNcfPattern == 6)) {
                        aValues.addDstSettingValue(createDstSettingValue(0x29, cityInfo41, aContext, aSecondValue));
                    } else {
                        aValues.addDstSettingValue(createDstSettingValue(0x29, cityInfo41));
                    }
                    aValues.addCityNameValue(createCityNameValue(0x29, cityInfo41));
                    aValues.addDstSettingValue(createDstSettingValue(0x2a, cityInfo42));
                    aValues.addCityNameValue(createCityNameValue(0x2a, cityInfo42));
                    if (capturedNcfPattern < 4) {
                        aValues.addDstSettingValue(createDstSettingValue(0x2b, cityInfo43));
                    }
                    else {
                        aValues.addDstSettingValue(createDstSettingValue(0x2b, cityInfo43, aContext, aFirstValue));
                    }
                    aValues.addCityNameValue(createCityNameValue(0x2b, cityInfo43));
                    aValues.dump();
                }
            });
        }
        else {
            Log.d(Tag.BLUETOOTH, "  invalid value.");
        }
        return null;
    }

    /**
     * 5429 swap: city numbers 1 and 2 and the two state bytes trade places, watch numbers are
     * reset to 0 and 1, and slots 3 to 5 are cleared.
     */
    public static DstWatchStateValues getDstWatchStateValuesReplaceHTWTOn5429(Context aContext, byte[] aDstWatchStateValue) {
        Log.d(Tag.BLUETOOTH, "getDstWatchStateValuesReplaceHTWTOn5429  value:" + Arrays.toString(aDstWatchStateValue));
        if ((aDstWatchStateValue != null) && (aDstWatchStateValue.length >= DST_WATCH_STATE_VALUE_MIN_LENGTH_5429)) {
            byte[] retDstWatchStateValue = Arrays.copyOf(aDstWatchStateValue, DST_WATCH_STATE_VALUE_LENGTH);

            // HTとWTを入れ替え
            int cityNoHT = getDstWatchStateCityNo(aDstWatchStateValue, DWS_INDEX_CITY_NO_2);
            // cityNoHT is the old world city from slot 2, which becomes the new home city;
            // cityNoWT is the old home city.
            int cityNoWT = getDstWatchStateCityNo(aDstWatchStateValue, DWS_INDEX_CITY_NO_1);

            setDstWatchStateWatchNo(retDstWatchStateValue, DWS_INDEX_WATCH_NO_HT, 0);
            setDstWatchStateWatchNo(retDstWatchStateValue, DWS_INDEX_WATCH_NO_WT, 1);

            retDstWatchStateValue[DWS_INDEX_DST_STATE_HT] = aDstWatchStateValue[DWS_INDEX_DST_STATE_WT];
            retDstWatchStateValue[DWS_INDEX_DST_STATE_WT] = aDstWatchStateValue[DWS_INDEX_DST_STATE_HT];
            setDstWatchStateCityNo(retDstWatchStateValue, DWS_INDEX_CITY_NO_1, cityNoHT);
            setDstWatchStateCityNo(retDstWatchStateValue, DWS_INDEX_CITY_NO_2, cityNoWT);
            setDstWatchStateCityNo(retDstWatchStateValue, DWS_INDEX_CITY_NO_3, CITY_NO_NONE);
            setDstWatchStateCityNo(retDstWatchStateValue, DWS_INDEX_CITY_NO_4, CITY_NO_NONE);
            setDstWatchStateCityNo(retDstWatchStateValue, DWS_INDEX_CITY_NO_5, CITY_NO_NONE);

            final CityInfo htCityInfo = getCityInfo(aContext, cityNoHT);
            final CityInfo wtCityInfo = getCityInfo(aContext, cityNoWT);

            updateDstStateIfAutoOn5429(aContext, retDstWatchStateValue);

            return new DstWatchStateValues(retDstWatchStateValue, new IOnReadDstSettingsListener() {
                @Override
                public void onReadDstSettings(DstWatchStateValues aValues, byte[] aFirstValue, byte[] aSecondValue) {
                    aValues.clear();
                    // The reads cross over with the cities: the new home slot may reuse the second
                    // read and the new world slot the first.
                    aValues.addDstSettingValue(createDstSettingValue(0, htCityInfo, aContext, aSecondValue));
                    aValues.addDstSettingValue(createDstSettingValue(1, wtCityInfo, aContext, aFirstValue));
                    aValues.dump();
                }
            });
        }
        else {
            Log.d(Tag.BLUETOOTH, "  invalid value.");
        }
        return null;
    }

    public static boolean isEnableDstRule(int aCityNo) {
        // Rejects the two numbers that carry no usable DST rule. CITY_NO_NONE (0xffff) passes this
        // check.
        return (aCityNo != CITY_NO_UNSUPPORT) &&
                (aCityNo != CITY_NO_CLEARED);
    }

    /**
     * Update DST-state, AUTO on common DST-watch-state.
     * @param aContext          application context
     * @param aDstWatchStateValue   common DST-watch-state-value
     */
    private static void updateDstStateIfAutoOn5427(Context aContext, byte[] aDstWatchStateValue) {
        int cityNo;
        // Edits the array in place and only its DST-on bits. A slot without auto, or whose city is
        // unsupported or cleared, keeps its current bit.
        if (isDstWatchStateDstStateAuto(aDstWatchStateValue, DWS_INDEX_DST_STATE_HT)) {
            int htWatchNo = getDstWatchStateWatchNo(aDstWatchStateValue, DWS_INDEX_WATCH_NO_HT);
            // A preset HT number keeps its city in slot 1, any other number in slot 2.
            if (htWatchNo <= 40) {
                cityNo = getDstWatchStateCityNo(aDstWatchStateValue, DWS_INDEX_CITY_NO_1);
            } else {
                cityNo = getDstWatchStateCityNo(aDstWatchStateValue, DWS_INDEX_CITY_NO_2);
            }
            if (isEnableDstRule(cityNo)) {
                CityInfo cityInfo = getCityInfo(aContext, cityNo);
                // The home city's DST rule decides the flag via DstRules, with null passed as the
                // second argument.
                setDstWatchStateDstStateDstOn(aDstWatchStateValue, DWS_INDEX_DST_STATE_HT,
                        getDstRules(aContext).isSummerTime(cityInfo, null));
            }
        }

        if (isDstWatchStateDstStateAuto(aDstWatchStateValue, DWS_INDEX_DST_STATE_WT)) {
            int wtWatchNo = getDstWatchStateWatchNo(aDstWatchStateValue, DWS_INDEX_WATCH_NO_WT);
            // WT city: slot 3 for a preset number, slot 4 for 42, slot 5 for any other value.
            if (wtWatchNo <= 40) {
                cityNo = getDstWatchStateCityNo(aDstWatchStateValue, DWS_INDEX_CITY_NO_3);
            } else if (wtWatchNo == 42) {
                cityNo = getDstWatchStateCityNo(aDstWatchStateValue, DWS_INDEX_CITY_NO_4);
            } else {
                cityNo = getDstWatchStateCityNo(aDstWatchStateValue, DWS_INDEX_CITY_NO_5);
            }
            if (isEnableDstRule(cityNo)) {
                CityInfo cityInfo = getCityInfo(aContext, cityNo);
                setDstWatchStateDstStateDstOn(aDstWatchStateValue, DWS_INDEX_DST_STATE_WT,
                        getDstRules(aContext).isSummerTime(cityInfo, null));
            }
        }
    }
    private static void updateDstStateIfAutoOn5429(Context aContext, byte[] aDstWatchStateValue) {
        int cityNo;
        // 5429 counterpart with fixed positions: city slot 1 for HT and slot 2 for WT, whatever
        // the watch numbers.
        if (isDstWatchStateDstStateAuto(aDstWatchStateValue, DWS_INDEX_DST_STATE_HT)) {
            cityNo = getDstWatchStateCityNo(aDstWatchStateValue, DWS_INDEX_CITY_NO_1);
            if (isEnableDstRule(cityNo)) {
                CityInfo cityInfo = getCityInfo(aContext, cityNo);
                setDstWatchStateDstStateDstOn(aDstWatchStateValue, DWS_INDEX_DST_STATE_HT,
                        getDstRules(aContext).isSummerTime(cityInfo, null));
            }
        }

        if (isDstWatchStateDstStateAuto(aDstWatchStateValue, DWS_INDEX_DST_STATE_WT)) {
            cityNo = getDstWatchStateCityNo(aDstWatchStateValue, DWS_INDEX_CITY_NO_2);
            if (isEnableDstRule(cityNo)) {
                CityInfo cityInfo = getCityInfo(aContext, cityNo);
                setDstWatchStateDstStateDstOn(aDstWatchStateValue, DWS_INDEX_DST_STATE_WT,
                        getDstRules(aContext).isSummerTime(cityInfo, null));
            }
        }
    }

    private static void setDstWatchStateWatchNo(byte[] aDstWatchStateValue, int aIndex, int aWatchNo) {
        // Keeps the low 8 bits, so 0x29 stores 41 and 0x129 would also store 41.
        aDstWatchStateValue[aIndex] = (byte)((aWatchNo) & DST_WATCH_STATE_BIT_MASK_WATCH_NO);
    }

    private static int getDstWatchStateWatchNo(byte[] aDstWatchStateValue, int aIndex) {
        // Masking turns the signed byte into 0 to 255, so a stored 0xff reads as 255 rather than
        // -1, which keeps comparisons like <= 40 correct.
        return aDstWatchStateValue[aIndex] & DST_WATCH_STATE_BIT_MASK_WATCH_NO;
    }

    private static void setDstWatchStateDstStateDstOn(byte[] aDstWatchStateValue, int aIndex, boolean aDstOn) {
        // Sets or clears bit 0 only, leaving the auto bit and any other bits as they are. The
        // compound operators narrow the result back to a byte implicitly.
        if (aDstOn) {
            aDstWatchStateValue[aIndex] |= DST_WATCH_STATE_BIT_MASK_DST_ON;
        }
        else {
            aDstWatchStateValue[aIndex] &= ~DST_WATCH_STATE_BIT_MASK_DST_ON;
        }
    }

    private static void setDstWatchStateDstStateAuto(byte[] aDstWatchStateValue, int aIndex, boolean aAuto) {
        // Same as the DST-on setter, but for bit 1.
        if (aAuto) {
            aDstWatchStateValue[aIndex] |= DST_WATCH_STATE_BIT_MASK_AUTO;
        }
        else {
            aDstWatchStateValue[aIndex] &= ~DST_WATCH_STATE_BIT_MASK_AUTO;
        }
    }

    private static boolean isDstWatchStateDstStateDstOn(byte[] aDstWatchStateValue, int aIndex) {
        return ((aDstWatchStateValue[aIndex] & DST_WATCH_STATE_BIT_MASK_DST_ON) != 0);
    }

    private static boolean isDstWatchStateDstStateAuto(byte[] aDstWatchStateValue, int aIndex) {
        return ((aDstWatchStateValue[aIndex] & DST_WATCH_STATE_BIT_MASK_AUTO) != 0);
    }

    private static void setDstWatchStateCityNo(byte[] aDstWatchStateValue, int aIndex, int aCityNo) {
        // Stored little-endian, low byte first: 0xfffd becomes 0xfd then 0xff, and any bits above
        // 16 are dropped.
        aDstWatchStateValue[aIndex]   = (byte)((aCityNo >>> CITY_NO_FIEST_BIT_SHIFT) & DST_WATCH_STATE_BIT_MASK_CITY_NO);
        aDstWatchStateValue[aIndex+1] = (byte)((aCityNo >>> CITY_NO_SECOND_BIT_SHIFT) & DST_WATCH_STATE_BIT_MASK_CITY_NO);
    }

    private static int getDstWatchStateCityNo(byte[] aDstWatchStateValue, int aIndex) {
        // Reassembles both bytes as unsigned values, so 0xfd followed by 0xff gives 65533, which
        // equals CITY_NO_UNSUPPORT.
        int ret = (aDstWatchStateValue[aIndex] & DST_WATCH_STATE_BIT_MASK_CITY_NO) << CITY_NO_FIEST_BIT_SHIFT;
        ret    |= (aDstWatchStateValue[aIndex+1] & DST_WATCH_STATE_BIT_MASK_CITY_NO) << CITY_NO_SECOND_BIT_SHIFT;
        return ret;
    }

    private static byte[] createDstSettingValue(int aWatchNo, CityInfo aCityInfo) {
        // Six bytes: watch number, city number low then high, time zone and DST difference each
        // divided by 15, then the DST rule. Time zone 540 gives 36 (0x24), and -300 gives -20,
        // stored as 0xec. Integer division truncates toward zero, so a remainder is lost.
        byte[] ret = new byte[DST_SETTING_VALUE_LENGTH];
        ret[0] = (byte)(aWatchNo & 0xff);
        int cityNo = aCityInfo.getCityNo();
        ret[1] = (byte)((cityNo >>> CITY_NO_FIEST_BIT_SHIFT) & 0xff);
        ret[2] = (byte)((cityNo >>> CITY_NO_SECOND_BIT_SHIFT) & 0xff);
        ret[3] = (byte)((aCityInfo.getTimeZone(null) / TIME_DEVISION_NUMBER) & 0xff);
        ret[4] = (byte)((aCityInfo.getDstDiff(null) / TIME_DEVISION_NUMBER) & 0xff);
        ret[5] = (byte)(aCityInfo.getDstRule(null) & 0xff);
        return ret;
    }

    private static byte[] createDstSettingValue(int aWatchNo, CityInfo aCityInfo, Context aContext, byte[] aCopied) {
        byte[] ret;
        // For an unsupported or cleared city the record starts from the value read from the watch,
        // so its time zone and difference carry over. Only the watch number and city number are
        // replaced, plus the rule for a cleared city. Known cities, or a null or short read, get a
        // fresh record.
        if ((aCopied != null) && (aCopied.length >= DST_SETTING_VALUE_LENGTH)) {
            int cityNo = aCityInfo.getCityNo();

            // 65533(unsupport) or 65534(cleared) の場合は、読み出した値をベースにする
            if (cityNo == CITY_NO_UNSUPPORT ||
                cityNo == CITY_NO_CLEARED) {
                ret = Arrays.copyOf(aCopied, DST_SETTING_VALUE_LENGTH);
                ret[0] = (byte)(aWatchNo & 0xff);
                ret[1] = (byte)((cityNo >>> CITY_NO_FIEST_BIT_SHIFT) & 0xff);
                ret[2] = (byte)((cityNo >>> CITY_NO_SECOND_BIT_SHIFT) & 0xff);

                // 65533(unsupport)の場合は、DST RULEを上書きしない
                if (cityNo != CITY_NO_UNSUPPORT) {
                    ret[5] = (byte) (aCityInfo.getDstRule(null) & 0xff);
                }
            }
            else {
                ret = createDstSettingValue(aWatchNo, aCityInfo);
            }
        }
        else {
            Log.w(Tag.BLUETOOTH, "createDstSettingValue() invalid copied value. value=" + Arrays.toString(aCopied));
            ret = createDstSettingValue(aWatchNo, aCityInfo);
        }
        return ret;
    }

    private static byte[] createCityNameValue(int aWatchNo, CityInfo aCityInfo) {
        // Byte 0 is the watch number, followed by the display name bytes as
        // GshockplusUtil.getBytes returns them, with no length byte or terminator. A 5-byte name
        // gives 6 bytes.
        byte[] cityName = GshockplusUtil.getBytes(aCityInfo.getDisplayCity());
        byte[] ret = new byte[cityName.length + 1];

        System.arraycopy(cityName, 0, ret, 1, cityName.length);
        ret[0] = (byte)(aWatchNo & 0xff);
        return ret;
    }

    @SuppressWarnings("WeakerAccess")
    public static final class DstWatchStateValues {
        /**
         * Kept as passed; each builder here passes its own fresh copy.
         */
        private final byte[] mDstWatchStateValue;
        /**
         * Entry i describes the same slot as entry i of the city name list when both lists have
         * the same size.
         */
        private final List<byte[]> mDstSettingValueList;
        private final List<byte[]> mCityNameValueList;
        /**
         * Supplied by the builder; it fills both lists from the two DST setting reads.
         */
        private final IOnReadDstSettingsListener mReadDstSettingsListener;

        public DstWatchStateValues(byte[] aDstWatchStateValue, IOnReadDstSettingsListener aListener) {
            mDstWatchStateValue = aDstWatchStateValue;
            mDstSettingValueList = new CopyOnWriteArrayList<>();
            mCityNameValueList = new CopyOnWriteArrayList<>();
            mReadDstSettingsListener = aListener;
        }

        public boolean isDstStateHTAuto() {
            return isDstWatchStateDstStateAuto(mDstWatchStateValue, DWS_INDEX_DST_STATE_HT);
        }

        public boolean isDstStateHTDstOn() {
            return isDstWatchStateDstStateDstOn(mDstWatchStateValue, DWS_INDEX_DST_STATE_HT);
        }

        /**
         * Every callback calls this first, so a repeated read replaces the records instead of
         * appending to them.
         */
        void clear() {
            mDstSettingValueList.clear();
            mCityNameValueList.clear();
        }

        void addDstSettingValue(byte[] aDstSettingValue) {
            mDstSettingValueList.add(aDstSettingValue);
        }

        void addCityNameValue(byte[] aCityNameValue) {
            mCityNameValueList.add(aCityNameValue);
        }

        public void dump() {
            Log.d(Tag.BLUETOOTH, "DstWatchStateValues ---");
            Log.d(Tag.BLUETOOTH, "   DST Watch State" + Arrays.toString(mDstWatchStateValue));

            // City names are logged beside their settings only when both lists have the same
            // length, the same pairing rule requestWriteWfs uses.
            int size = mDstSettingValueList.size();
            for (int i = 0; i < size; i ++) {
                Log.d(Tag.BLUETOOTH, "   DST Setting" + Arrays.toString(mDstSettingValueList.get(i)));
                if (mCityNameValueList.size() == size) {
                    Log.d(Tag.BLUETOOTH, "   City Name  " + Arrays.toString(mCityNameValueList.get(i)));
                }
            }
        }

        /**
         * 複数のデータを WFSに書き込みます(Dst settingは直列化して実行されます）
         * @param aGattClientService    BLE Gatt client service
         * @param aListener             result listener
         */
        public void requestWriteWfs(final GattClientService aGattClientService, final IOnWriteDstWatchStateValuesListener aListener) {
            // Expects a non-null aListener, which is called on every path that ends the request: a
            // missing service, a failure status, an empty record list, or after the last write.
            Log.d(Tag.BLUETOOTH, "requestWriteWfs()");
            if (aGattClientService == null) {
                Log.w(Tag.BLUETOOTH, "GattClientService is null.");
                aListener.onWriteDstWatchStateValues(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
                return;
            }

            final RemoteCasioWatchFeaturesService service = aGattClientService.getCasioWatchFeaturesService();
            if (service == null) {
                Log.d(Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
                aListener.onWriteDstWatchStateValues(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
                return;
            }
            // Registered before the first write so its completion callback cannot be missed. Its
            // fields hold this request's progress, and it removes itself in finish.
            service.addListener(new RemoteWatchFeatureServiceListenerBase() {
                // Stays null until the first read arrives, which is how the listener tells the
                // first read from the second.
                private byte[] mReadDstSettingFirst = null;
                // Position in the DST setting list of the record being written; also indexes the
                // matching city name.
                private int mWriteDstSettingIndex = 0;

                @Override
                public void onWriteDstWatchState(int aStatus) {
                    // After the state write succeeds, the first of the two DST setting reads is
                    // requested.
                    if (aStatus != GATT_SUCCESS) {
                        finish(aStatus);
                        return;
                    }

                    // Read DST Setting
                    service.readCasioDstSetting();
                }

                @Override
                public void onReadDstSetting(int aStatus, byte[] aValue) {
                    if (aStatus != GATT_SUCCESS) {
                        finish(aStatus);
                        return;
                    }

                    // Keeps its own copy of the first read and requests the second.
                    if (mReadDstSettingFirst == null) {
                        // Read DST Setting (2nd)
                        mReadDstSettingFirst = Arrays.copyOf(aValue, aValue.length);
                        service.readCasioDstSetting();
                        return;
                    }

                    byte[] secondValue = Arrays.copyOf(aValue, aValue.length);
                    // The builder's callback runs only at this point, once both reads are known,
                    // and fills the record lists.
                    mReadDstSettingsListener.onReadDstSettings(DstWatchStateValues.this, mReadDstSettingFirst, secondValue);
                    mWriteDstSettingIndex = 0;

                    // With no records there is nothing more to write, and the request ends with
                    // the read's success status.
                    if (mDstSettingValueList.isEmpty()) {
                        finish(aStatus);
                        return;
                    }

                    service.writeCasioDstSetting(mDstSettingValueList.get(mWriteDstSettingIndex));
                }

                @Override
                public void onWriteDstSetting(int aStatus) {
                    if (aStatus != GATT_SUCCESS) {
                        finish(aStatus);
                        return;
                    }

                    // When every setting has a city name, as from the 5427 builders, the order is
                    // setting then name for each slot; otherwise settings follow one another. For
                    // 5427 this makes six writes after the state write and two reads.
                    if (mDstSettingValueList.size() == mCityNameValueList.size()) {
                        service.writeCasioCityName(mCityNameValueList.get(mWriteDstSettingIndex));
                    }
                    else {
                        mWriteDstSettingIndex ++;
                        if (mWriteDstSettingIndex < mDstSettingValueList.size()) {
                            service.writeCasioDstSetting(mDstSettingValueList.get(mWriteDstSettingIndex));
                        }
                        else {
                            finish(aStatus);
                        }
                    }
                }

                @Override
                public void onWriteCityName(int aStatus) {
                    if (aStatus != GATT_SUCCESS) {
                        finish(aStatus);
                        return;
                    }

                    // In the paired mode a city name completes its slot, so the index advances
                    // only here.
                    mWriteDstSettingIndex ++;
                    if (mWriteDstSettingIndex < mDstSettingValueList.size()) {
                        service.writeCasioDstSetting(mDstSettingValueList.get(mWriteDstSettingIndex));
                    }
                    else {
                        finish(aStatus);
                    }
                }

                // Unregisters before reporting, so no later service callback reaches this request
                // once aListener has its status.
                private void finish(int aStatus) {
                    if (aStatus != GATT_SUCCESS) {
                        Log.w(Tag.BLUETOOTH, "failed to requestWriteWfs()");
                    }
                    service.removeListener(this);
                    aListener.onWriteDstWatchStateValues(aStatus);
                }
            });
            // Starts the chain; everything after this runs in the callbacks above.
            service.writeCasioDstWatchState(mDstWatchStateValue);
        }
    }

    private interface IOnReadDstSettingsListener {
        /**
         * Gets the raw first and second DST setting reads; each implementation clears and refills
         * the record lists.
         */
        void onReadDstSettings(DstWatchStateValues aValues, byte[] aFirstValue, byte[] aSecondValue);
    }

    /**
     * Decodes the cached 5427 state into the home city, auto flag and DST-on flag, returning null
     * when there is no service or no cached state. The city comes from slot 1 for a preset watch
     * number and slot 2 otherwise, then any cached DST setting for that watch number is overlaid.
     */
    public static DSTCityInfo getHTDSTCityInfoOn5427(GattClientService aService) {
        byte[] value = getDstWatchStateValue(aService);
        if (value == null) {
            return null;
        }

        int watchNo = getDstWatchStateWatchNo(value, DWS_INDEX_WATCH_NO_HT);
        boolean auto = isDstWatchStateDstStateAuto(value, DWS_INDEX_DST_STATE_HT);
        boolean dstOn = isDstWatchStateDstStateDstOn(value, DWS_INDEX_DST_STATE_HT);
        int cityNo = getDstWatchStateCityNo(value, watchNo <= 40 ? DWS_INDEX_CITY_NO_1 : DWS_INDEX_CITY_NO_2);
        CityInfo cityInfo = getCityInfo(aService, cityNo);
        // CityInfoをDST画面での編集内容がある場合は、その値に差し替え
        cityInfo = updateCityInfoOnDstSetting(aService, cityInfo, watchNo, cityNo);

        return new DSTCityInfo(aService, cityInfo, auto, dstOn);
    }

    /**
     * World-time counterpart: the city comes from slot 3 for a preset number, slot 4 for 42 and
     * slot 5 otherwise.
     */
    public static DSTCityInfo getWTDSTCityInfoOn5427(GattClientService aService) {
        byte[] value = getDstWatchStateValue(aService);
        if (value == null) {
            return null;
        }
        int watchNo = getDstWatchStateWatchNo(value, DWS_INDEX_WATCH_NO_WT);
        boolean auto = isDstWatchStateDstStateAuto(value, DWS_INDEX_DST_STATE_WT);
        boolean dstOn = isDstWatchStateDstStateDstOn(value, DWS_INDEX_DST_STATE_WT);
        int cityNo3 = getDstWatchStateCityNo(value, DWS_INDEX_CITY_NO_3);
        int cityNo4 = getDstWatchStateCityNo(value, DWS_INDEX_CITY_NO_4);
        int cityNo5 = getDstWatchStateCityNo(value, DWS_INDEX_CITY_NO_5);
        int cityNo = watchNo <= 40 ? cityNo3 : (watchNo == 42 ? cityNo4 : cityNo5);
        CityInfo cityInfo = getCityInfo(aService, cityNo);
        // CityInfoをDST画面での編集内容がある場合は、その値に差し替え
        cityInfo = updateCityInfoOnDstSetting(aService, cityInfo, watchNo, cityNo);

        return new DSTCityInfo(aService, cityInfo, auto, dstOn);
    }


    /**
     * 5429 home time always uses slot 1; the watch number is still read to look up the cached DST
     * setting.
     */
    public static DSTCityInfo getHTDSTCityInfoOn5429(GattClientService aService) {
        byte[] value = getDstWatchStateValue(aService);
        if (value == null) {
            return null;
        }

        int watchNo = getDstWatchStateWatchNo(value, DWS_INDEX_WATCH_NO_HT);
        boolean auto = isDstWatchStateDstStateAuto(value, DWS_INDEX_DST_STATE_HT);
        boolean dstOn = isDstWatchStateDstStateDstOn(value, DWS_INDEX_DST_STATE_HT);
        int cityNo = getDstWatchStateCityNo(value, DWS_INDEX_CITY_NO_1);

        CityInfo cityInfo = getCityInfo(aService, cityNo);
        // CityInfoをDST画面での編集内容がある場合は、その値に差し替え
        cityInfo = updateCityInfoOnDstSetting(aService, cityInfo, watchNo, cityNo);

        return new DSTCityInfo(aService, cityInfo, auto, dstOn);
    }

    /**
     * 5429 world time always uses slot 2.
     */
    public static DSTCityInfo getWTDSTCityInfoOn5429(GattClientService aService) {
        byte[] value = getDstWatchStateValue(aService);
        if (value == null) {
            return null;
        }
        int watchNo = getDstWatchStateWatchNo(value, DWS_INDEX_WATCH_NO_WT);
        boolean auto = isDstWatchStateDstStateAuto(value, DWS_INDEX_DST_STATE_WT);
        boolean dstOn = isDstWatchStateDstStateDstOn(value, DWS_INDEX_DST_STATE_WT);
        int cityNo = getDstWatchStateCityNo(value, DWS_INDEX_CITY_NO_2);

        CityInfo cityInfo = getCityInfo(aService, cityNo);
        // CityInfoをDST画面での編集内容がある場合は、その値に差し替え
        cityInfo = updateCityInfoOnDstSetting(aService, cityInfo, watchNo, cityNo);

        return new DSTCityInfo(aService, cityInfo, auto, dstOn);
    }

    private static byte[] getDstWatchStateValue(GattClientService aService) {
        // Without a service there is no cache to ask, and null is returned.
        if (aService == null) {
            return null;
        }
        RemoteValueCache cache = aService.getRemoteValueCache();
        // Looks up the last cached value of the DST Watch State characteristic of the watch
        // features service.
        return cache.get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                BleConstants.GattUuid.CASIO_DST_WATCH_STATE);
    }

    /**
     * DST 画面でDST設定の編集が行われた場合、そのデータを含むcity-infoを生成して返却します。
     * @param aService      BLE GATTクライアントサービス
     * @param aCityInfo     CityInfo
     * @param aWatchNo      DST Watch No.
     * @param aCityNo       City-No.
     * @return  DST設定を反映したcity-info
     */
    private static CityInfo updateCityInfoOnDstSetting(GattClientService aService, CityInfo aCityInfo, int aWatchNo, int aCityNo) {
        if (aService == null) {
            return aCityInfo;
        }
        RemoteValueCache cache = aService.getRemoteValueCache();
        // The cached setting is looked up by watch number, narrowed to a byte.
        byte[] dstSettingValue = cache.getDstSettingValue((byte)aWatchNo);
        if (dstSettingValue == null) {
            return aCityInfo;
        }

        int cityNo = (dstSettingValue[1] & 0xff) << CITY_NO_FIEST_BIT_SHIFT;
        cityNo |= (dstSettingValue[2] & 0xff) << CITY_NO_SECOND_BIT_SHIFT;
        // Only a setting for the same city is applied; one left by another city in that slot is
        // ignored.
        if (aCityNo != cityNo) {
            return aCityInfo;
        }

        // The time zone byte is signed, so 0xec gives -20 * 15 = -300. DST difference and rule are
        // unsigned, so 0x3c gives 60 * 15 = 900.
        int timeZone = dstSettingValue[3] * TIME_DEVISION_NUMBER;
        int dstDiff = (dstSettingValue[4] & 0xff) * TIME_DEVISION_NUMBER;
        int dstRule = dstSettingValue[5] & 0xff;

        // Both branches build a new dummy from the setting's values; the second also passes the
        // existing city info.
        if (aCityInfo == null) {
            aCityInfo = CityInfo.createDummyCityInfoFrom(aCityNo, timeZone, dstDiff, dstRule);
        } else {
            aCityInfo = CityInfo.createDummyCityInfoFrom(aCityNo, timeZone, dstDiff, dstRule, aCityInfo);
        }
        return aCityInfo;
    }

    /** WFSのDST Watch Stateのワイヤーフォーマット **/
    private static final int DST_WATCH_STATE_VALUE_LENGTH = 14;             // DST Watch State value size (byte)
    /**
     * Bytes 0 and 1 hold watch numbers and bytes 2 and 3 hold state flags. Five two-byte
     * little-endian city numbers follow at 4, 6, 8, 10 and 12, filling all 14 bytes.
     */
    private static final int DWS_INDEX_WATCH_NO_HT = 0;                     // HTのDST Watch No.
    private static final int DWS_INDEX_WATCH_NO_WT = 1;                     // WTのDST Watch No.
    private static final int DWS_INDEX_DST_STATE_HT = 2;                    // HT DST State
    private static final int DWS_INDEX_DST_STATE_WT = 3;                    // WT DST State
    private static final int DWS_INDEX_CITY_NO_1 = 4;                       // 1つ目のCity No.
    private static final int DWS_INDEX_CITY_NO_2 = 6;                       // 2つ目のCity No.
    private static final int DWS_INDEX_CITY_NO_3 = 8;                       // 3つ目のCity No.
    private static final int DWS_INDEX_CITY_NO_4 = 10;                      // 4つ目のCity No.
    private static final int DWS_INDEX_CITY_NO_5 = DWS_INDEX_CITY_NO_4+2;   // 5つ目のCity No.

    /** WFSのDST Watch Stateのワイヤーフォーマット(5429用）**/
    private static final int DST_WATCH_STATE_VALUE_MIN_LENGTH_5429 = 8;     // DST Watch State minimum value size (byte)

    /** DST Watch Stateのbit MASK **/
    //   bit 0 : DST on
    //   bit 1 : AUTO
    private static final int DST_WATCH_STATE_BIT_MASK_AUTO = 0x02;
    /**
     * Watch numbers use the whole byte.
     */
    private static final int DST_WATCH_STATE_BIT_MASK_WATCH_NO = 0xff;

    private static final int DST_WATCH_STATE_BIT_MASK_DST_ON = 0x01;
    private static final int DST_WATCH_STATE_BIT_MASK_CITY_NO = 0xff;
    /**
     * Written into city slots that hold no city.
     */
    private static final int CITY_NO_NONE = 0xffff;
    /**
     * Public like CITY_NO_UNSUPPORT. isEnableDstRule treats both as having no DST rule, and a DST
     * setting for either is built on the value read from the watch.
     */
    public static final int CITY_NO_CLEARED = 0xfffe;
    public static final int CITY_NO_UNSUPPORT = 0xfffd;
    /**
     * City numbers are little-endian: the byte at the slot index is the low byte.
     */
    private static final int CITY_NO_FIEST_BIT_SHIFT = 0;
    private static final int CITY_NO_SECOND_BIT_SHIFT = 8;
    /** DST WATCH No.のPreset範囲 **/
    private static final int WATCH_NO_PRESET_MAX = 40;

    /** DST SETTINGのワイヤーフォーマット **/
    private static final int DST_SETTING_VALUE_LENGTH   = 6;
    /**
     * Offsets within the six-byte DST setting; createDstSettingValue and
     * updateCityInfoOnDstSetting use the same positions as literals.
     */
    private static final int DS_INDEX_WATCH_NO = 0;
    private static final int DS_INDEX_CITY_NO = 1;
    private static final int DS_INDEX_TIME_ZONE = 3;
    private static final int DS_INDEX_DST_DIFF = 4;
    private static final int DS_INDEX_DST_RULE = 5;

    /**
     * Time zone and DST difference are sent divided by 15 and multiplied back by 15 when decoded.
     */
    private static final int TIME_DEVISION_NUMBER = 15;

    /** DST Watch No.のbit MASK **/
    private static final int WATCH_NO_BIT_MASK = 0xff;

    /** DST RULEのbit MASK **/
    private static final int DST_RULE_BIT_MASK = 0xff;

    /** DST DIFFのbit MASK **/
    private static final int DST_DIFF_BIT_MASK = 0xff;

    /** City Name valueの Watch No. index **/
    private static final int CN_INDEX_WATCH_NO = 0;
}
