/*
 * Builds the byte values for the watch's current-time and local-time-information characteristics
 * from the phone clock and the selected city, writes them over GATT, and reports each write result
 * to registered listeners. Both value builders read the city and clock from the TimeCorrectInfo
 * singleton and branch the same way. City number 65533 together with the OS-timezone provider uses
 * the phone calendar's own offsets; every other case uses the city's zone and summer-time rule. A
 * write that cannot be issued is reported at once with GATT_REQUEST_NOT_SUPPORTED, and an issued
 * write is reported when onCharacteristicWrite is called for it.
 */
package com.dradania.gshockplus.ble.client;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.text.format.DateFormat;

import com.dradania.gshockplus.application.CityInfo;
import com.dradania.gshockplus.application.WatchInfo;
import com.dradania.gshockplus.ble.common.BleConstants.GattUuid;
import com.dradania.gshockplus.gts.TimeCorrectInfo;
import com.dradania.gshockplus.util.GshockplusUtil.DeviceType;
import com.dradania.gshockplus.util.Log;
import com.dradania.gshockplus.util.Log.Tag;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * GATTクライアント操作のCasioカレントタイムサービスクラス。
 */
public class RemoteCasioCurrentTimeService extends RemoteGattServiceBase {

    /**
     * Adjust-reason values are single-bit flags, so several can be ORed together. The result is
     * copied unchanged into the last byte of the current-time value, e.g. MANUAL_TIME_UPDATE |
     * CHANGE_OF_TIMEZONE gives 1 | 4 = 5.
     */
    public static final byte ADJUST_REASON_NONE = 0;
    public static final byte ADJUST_REASON_MANUAL_TIME_UPDATE = 1 << 0;
    public static final byte ADJUST_REASON_CHANGE_OF_TIMEZONE = 1 << 2;
    public static final byte ADJUST_REASON_DAYLIGHT_SAVINGS_TIME = 1 << 3;

    /**
     * Chooses how createCurrentTimeValue shifts the clock before encoding: AUTO follows the
     * current summer-time state, DST_ON forces summer time, and DST_OFF forces standard time.
     */
    public static enum CurrentTimeType {
        /**
         * 時刻と夏時間を自動更新する。
         */
        AUTO,
        /**
         * 夏時間に変更する。
         */
        DST_ON,
        /**
         * 標準時間に変更する。
         */
        DST_OFF,
    }
    
    /**
     * Date pattern assembled in the static block at the end of the class; it is used only to log
     * the encoded time.
     */
    private static final CharSequence FORMAT;

    /**
     * Current-time value layout: year low byte, year high byte, month, day, hours, minutes,
     * seconds, day of week, fractions of a second, adjust reason. The index constants below give
     * each field's position in the 10 bytes.
     */
    private static final int CT_VALUE_SIZE = 10;

    private static final int CT_YEAR_FIRST_BIT_SHIFT = 0;
    private static final int CT_YEAR_SECOND_BIT_SHIFT = 8;
    private static final int CT_YEAR_BIT_MASK = 0xff;
    private static final int CT_YEAR_FIRST_INDEX = 0;
    private static final int CT_YEAR_SECOND_INDEX = 1;
    private static final int CT_MONTH_INDEX = 2;
    private static final int CT_DAY_INDEX = 3;
    private static final int CT_HOURS_INDEX = 4;
    private static final int CT_MINUTES_INDEX = 5;
    private static final int CT_SECONDS_INDEX = 6;
    private static final int CT_DAY_OF_WEEK_INDEX = 7;
    /**
     * Day-of-week codes run from Monday = 1 to Sunday = 7, while Calendar.SUNDAY is 1, so Sunday
     * maps to 7 and every other day maps to its Calendar value minus one.
     */
    private static final byte CT_DAY_OF_WEEK_MONDAY = 1;
    private static final byte CT_DAY_OF_WEEK_TUESDAY = 2;
    private static final byte CT_DAY_OF_WEEK_WEDNESDAY = 3;
    private static final byte CT_DAY_OF_WEEK_THURSDAY = 4;
    private static final byte CT_DAY_OF_WEEK_FRIDAY = 5;
    private static final byte CT_DAY_OF_WEEK_SATURDAY = 6;
    private static final byte CT_DAY_OF_WEEK_SUNDAY = 7;
    private static final int CT_FRACTIONS_INDEX = 8;
    /**
     * Fractions are counted in 256ths of a second, so 500 ms becomes 500 * 256 / 1000 = 128.
     */
    private static final int CT_FRACTIONS_DEVISION_NUMBER = 256;
    private static final int CT_ADJUST_REASON_INDEX = 9;

    /**
     * Local-time-information offsets are sent in 15-minute units.
     */
    private static final int LTI_DEVISION_NUMBER = 15;

    private final GattClientService mService;
    /**
     * Copy-on-write list, so adding or removing listeners while another thread iterates cannot
     * throw ConcurrentModificationException.
     */
    private final List<IRemoteCasioCurrentTimeServiceListener> mListeners =
            new CopyOnWriteArrayList<IRemoteCasioCurrentTimeServiceListener>();

    public RemoteCasioCurrentTimeService(final BluetoothGattWrapper aBluetoothGatt,
            final DeviceType aDeviceType, final GattClientService aService) {
        super(aBluetoothGatt, aDeviceType, GattUuid.CASIO_CURRENT_TIME_SERVICE);
        mService = aService;
    }

    @Override
    boolean onCharacteristicWrite(final GattUuid aServiceUuid,
            final GattUuid aCharacteristicUuid, final int aStatus) {
        // Returns true only for the two characteristics of this service; any other
        // service/characteristic pair returns false and calls no listener.
        boolean handled = false;

        if (aServiceUuid == GattUuid.CASIO_CURRENT_TIME_SERVICE
                && aCharacteristicUuid == GattUuid.LOCAL_TIME_INFORMATION) {
            notifyOnWriteLocalTimeInformation(aStatus);
            handled = true;
        } else if (aServiceUuid == GattUuid.CASIO_CURRENT_TIME_SERVICE
                && aCharacteristicUuid == GattUuid.CURRENT_TIME) {
            // true tells listeners this result came through the GATT write callback, as opposed to
            // the immediate failure path in writeCurrentTime, which passes false.
            notifyOnWriteCurrentTime(aStatus, true);
            handled = true;
        }

        return handled;
    }

    /**
     * IRemoteCasioCurrentTimeServiceListenerを追加する。
     * 
     * @param aListener リスナー
     */
    public void addListener(final IRemoteCasioCurrentTimeServiceListener aListener) {
        mListeners.add(aListener);
    }

    /**
     * IRemoteCasioCurrentTimeServiceListenerを削除する。
     * 
     * @param aListener リスナー
     */
    public void removeListener(final IRemoteCasioCurrentTimeServiceListener aListener) {
        mListeners.remove(aListener);
    }

    private void notifyOnWriteLocalTimeInformation(final int aStatus) {
        // Iterates over a fresh copy, so a listener that adds or removes listeners during its
        // callback does not change who is called in this round.
        List<IRemoteCasioCurrentTimeServiceListener> listeners =
                new ArrayList<IRemoteCasioCurrentTimeServiceListener>(mListeners);
        for (IRemoteCasioCurrentTimeServiceListener listener : listeners) {
            listener.onWriteLocalTimeInformation(aStatus);
        }
    }

    private void notifyOnWriteCurrentTime(final int aStatus, final boolean aFindCharacteristic) {
        List<IRemoteCasioCurrentTimeServiceListener> listeners =
                new ArrayList<IRemoteCasioCurrentTimeServiceListener>(mListeners);
        for (IRemoteCasioCurrentTimeServiceListener listener : listeners) {
            listener.onWriteCurrentTime(aStatus, aFindCharacteristic);
        }
    }

    private byte[] createCurrentTimeValue(final byte aAdjustReason,
            final CurrentTimeType aType) {

        DeviceType deviceType = getDeviceType();
        TimeCorrectInfo timeCorrectInfo = TimeCorrectInfo.getInstance();
        TimeCorrectInfo.GtsCityInfo gtsCityInfo = timeCorrectInfo.getGtsCityInfo(mService);
        CityInfo info = gtsCityInfo.getCityInfo();
        // isOsProvider combined with city number 65533 selects the branch that relies on the phone
        // calendar's own zone and DST offsets.
        boolean isOsProvider = timeCorrectInfo.isCityInfoByOsTimezone();
        Calendar calendar = timeCorrectInfo.currentCalendar();
        if (info.getCityNo() == 65533 && isOsProvider) {
            // DST_OFFSET is in milliseconds, and 0 means the calendar is in standard time at this
            // instant.
            int diff = calendar.get(Calendar.DST_OFFSET);
            if (diff == 0 && aType == CurrentTimeType.DST_ON) {
                // Forcing summer time from standard time adds the city's DST difference in
                // minutes, e.g. 60 becomes 3,600,000 ms later. AUTO leaves the calendar untouched
                // in this branch.
                calendar.setTimeInMillis(calendar.getTimeInMillis() + TimeUnit.MINUTES.toMillis(info.getDstDiff(deviceType)));
            } else if (diff != 0 && aType == CurrentTimeType.DST_OFF) {
                // Forcing standard time while DST is active subtracts the active offset. DST_ON
                // while already in DST, and DST_OFF while already in standard time, change
                // nothing.
                calendar.setTimeInMillis(calendar.getTimeInMillis() - diff);
            }
        } else {
            // For any other city, fields are read in the city's zone, and summer time is then
            // applied as a time shift rather than through the zone.
            calendar.setTimeZone(TimeCorrectInfo.getCommonTimeZoneGMT(info.getTimeZoneString(deviceType)));
            // DST_OFF leaves summer false, so the city's standard time is sent even during its
            // summer period.
            boolean summer = false;
            if (aType == CurrentTimeType.DST_ON) {
                summer = true;
            } else if (aType == CurrentTimeType.AUTO) {
                summer = info.isSummerTime(mService, timeCorrectInfo.currentTimeMillis(), deviceType);
            }
            if (summer) {
                // Adding the DST difference to the instant moves every field read from the
                // calendar forward by that many minutes, e.g. 60 minutes turns 10:30 into 11:30.
                calendar.setTimeInMillis(calendar.getTimeInMillis() + TimeUnit.MINUTES.toMillis(info.getDstDiff(deviceType)));
            }
        }
        return createCurrentTimeValue(aAdjustReason, calendar);
    }

    private static byte[] createCurrentTimeValue(
            final byte aAdjustReason, final Calendar aCalendar) {
        byte[] ret = new byte[CT_VALUE_SIZE];

        Log.d(Tag.BLUETOOTH, "createCurrentTimeValue() time=" + DateFormat.format(FORMAT, aCalendar));
        // The year is stored low byte first across two bytes: a year value of 0x0102 gives 0x02 in
        // byte 0 and 0x01 in byte 1.
        int year = aCalendar.get(Calendar.YEAR);
        ret[CT_YEAR_FIRST_INDEX] = (byte) ((year >>> CT_YEAR_FIRST_BIT_SHIFT) & CT_YEAR_BIT_MASK);
        ret[CT_YEAR_SECOND_INDEX] = (byte) ((year >>> CT_YEAR_SECOND_BIT_SHIFT) & CT_YEAR_BIT_MASK);
        // Calendar months are 0-based, while the encoded month is 1-based, so January becomes 1.
        ret[CT_MONTH_INDEX] = (byte) (aCalendar.get(Calendar.MONTH) + 1);
        ret[CT_DAY_INDEX] = (byte) aCalendar.get(Calendar.DAY_OF_MONTH);
        ret[CT_HOURS_INDEX] = (byte) aCalendar.get(Calendar.HOUR_OF_DAY);
        ret[CT_MINUTES_INDEX] = (byte) aCalendar.get(Calendar.MINUTE);
        ret[CT_SECONDS_INDEX] = (byte) aCalendar.get(Calendar.SECOND);

        // カレンダーの曜日定数値とBLUETOOTHの曜日定数値は異なる。
        switch (aCalendar.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.MONDAY:
                ret[CT_DAY_OF_WEEK_INDEX] = CT_DAY_OF_WEEK_MONDAY;
                break;
            case Calendar.TUESDAY:
                ret[CT_DAY_OF_WEEK_INDEX] = CT_DAY_OF_WEEK_TUESDAY;
                break;
            case Calendar.WEDNESDAY:
                ret[CT_DAY_OF_WEEK_INDEX] = CT_DAY_OF_WEEK_WEDNESDAY;
                break;
            case Calendar.THURSDAY:
                ret[CT_DAY_OF_WEEK_INDEX] = CT_DAY_OF_WEEK_THURSDAY;
                break;
            case Calendar.FRIDAY:
                ret[CT_DAY_OF_WEEK_INDEX] = CT_DAY_OF_WEEK_FRIDAY;
                break;
            case Calendar.SATURDAY:
                ret[CT_DAY_OF_WEEK_INDEX] = CT_DAY_OF_WEEK_SATURDAY;
                break;
            case Calendar.SUNDAY:
                ret[CT_DAY_OF_WEEK_INDEX] = CT_DAY_OF_WEEK_SUNDAY;
                break;
            // Any DAY_OF_WEEK value outside Calendar's seven constants is written as 0.
            default:
                ret[CT_DAY_OF_WEEK_INDEX] = 0;
                break;
        }

        // Milliseconds are multiplied by 256 before truncating to seconds to get 256ths. For
        // example, 999 ms gives 255744 / 1000 = 255, so the result never exceeds one byte.
        ret[CT_FRACTIONS_INDEX] = (byte) (int) TimeUnit.MILLISECONDS.toSeconds(aCalendar.get(
                Calendar.MILLISECOND) * CT_FRACTIONS_DEVISION_NUMBER);
        ret[CT_ADJUST_REASON_INDEX] = aAdjustReason;

        return ret;
    }

    /**
     * Produces two bytes, the standard offset and the DST offset, each in 15-minute units. As a
     * side effect, it also records the minute offsets in the device's WatchInfo.
     */
    private byte[] createLocalTimeInformationValue() {
        DeviceType deviceType = getDeviceType();
        byte[] ret = new byte[2];

        TimeCorrectInfo timeCorrectInfo = TimeCorrectInfo.getInstance();
        TimeCorrectInfo.GtsCityInfo gtsCityInfo = timeCorrectInfo.getGtsCityInfo(mService);
        CityInfo info = gtsCityInfo.getCityInfo();
        boolean isOsProvider = timeCorrectInfo.isCityInfoByOsTimezone();
        int tzOffset = 0;
        int dstOffset = 0;
        if (info.getCityNo() == 65533 && isOsProvider) {
            Calendar calendar = timeCorrectInfo.currentCalendar();
            // ZONE_OFFSET and DST_OFFSET are milliseconds and are converted to minutes before
            // division, e.g. 19,800,000 ms becomes 330 minutes and then byte value 22.
            tzOffset = (int) TimeUnit.MILLISECONDS.toMinutes(calendar.get(Calendar.ZONE_OFFSET));
            dstOffset = (int) TimeUnit.MILLISECONDS.toMinutes(calendar.get(Calendar.DST_OFFSET));
        } else {
            // On the city path, dstOffset stays 0 unless isSummerTime reports summer time at the
            // current instant.
            tzOffset = info.getTimeZone(deviceType);
            if (info.isSummerTime(mService, timeCorrectInfo.currentTimeMillis(), deviceType)) {
                dstOffset = info.getDstDiff(deviceType);
            }
        }
        // 時差時間を15分で分解します
        ret[0] = (byte) ((tzOffset / LTI_DEVISION_NUMBER));
        // Integer division truncates toward zero: 540 gives 36 and -300 gives -20. An offset that
        // is not a multiple of 15 loses the remainder, e.g. 20 gives 1.
        ret[1] = (byte) (dstOffset / LTI_DEVISION_NUMBER);

        BluetoothDevice device = getDevice();
        WatchInfo watchInfo = mService.getWatchInfo(device);
        // Stores the minute values, not the 15-minute units. The provider tag depends only on
        // isOsProvider, so it is DEVICE even when the city branch supplied the offsets.
        watchInfo.setCtsLtiDataOnConnect(tzOffset, dstOffset, isOsProvider ? WatchInfo.TzProvider.DEVICE : WatchInfo.TzProvider.TZ_LIB);
        return ret;
    }

    /**
     *現在時刻定義特性に現在時刻値を書き込むGATT操作を実行する。
     * 
     * @param aAdjustReason 現在時刻値に付加する補正理由
     * @param aWriteType 書き込みタイプ
     */
    public void writeCurrentTime(final byte aAdjustReason, final int aWriteType) {
        // Same as the three-argument form with AUTO, so summer time follows the current state.
        writeCurrentTime(aAdjustReason, aWriteType, CurrentTimeType.AUTO);
    }

    /**
     *現在時刻定義特性に現在時刻値を書き込むGATT操作を実行する。
     * 
     * @param aAdjustReason 現在時刻値に付加する補正理由
     * @param aWriteType 書き込みタイプ
     * @param type 時刻補正のタイプ
     */
    public void writeCurrentTime(final byte aAdjustReason, final int aWriteType, final CurrentTimeType type) {
        // The value is built when the write is requested, so the encoded time is the clock at this
        // call.
        byte[] value = createCurrentTimeValue(aAdjustReason, type);
        boolean success = writeCharacteristic(GattUuid.CURRENT_TIME, value, aWriteType,
                RemoteCasioAllFeaturesServer.CLASS_C_TIME_CURRENT_TIME);
        Log.d(Tag.BLUETOOTH, "writeCurrentTime() success=" + success + ", dst_type=" + type);
        if (!success) {
            // A write that could not be issued is reported at once with findCharacteristic false
            // and GATT_REQUEST_NOT_SUPPORTED as the status.
            notifyOnWriteCurrentTime(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED, false);
        }
    }

    /**
     * 地方時情報特性にローカル時間情報値を書き込むGATT操作を実行する。
     * 
     */
    public void writeLocalTimeInformation() {
        byte[] value = createLocalTimeInformationValue();

        // Always uses WRITE_TYPE_DEFAULT (write with response), unlike writeCurrentTime, which
        // takes the write type from its caller.
        boolean success = writeCharacteristic(GattUuid.LOCAL_TIME_INFORMATION,
                value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        Log.d(Tag.BLUETOOTH, "writeLocalTimeInformation() success=" + success);
        if (!success) {
            notifyOnWriteLocalTimeInformation(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
        }
    }

    /**
     * CaioカレントタイムサービスのIRemote~を定義するインタフェース。
     */
    public static interface IRemoteCasioCurrentTimeServiceListener {

        /**
         * 現在時刻特性へのWriteCharacteristic結果通知コールバック。
         * 
         * @param status ステータス
         * @param findCharacteristic 該当の現在時刻の特性
         */
        void onWriteCurrentTime(int status, boolean findCharacteristic);

        /**
         * 地方時特性へのWriteCharacteristic結果通知コールバック。
         * 
         * @param status ステータス
         */
        void onWriteLocalTimeInformation(int status);
    }

    static {
        // The pattern yields year, month and day with Japanese unit characters, then the weekday
        // name, 24-hour time and zone name.
        StringBuilder formatBuf = new StringBuilder();
        formatBuf.append("yyyy").append("年");
        formatBuf.append("MM").append("月");
        formatBuf.append("dd").append("日");
        formatBuf.append(" ").append("E");
        formatBuf.append("曜日").append(" ");
        formatBuf.append("HH:mm");
        formatBuf.append(" ").append("z");
        FORMAT = formatBuf;
    }

}
