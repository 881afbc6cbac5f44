package com.dradania.gshockplus.ble.client;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import com.dradania.gshockplus.application.GshockplusApplicationBase;
import com.dradania.gshockplus.application.WatchInfo;
import com.dradania.gshockplus.ble.common.BleConstants;
import com.dradania.gshockplus.ble.common.BleConstants.GattUuid;
import com.dradania.gshockplus.ble.common.BleUtil;
import com.dradania.gshockplus.util.GMix;
import com.dradania.gshockplus.util.GshockplusContentProvider;
import com.dradania.gshockplus.util.GshockplusDBHelper;
import com.dradania.gshockplus.util.GshockplusPrefs;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.GshockplusUtil.DeviceType;
import com.dradania.gshockplus.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Service of BLE Casio Watch Features (WFS).
 */
public class RemoteCasioWatchFeaturesService extends RemoteGattServiceBase {

    /**
     * Minimum array length that every alert getter and setter below checks. A shorter array makes
     * the getters return their defaults and leaves the setters' input untouched.
     */
    public static final int WFS_BLE_VALUE_LENGTH = 10;

    /**
     * The four two-bit alert modes; checkBLEAlertValue passes these through unchanged. Each alert
     * field is read as (byte >> shift) & WFS_BLE_VALUE_MASK.
     */
    public static final int WFS_BLE_VALUE_ONLY_DISPLAY = 0x00;
    public static final int WFS_BLE_VALUE_ELECTRONIC_SOUND = 0x01;
    public static final int WFS_BLE_VALUE_VIBRATION = 0x02;
    public static final int WFS_BLE_VALUE_VIBRATION_AND_ELECTRONIC_SOUND = 0x03;
    public static final int WFS_BLE_VALUE_MASK = 0x03;

    /**
     * Byte index of each alert field inside the BLE setting array. Call, mail and others all sit
     * in byte 0, and vibration and alarm share byte 3, so the shift constants below keep them
     * apart.
     */
    public static final int WFS_BLE_OFFSET_CALL = 0x00;
    public static final int WFS_BLE_OFFSET_MAIL = 0x00;
    public static final int WFS_BLE_OFFSET_CALENDAR = 0x01;
    public static final int WFS_BLE_OFFSET_SNS = 0x02;
    public static final int WFS_BLE_OFFSET_VIBRATION = 0x03;
    public static final int WFS_BLE_OFFSET_ANIMATION = 0x04;
    public static final int WFS_BLE_OFFSET_OTHERS = 0x00;
    public static final int WFS_BLE_OFFSET_ALARM = 0x03;

    /**
     * Bit position of each field inside its byte. In byte 0, call uses bits 7-6, mail bits 3-2 and
     * others bits 1-0. Calendar uses bits 7-6 of byte 1, SNS bits 5-4 of byte 2, and alarm the
     * upper nibble of byte 3.
     */
    public static final int WFS_BLE_SHIFT_CALL = 0x06;
    public static final int WFS_BLE_SHIFT_MAIL = 0x02;
    public static final int WFS_BLE_SHIFT_CALENDAR = 0x06;
    public static final int WFS_BLE_SHIFT_SNS = 0x04;
    public static final int WFS_BLE_SHIFT_OTHERS = 0x00;
    public static final int WFS_BLE_SHIFT_ALARM = 0x04;
    /**
     * Vibration patterns are read from the low nibble of byte 3 with WFS_BLE_VIBRATION_MASK. Any
     * nibble other than these three is read back as pattern A.
     */
    public static final int WFS_BLE_VIBRATION_A = 0x00;
    public static final int WFS_BLE_VIBRATION_B = 0x01;
    public static final int WFS_BLE_VIBRATION_C = 0x02;
    public static final int WFS_BLE_VIBRATION_MASK = 0x0f;
    /**
     * Alarm durations live in the upper nibble of byte 3. checkBLEAlarmValue turns any nibble
     * other than 2, 5 or 10 into 2.
     */
    public static final int WFS_BLE_ALARM_2_SECONDS = 0x02;
    public static final int WFS_BLE_ALARM_5_SECONDS = 0x05;
    public static final int WFS_BLE_ALARM_10_SECONDS = 0x0a;
    public static final int WFS_BLE_ALARM_MASK = 0x0f;
    /**
     * Byte 4 of the BLE setting carries extra flags. setBLESpecificateValue always clears bit 2,
     * and sets bit 3 only for device types that ask for it.
     */
    private static final int WFS_BLE_AVAILABILITY_2_OFFSET = 4;
    private static final int WFS_BLE_AVAILABILITY_2_ENABLE_IBEACON_ADV_BIT_MASK = (0x01 << 2);
    private static final int WFS_BLE_AVAILABILITY_2_DISABLE_MTU_REQ_BIT_MASK = (0x01 << 3);
    /**
     * Byte 10 carries the availability-confirmation flag in bit 6 and its data flag in bit 7, so
     * the array must be at least 11 bytes long for these helpers to act.
     */
    private static final int WFS_BLE_AVAILABILITY_OFFSET = 10;
    private static final int WFS_BLE_AVAILABILITY_CONFIRMATION_BIT_MASK = (0x01 << 6);
    private static final int WFS_BLE_AVAILABILITY_CONFIRMATION_DATA_BIT_MASK = (0x01 << 7);
    /**
     * The connecting period is one unsigned byte at index 19, or at index 13 when the device type
     * uses all features; getBleConnectingPeriodOffset picks between the two.
     */
    private static final int WFS_BLE_CONNECTING_PERIOD_OFFSET = 19;
    private static final int WFS_BLE_CONNECTING_PERIOD_ON_ALL_FEATURES_OFFSET = 13;
    public static final int WFS_BLE_CONNECTING_PERIOD_VALUE_THREE_MINUTE = 3;
    public static final int WFS_BLE_CONNECTING_PERIOD_VALUE_FIVE_MINUTE = 5;
    public static final int WFS_BLE_CONNECTING_PERIOD_VALUE_TEN_MINUTE = 10;
    public static final int WFS_BLE_CONNECTING_PERIOD_VALUE_ONE_HOUR = 60;
    public static final int WFS_BLE_CONNECTING_PERIOD_VALUE_ONE_AND_HALF_HOURS = 90;
    public static final int WFS_BLE_CONNECTING_PERIOD_VALUE_TWO_HOURS = 120;
    private static final int WFS_BLE_CONNECTING_PERIOD_BIT_MASK = 0xff;
    /**
     * The auto-reconnect hour and minute are at bytes 17 and 18, or 11 and 12 on all-features
     * device types. The hour byte also holds the enable flag in bit 7.
     */
    private static final int WFS_BLE_AUTO_RECONNECT_HOUR_OFFSET = 17;
    private static final int WFS_BLE_AUTO_RECONNECT_MINUTE_OFFSET = 18;
    private static final int WFS_BLE_AUTO_RECONNECT_HOUR_ON_ALL_FEATURES_OFFSET = 11;
    private static final int WFS_BLE_AUTO_RECONNECT_MINUTE_ON_ALL_FEATURES_OFFSET = 12;
    /**
     * The hour mask keeps bits 6-0, so bit 7 stays free for the enable flag (0x80). The flag is
     * inverted: a set bit means auto reconnect is disabled.
     */
    private static final int WFS_BLE_AUTO_RECONNECT_HOUR_BIT_MASK = 0x7f;
    private static final int WFS_BLE_AUTO_RECONNECT_MINUTE_BIT_MASK = 0xff;
    /**
     * Valid ranges and defaults for the reconnect time. Legacy device types default to 5:00,
     * others to 0:30. An out-of-range byte makes the getters fall back to these defaults.
     */
    private static final int WFS_BLE_AUTO_RECONNECT_HOUR_MIN = 0;
    private static final int WFS_BLE_AUTO_RECONNECT_HOUR_MAX = 23;
    private static final int WFS_BLE_AUTO_RECONNECT_HOUR_DEFAULT = 0;
    private static final int WFS_BLE_AUTO_RECONNECT_HOUR_DEFAULT_LEGACY = 5;
    private static final int WFS_BLE_AUTO_RECONNECT_MINUTE_MIN_EDIFICE = 5;
    private static final int WFS_BLE_AUTO_RECONNECT_MINUTE_MIN = 0;
    private static final int WFS_BLE_AUTO_RECONNECT_MINUTE_MAX = 59;
    private static final int WFS_BLE_AUTO_RECONNECT_MINUTE_DEFAULT = 30;
    private static final int WFS_BLE_AUTO_RECONNECT_MINUTE_DEFAULT_LEGACY = 0;
    private static final int WFS_BLE_AUTO_RECONNECT_ENABLE_BIT_MASK = 0x80;
    /**
     * A raw byte of 0xFF in the hour or minute slot marks an unset value; the replace...IfInvalid
     * helpers swap in the defaults.
     */
    private static final byte WFS_BLE_AUTO_RECONNECT_HOUR_INVALID = (byte) 0xFF;
    private static final byte WFS_BLE_AUTO_RECONNECT_MINUTE_INVALID = (byte) 0xFF;
    /**
     * Slave latency is a 16-bit little-endian field in bytes 7-8. A value of 1 marks
     * high-performance mode and 4 normal mode.
     */
    private static final int WFS_BLE_SLAVE_LATENCY_HIGH_PERFORMANCE = 1;
    private static final int WFS_BLE_SLAVE_LATENCY_NORMAL = 4;
    private static final int WFS_BLE_SLAVE_LATENCY_FIRST_OFFSET = 7;
    private static final int WFS_BLE_SLAVE_LATENCY_SECOND_OFFSET = 8;
    private static final int WFS_BLE_SLAVE_LATENCY_FIRST_BIT_SHIFT = 0;
    private static final int WFS_BLE_SLAVE_LATENCY_SECOND_BIT_SHIFT = 8;
    private static final int WFS_BLE_SLAVE_LATENCY_BIT_MASK = 0xff;
    /**
     * Connection intervals are stored in 1.25 ms units, the BLE standard unit. So 300 ms is stored
     * as 240 and 100 ms as 80, little-endian in bytes 5-6.
     */
    private static final float WFS_BLE_CONNECTION_INTERVAL_COLLECTION = 1.25f;
    private static final int WFS_BLE_CONNECTION_INTERVAL_HIGH_PERFORMANCE = 300;
    private static final int WFS_BLE_CONNECTION_INTERVAL_SHORT = 100;
    private static final int WFS_BLE_CONNECTION_INTERVAL_NORMAL = 300;
    private static final int WFS_BLE_CONNECTION_INTERVAL_FIRST_OFFSET = 5;
    private static final int WFS_BLE_CONNECTION_INTERVAL_SECOND_OFFSET = 6;
    private static final int WFS_BLE_CONNECTION_INTERVAL_FIRST_BIT_SHIFT = 0;
    private static final int WFS_BLE_CONNECTION_INTERVAL_SECOND_BIT_SHIFT = 8;
    private static final int WFS_BLE_CONNECTION_INTERVAL_BIT_MASK = 0xff;
    /**
     * writeCasioSettingForBLEForDisconnect writes this value into byte 9 of a copy of the BLE
     * setting.
     */
    public static final int WFS_BLE_TERMINATE_REQUEST_OFFSET = 9;
    public static final int WFS_BLE_TERMINATE_REQUEST = 0x00;
    /**
     * Bit 6 of byte 4 is inverted: a clear bit means animation is on.
     */
    public static final int WFS_BLE_BIT_ANIMATION = (0x01 << 6);

    /**
     * Connection kinds are read as an unsigned byte at index 7 of the BLE features value.
     * getBLEFKindsOfConnection returns 0, the pairing kind, when the array is too short.
     */
    public static final int WFS_BLEF_KINDS_OF_CONNECTION_PAIRING = 0;
    public static final int WFS_BLEF_KINDS_OF_CONNECTION_RECONNECT = 1;
    public static final int WFS_BLEF_KINDS_OF_CONNECTION_FIND_ME = 2;
    public static final int WFS_BLEF_KINDS_OF_CONNECTION_AUTO_TIME_CONNECTION = 3;
    public static final int WFS_BLEF_KINDS_OF_CONNECTION_GET_TIME = 4;
    public static final int WFS_BLEF_KINDS_OF_CONNECTION_UNKNOWN = -1;
    private static final int WFS_BLEF_KINDS_OF_CONNECTION_OFFSET = 7;
    private static final int WFS_BLEF_KINDS_OF_CONNECTION_BIT_MASK = 0xff;

    /**
     * Alarm condition byte: bit 6 (0x40) switches the alarm on and bit 5 (0x20) marks it one-time.
     * The clear mask 0b10011111 removes both and keeps the other bits.
     */
    private static final byte WFS_ALM_ALARM_BITMASK_ON_CONDITION = 0x40;
    private static final byte WFS_ALM_ONE_TIME_BITMASK_ON_CONDITION = 0x20;
    public static final byte WFS_TMR_STATE_RESET_TMR1 = (byte) 0b11111100;
    private static final byte WFS_ALM_CLEAR_SET_ALARM_ON_CONDITION = (byte) 0b10011111;
    private static final byte WFS_ALM_SET_ALARM_ON_CONDITION = 0x40;
    private static final byte WFS_ALM_SET_ONE_TIME_ON_CONDITION = 0x20;
    /**
     * The alarm value holds up to five alarms of four bytes each, 20 bytes in all. Within an
     * alarm, the condition is at +0, the hour at +2 and the minute at +3.
     */
    private static final int WFS_ALM_MAX_ALARM_SIZE = 5;
    private static final int WFS_ALM_ONE_ALARM_BYTE_SIZE = 4;
    private static final int WFS_ALM_CONDITION_OFFSET_ALARM = 0;
    private static final int WFS_ALM_HOUR_OFFSET_ALARM = 2;
    private static final int WFS_ALM_MINUTE_OFFSET_ALARM = 3;
    public static final int WFS_TMR_STATE_OFFSET = 6;
    public static final int WFS_TMR_HOUR_OFFSET = 0;
    public static final int WFS_TMR_MINUTE_OFFSET = 1;
    public static final int WFS_TMR_SECOND_OFFSET = 2;
    /**
     * Each hand-set command is four bytes: command ID in the low nibble and motor in the high
     * nibble of one byte, then a 24-bit little-endian counter.
     */
    private static final int WFS_HAND_SET_A_COMMAND_BYTE_SIZE = 4;
    private static final int WFS_HAND_SET_COMMAND_ID_BIT_MASK = 0x0f;
    private static final int WFS_HAND_SET_MOTOR_BIT_MASK = 0xf0;
    private static final int WFS_HAND_SET_MOTOR_BIT_SHIFT = 4;
    private static final int WFS_HAND_SET_COUNTER_FIEST_BIT_SHIFT = 0;
    private static final int WFS_HAND_SET_COUNTER_SECOND_BIT_SHIFT = 8;
    private static final int WFS_HAND_SET_COUNTER_THIRD_BIT_SHIFT = 16;
    private static final int WFS_HAND_SET_COUNTER_BIT_MASK = 0xFF;
    /**
     * The STW distance is three packed-decimal bytes, least significant first: byte 0 holds the
     * two lowest digits, byte 1 the next two and byte 2 the top two.
     */
    private static final int WFS_STW_DISTANCE_SECOND_THIRD_DECIMAL_OFFSET = 0;
    private static final int WFS_STW_DISTANCE_ONES_FIRST_DECIMAL_OFFSET = 1;
    private static final int WFS_STW_DISTANCE_HUNDREDS_TENS_OFFSET = 2;
    /**
     * Data Request SP layout: command at byte 0, category at byte 1, a 24-bit little-endian length
     * in bytes 2-4 and a 16-bit little-endian unit in bytes 5-6.
     */
    private static final int WFS_DRSP_LENGTH_FIRST_OFFSET = 2;
    private static final int WFS_DRSP_LENGTH_SECOND_OFFSET = 3;
    private static final int WFS_DRSP_LENGTH_THIRD_OFFSET = 4;
    private static final int WFS_DRSP_UNIT_FIRST_OFFSET = 5;
    private static final int WFS_DRSP_UNIT_SECOND_OFFSET = 6;
    /**
     * writeConvoyData brackets its chunks with the START and END commands written to Data Request
     * SP.
     */
    public static final byte WFS_DRSP_COMMANDS_START_TRANSACTION = 0x00;
    public static final byte WFS_DRSP_COMMANDS_ABORT_TRANSACTION = 0x03;
    public static final byte WFS_DRSP_COMMANDS_END_TRANSACTION = 0x04;
    public static final byte WFS_DRSP_CATEGORIES_STOP_WATCH_DATA = 0x00;
    public static final byte WFS_DRSP_CATEGORIES_DST_DATA = 0x02;
    public static final byte WFS_DRSP_CATEGORIES_RF_CONFIG_PARAMETER = 0x04;
    public static final byte WFS_DRSP_CATEGORIES_GOOGLE_ANALYTICS = 0x05;
    private static final int WFS_DRSP_CATEGORIES_OFFSET = 1;
    private static final int WFS_DRSP_COMMANDS_OFFSET = 0;
    private static final int WFS_DRSP_LENGTH_FIRST_BIT_SHIFT = 0;
    private static final int WFS_DRSP_LENGTH_SECOND_BIT_SHIFT = 8;
    private static final int WFS_DRSP_LENGTH_THIRD_BIT_SHIFT = 16;
    private static final int WFS_DRSP_LENGTH_BIT_MASK = 0xff;
    private static final int WFS_DRSP_UNIT_FIRST_BIT_SHIFT = 0;
    private static final int WFS_DRSP_UNIT_SECOND_BIT_SHIFT = 8;
    private static final int WFS_DRSP_UNIT_BIT_MASK = 0xff;
    /**
     * Bit masks for flags in byte 0 of the basic setting. Byte 1 holds the light seconds, per
     * WFS_BASIC_OFFSET_SECONDS_FOR_LIGHT.
     */
    public static final int WFS_BASIC_MANDATORY_VALUE_LENGTH = 2;
    public static final int WFS_BASIC_BIT_24_HOUR_DISPLAY = (0x01 << 0);
    public static final int WFS_BASIC_BIT_OPERATION_SOUND = (0x01 << 1);
    public static final int WFS_BASIC_BIT_AUTO_LIGHT = (0x01 << 2);
    public static final int WFS_BASIC_BIT_POWER_SAVING = (0x01 << 4);
    public static final int WFS_BASIC_BIT_BEEP = (0x01 << 5);
    public static final int WFS_BASIC_BIT_VIBRATION = (0x01 << 6);
    public static final int WFS_BASIC_SECONDS_FOR_LIGHT_VALUE2 = 6;
    public static final int WFS_BASIC_SECONDS_FOR_LIGHT_VALUE1 = 3;

    public static final int WFS_BASIC_OFFSET_24_HOUR_DISPLAY = 0;
    public static final int WFS_BASIC_OFFSET_OPERATION_SOUND = 0;
    public static final int WFS_BASIC_OFFSET_AUTO_LIGHT = 0;
    public static final int WFS_BASIC_OFFSET_SECONDS_FOR_LIGHT = 1;
    public static final int WFS_BASIC_OFFSET_POWER_SAVING = 0;
    public static final int WFS_BASIC_OFFSET_BEEP = 0;
    public static final int WFS_BASIC_OFFSET_VIBRATION = 0;

    /**
     * The second-city fields need a basic value of at least 11 bytes: city code little-endian in
     * bytes 7-8, DST offset in byte 9, time zone in byte 10.
     */
    public static final int WFS_BASIC_HOME_2ND_TIME_VALUE_LENGTH = 11;
    private static final int WFS_BASIC_2ND_CITY_CODE_FIRST_OFFSET = 7;
    private static final int WFS_BASIC_2ND_CITY_CODE_SECOND_OFFSET = 8;
    private static final int WFS_BASIC_2ND_CITY_DST_OFFSET_OFFSET = 9;
    private static final int WFS_BASIC_2ND_CITY_TIME_ZONE_OFFSET = 10;
    private static final int WFS_BASIC_2ND_CITY_CODE_FIRST_BIT_SHIFT = 0;
    private static final int WFS_BASIC_2ND_CITY_CODE_SECOND_BIT_SHIFT = 8;
    private static final int WFS_BASIC_2ND_CITY_CODE_BIT_MASK = 0xff;
    private static final int WFS_BASIC_2ND_CITY_DST_OFFSET_BIT_MASK = 0xff;
    public static final int WFS_BASIC_2ND_CITY_DST_OFFSET_STANDARD_TIME = 0x00;
    public static final int WFS_BASIC_2ND_CITY_DST_OFFSET_DAYLIGHT_TIME = 0x04;

    /**
     * DST flag layout: a three-byte city code at 0, a signed time-zone byte at 3, and one
     * summer-time bit per position from byte 4 onward. The helpers require all 17 bytes.
     */
    public static final int WFS_DF_OFFSET_CITYCODE = 0;
    public static final int WFS_DF_OFFSET_TIMEZONE = 3;
    public static final int WFS_DF_OFFSET_DST_OF_CITY = 4;

    public static final int WFS_DF_SIZE_OF_CITYCODE = 3;

    public static final int WFS_DF_VALUE_LENGTH = 17;
    /**
     * A time-zone byte of -128 is treated as unknown, and getDstFlagTimeZone reports it as 0.
     */
    public static final int WFS_DF_TIMEZONE_UNKNOWN = -128;

    private static final int WFS_DST_VER_VERSION_MASK = 0xFF;
    private static final int WFS_DST_VER_VERSION_OFFSET = 0;

    /**
     * writeCasioDstTransaction writes these transaction and command codes as bytes 0 and 1 of a
     * two-byte value.
     */
    public static final byte WFS_DST_TRAN_TRANSACTION_START = 0x00;
    public static final byte WFS_DST_TRAN_TRANSACTION_END = 0x01;
    public static final byte WFS_DST_TRAN_COMMAND_CONNECTION = 0x00;
    public static final byte WFS_DST_TRAN_COMMAND_WT = 0x01;
    public static final byte WFS_DST_TRAN_COMMAND_REPLACE = 0x02;
    public static final byte WFS_DST_TRAN_COMMAND_HT_DST = 0x03;
    private static final int WFS_DST_TRAN_TRANSACTION_OFFSET = 0x00;
    private static final int WFS_DST_TRAN_COMMAND_OFFSET = 0x01;

    /**
     * The App Information value is the 10-byte app ID followed by one OS byte at index 10; this
     * code writes and accepts only OS value 2.
     */
    private static final int WFS_APP_INFO_APP_ID_LENGTH = 10;
    private static final int WFS_APP_INFO_OS_OFFSET = 10;
    private static final int WFS_APP_INFO_OS_BIT_MASK = 0xff;
    public static final int WFS_APP_INFO_OS_ANDROID = 2;

    private static final int BITS_PER_BYTE = 8;

    /**
     * writeCasioDestinationOfKeyCommander writes DKC_NAP when given null.
     */
    public static final String DKC_NOT_FOUND = "Not Found";
    public static final String DKC_NAP = "NAP";

    /** Write Type of Convoy */
    private int mConvoyWriteType = -1;

    /**
     * Copy-on-write list so listeners can be added or removed from any thread. The notify methods
     * also iterate a snapshot, so a listener that removes itself during a callback, as
     * writeConvoyData's listener does, does not disturb that round of calls.
     */
    private final List<RemoteWatchFeatureServiceListenerBase> mListeners =
            new CopyOnWriteArrayList<RemoteWatchFeatureServiceListenerBase>();
    /** Service of parent class. */
    private final GattClientService mGattClientService;
    /** Handler of BLE Service. */
    private final Handler mServiceHandler;


    /**
     * Constructor.
     * @param aBluetoothGatt    Instance of BluetoothGatt.
     * @param aDeviceType       Device type.
     * @param aGattClientService
     *                          Service of parent class.
     * @param aHandler Handler of BLE Service.
     */
    public RemoteCasioWatchFeaturesService(final BluetoothGattWrapper aBluetoothGatt,
            final GshockplusUtil.DeviceType aDeviceType, final GattClientService aGattClientService,
            final Handler aHandler) {
        // Binds the base class to this service's UUID, so the base class's
        // getCharacteristic/getService lookups and the callbacks below refer to this service.
        super(aBluetoothGatt, aDeviceType, BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE);
        mGattClientService = aGattClientService;
        mServiceHandler = aHandler;
    }

    /**
     * Routes a completed characteristic write to the matching listener event. It returns false for
     * another service or an unknown characteristic, which tells the caller this object did not
     * handle the event.
     */
    @Override
    protected boolean onCharacteristicWrite(final GattUuid aServiceUuid,
                                            final GattUuid aCharacteristicUuid,
                                            final int aStatus) {
        boolean ret = true;
        // GattUuid values are enum constants, so identity comparison with == is enough here.
        if (aServiceUuid == GattUuid.CASIO_WATCH_FEATURES_SERVICE) {
            if (aCharacteristicUuid == GattUuid.CASIO_DESTINATION_OF_KEY_COMMANDER) {
                // The flag is true because this path runs only after a real GATT callback; the
                // request methods pass false when the write could not even be issued.
                notifyOnWriteWfsDestinationOfKeyCommander(aStatus, true);
            } else if (aCharacteristicUuid == GattUuid.CASIO_DST_FLAG) {
                notifyOnWriteWfsDstFlag(aStatus);
            } else if (aCharacteristicUuid == GattUuid.CASIO_SETTING_FOR_BLE) {
                notifyOnWriteWfsSettingForBLE(aStatus, true);
            } else if (aCharacteristicUuid == GattUuid.CASIO_SETTING_FOR_ALM) {
                notifyOnWriteWfsSettingForALM(aStatus);
            } else if (aCharacteristicUuid == GattUuid.CASIO_SETTING_FOR_TMR) {
                notifyOnWriteWfsSettingForTMR(aStatus);
            } else if (aCharacteristicUuid == GattUuid.CASIO_SETTING_FOR_BASIC) {
                notifyOnWriteWfsSettingForBasic(aStatus);
            } else if (aCharacteristicUuid == GattUuid.CASIO_SETTING_FOR_HAND_SET) {
                notifyOnWriteWfsSettingForHandSet(aStatus);
            } else if (aCharacteristicUuid == GattUuid.CASIO_SETTING_FOR_STW) {
                notifyOnWriteWfsSettingForSTW(aStatus);
            } else if (aCharacteristicUuid == GattUuid.CASIO_DATA_REQUEST_SP) {
                notifyOnWriteWfsDataRequestSP(aStatus);
            } else if (aCharacteristicUuid == GattUuid.CASIO_CONVOY) {
                notifyOnWriteWfsConvoy(aStatus);
            } else if (aCharacteristicUuid == GattUuid.CASIO_DST_WATCH_STATE) {
                notifyOnWriteWfsDstWatchState(aStatus);
            } else if (aCharacteristicUuid == GattUuid.CASIO_DST_SETTING) {
                notifyOnWriteWfsDstSetting(aStatus);
            } else if (aCharacteristicUuid == GattUuid.CASIO_CITY_NAME) {
                notifyOnWriteWfsCityName(aStatus);
            } else if (aCharacteristicUuid == GattUuid.CASIO_DST_VERSION) {
                notifyOnWriteWfsDstVersion(aStatus);
            } else if (aCharacteristicUuid == GattUuid.CASIO_DST_TRANSACTION) {
                notifyOnWriteWfsDstTransaction(aStatus);
            } else if (aCharacteristicUuid == GattUuid.CASIO_APP_INFORMATION) {
                notifyOnWriteWfsAppInformation(aStatus);
            } else if (aCharacteristicUuid == GattUuid.CASIO_WATCH_NAME) {
                notifyOnWriteWfsWatchName(aStatus);
            } else if (aCharacteristicUuid == GattUuid.CASIO_READ_REQUEST_FOR_ALL_FEATURES) {
                notifyOnWriteWfsReadRequestForAllFeatures(aStatus);
            } else if (aCharacteristicUuid == GattUuid.CASIO_ALL_FEATURES) {
                // For All Features, notifyOnWriteWfsAllFeatures rebuilds the payload from the
                // characteristic's cached value, because the status alone does not say what was
                // written.
                notifyOnWriteWfsAllFeatures(aStatus);
            } else {
                ret = false;
            }
        } else {
            ret = false;
        }
        return ret;
    }

    /**
     * Routes a completed read. Most values go to listeners raw, but STW, DST version, app
     * information and watch name are decoded first by their on... helpers.
     */
    @Override
    protected boolean onCharacteristicRead(final GattUuid aServiceUuid,
                                           final GattUuid aCharacteristicUuid,
                                           final int aStatus,
                                           final byte[] aValue) {
        boolean ret = true;
        if (aServiceUuid == GattUuid.CASIO_WATCH_FEATURES_SERVICE) {
            if (aCharacteristicUuid == GattUuid.CASIO_DESTINATION_OF_KEY_COMMANDER) {
                // A null payload stays null; otherwise the bytes become a String through
                // GshockplusUtil.toString before listeners see them.
                notifyOnReadWfsDestinationOfKeyCommander(aStatus, aValue == null ? null : GshockplusUtil.toString(aValue), true);
            } else if (aCharacteristicUuid == GattUuid.CASIO_DST_FLAG) {
                notifyOnReadWfsDstFlag(aStatus, aValue);
            } else if (aCharacteristicUuid == GattUuid.CASIO_BLE_FEATURES) {
                notifyOnReadWfsBLEFeatures(aStatus, aValue);
            } else if (aCharacteristicUuid == GattUuid.CASIO_SETTING_FOR_BLE) {
                notifyOnReadWfsSettingForBLE(aStatus, aValue, true);
            } else if (aCharacteristicUuid == GattUuid.CASIO_SETTING_FOR_ALM) {
                notifyOnReadWfsSettingForALM(aStatus, aValue);
            } else if (aCharacteristicUuid == GattUuid.CASIO_SETTING_FOR_TMR) {
                notifyOnReadWfsSettingForTMR(aStatus, aValue);
            } else if (aCharacteristicUuid == GattUuid.CASIO_SETTING_FOR_BASIC) {
                notifyOnReadWfsSettingForBasic(aStatus, aValue);
            } else if (aCharacteristicUuid == GattUuid.CASIO_SETTING_FOR_STW) {
                onReadWfsSettingForSTW(aStatus, aValue);
            } else if (aCharacteristicUuid == GattUuid.CASIO_DST_WATCH_STATE) {
                notifyOnReadWfsDstWatchState(aStatus, aValue);
            } else if (aCharacteristicUuid == GattUuid.CASIO_DST_SETTING) {
                notifyOnReadWfsDstSetting(aStatus, aValue);
            } else if (aCharacteristicUuid == GattUuid.CASIO_DST_VERSION) {
                onReadWfsDstVersion(aStatus, aValue);
            } else if (aCharacteristicUuid == GattUuid.CASIO_APP_INFORMATION) {
                onReadWfsAppInformation(aStatus, aValue);
            } else if (aCharacteristicUuid == GattUuid.CASIO_WATCH_NAME) {
                onReadWfsWatchName(aStatus, aValue);
            } else {
                ret = false;
            }
        } else {
            ret = false;
        }
        return ret;
    }

    /**
     * Routes notifications and indications the watch pushes. Hand-set and Data Request SP payloads
     * are parsed into typed values first, and All Features is split into class byte and body.
     */
    @Override
    boolean onCharacteristicChanged(final GattUuid aServiceUuid,
                                    final GattUuid aCharacteristicUuid,
                                    final byte[] aValue) {
        boolean ret = true;
        if (aServiceUuid == GattUuid.CASIO_WATCH_FEATURES_SERVICE) {
            if (aCharacteristicUuid == GattUuid.CASIO_DESTINATION_OF_KEY_COMMANDER) {
                notifyOnChangeDestinationOfKeyCommander(aValue == null ? null : GshockplusUtil.toString(aValue));
            } else if (aCharacteristicUuid == GattUuid.CASIO_SETTING_FOR_BLE) {
                onCasioSettingForBLEChanged(aValue);
            } else if (aCharacteristicUuid == GattUuid.CASIO_SETTING_FOR_HAND_SET) {
                onCasioSettingForHandSetChanged(aValue);
            } else if (aCharacteristicUuid == GattUuid.CASIO_DATA_REQUEST_SP) {
                onCasioDataRequestSPChanged(aValue);
            } else if (aCharacteristicUuid == GattUuid.CASIO_CONVOY) {
                notifyOnChangeWfsConvoy(aValue);
            } else if (aCharacteristicUuid == GattUuid.CASIO_ALL_FEATURES) {
                notifyOnChangeWfsAllFeatures(aValue);
            } else {
                ret = false;
            }
        } else {
            ret = false;
        }
        return ret;
    }

    /**
     * Routes descriptor-write results. Key commander, BLE setting, hand set and All Features must
     * match the CCC descriptor; Data Request SP and convoy are matched on the characteristic
     * alone.
     */
    @Override
    protected boolean onDescriptorWrite(final GattUuid aServiceUuid,
                                        final GattUuid aCharacteristicUuid,
                                        final GattUuid aDescriptorUuid,
                                        final int aStatus) {
        boolean ret = true;
        if (aServiceUuid == GattUuid.CASIO_WATCH_FEATURES_SERVICE) {
            if (aCharacteristicUuid == GattUuid.CASIO_DESTINATION_OF_KEY_COMMANDER &&
                    aDescriptorUuid == GattUuid.CCC) {
                notifyOnWriteDestinationOfKeyCommanderCcc(aStatus, true);
            } else if (aCharacteristicUuid == GattUuid.CASIO_SETTING_FOR_BLE &&
                    aDescriptorUuid == GattUuid.CCC) {
                notifyOnWriteWfsSettingForBLECcc(aStatus, true);
            } else if (aCharacteristicUuid == GattUuid.CASIO_SETTING_FOR_HAND_SET &&
                    aDescriptorUuid == GattUuid.CCC) {
                notifyOnWriteWfsSettingForHandSetCcc(aStatus, true);
            } else if (aCharacteristicUuid == GattUuid.CASIO_DATA_REQUEST_SP) {
                notifyOnWriteWfsDataRequestSPCcc(aStatus);
            } else if (aCharacteristicUuid == GattUuid.CASIO_CONVOY) {
                // Puts back the write type that writeEnabledCasioConvoyNotification saved before
                // it forced WRITE_TYPE_DEFAULT. Resetting to -1 afterwards makes the restore
                // happen once per enable/disable request.
                if (mConvoyWriteType != -1) {
                    BluetoothGattService service = getService(GattUuid.CASIO_WATCH_FEATURES_SERVICE);
                    if (service != null) {
                        BluetoothGattCharacteristic charac = service.getCharacteristic(BleConstants.GattUuid.CASIO_CONVOY.getUuid());
                        if (charac != null) {
                            charac.setWriteType(mConvoyWriteType);
                        }
                    }
                    mConvoyWriteType = -1;
                }
                notifyOnWriteWfsConvoyCcc(aStatus);
            } else if (aCharacteristicUuid == GattUuid.CASIO_ALL_FEATURES &&
                    aDescriptorUuid == GattUuid.CCC) {
                notifyOnWriteWfsAllFeaturesCcc(aStatus);
            } else {
                ret = false;
            }
        } else {
            ret = false;
        }
        return ret;
    }

    /**
     * Add listener.
     * @param aListener
     */
    public void addListener(final RemoteWatchFeatureServiceListenerBase aListener) {
        // No duplicate check: a listener added twice is called twice per event until removed
        // twice, since remove drops only the first match.
        mListeners.add(aListener);
    }

    /**
     * Remove listener.
     * @param aListener
     */
    public void removeListener(final RemoteWatchFeatureServiceListenerBase aListener) {
        mListeners.remove(aListener);
    }

    /**
     * Every notify method below follows one pattern: copy the current listeners into a new
     * ArrayList and call each in order. A callback that adds or removes listeners therefore only
     * affects the next event.
     */
    private void notifyOnWriteWfsDestinationOfKeyCommander(final int aStatus, final boolean aFindCharacteristic) {
        for (RemoteWatchFeatureServiceListenerBase listener :
                new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteDestinationOfKeyCommander(aStatus, aFindCharacteristic);
        }
    }

    /**
     * aFindCharacteristic reaches listeners unchanged. The read path passes true;
     * readCasioDestinationOfKeyCommander passes false with a null value when the read could not be
     * issued.
     */
    private void notifyOnReadWfsDestinationOfKeyCommander(final int aStatus, final String aValue, final boolean aFindCharacteristic) {
        for (RemoteWatchFeatureServiceListenerBase listener :
                new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onReadDestinationOfKeyCommander(aStatus, aValue, aFindCharacteristic);
        }
    }

    private void notifyOnWriteDestinationOfKeyCommanderCcc(final int aStatus, final boolean aFindDescriptor) {
        for (RemoteWatchFeatureServiceListenerBase listener :
                new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteDestinationOfKeyCommanderCcc(aStatus, aFindDescriptor);
        }
    }

    private void notifyOnChangeDestinationOfKeyCommander(final String aValue) {
        for (RemoteWatchFeatureServiceListenerBase listener :
                new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onChangedDestinationOfKeyCommander(aValue);
        }
    }

    private void notifyOnWriteWfsDstFlag(final int aStatus) {
        for (RemoteWatchFeatureServiceListenerBase listener :
                new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteDstFlag(aStatus);
        }
    }

    private void notifyOnReadWfsDstFlag(final int aStatus, final byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase listener :
                new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onReadDstFlag(aStatus, aValue);
        }
    }

    private void notifyOnReadWfsBLEFeatures(final int aStatus, final byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase listener :
                new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onReadBLEFeatures(aStatus, aValue);
        }
    }

    private void notifyOnWriteWfsSettingForBLE(final int aStatus, final boolean aFindCharacteristic) {
        for (RemoteWatchFeatureServiceListenerBase listener :
                new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteSettingForBLE(aStatus, aFindCharacteristic);
        }
    }

    private void notifyOnReadWfsSettingForBLE(final int aStatus, final byte[] aValue, final boolean aFindCharacteristic) {
        for (RemoteWatchFeatureServiceListenerBase listener :
                new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onReadSettingForBLE(aStatus, aValue, aFindCharacteristic);
        }
    }

    private void notifyOnWriteWfsSettingForBLECcc(final int aStatus, final boolean aFindDescriptor) {
        for (RemoteWatchFeatureServiceListenerBase listener :
                new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteWfsSettingForBLECcc(aStatus, aFindDescriptor);
        }
    }

    /**
     * Called only from onCasioSettingForBLEChanged, after that method's model-specific handling
     * has run.
     */
    private void notifyOnChangeSettingForBLE(final byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase listener :
                new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onChangedSettingForBLE(aValue);
        }
    }

    private void notifyOnWriteWfsSettingForALM(final int aStatus) {
        for (RemoteWatchFeatureServiceListenerBase listener :
                new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteSettingForALM(aStatus);
        }
    }

    private void notifyOnReadWfsSettingForALM(final int aStatus, final byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase listener :
                new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onReadSettingForALM(aStatus, aValue);
        }
    }

    private void notifyOnWriteWfsSettingForTMR(final int aStatus) {
        for (RemoteWatchFeatureServiceListenerBase listener :
                new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteSettingForTMR(aStatus);
        }
    }

    private void notifyOnReadWfsSettingForTMR(final int aStatus, final byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase listener :
                new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onReadSettingForTMR(aStatus, aValue);
        }
    }

    private void notifyOnWriteWfsSettingForBasic(final int aStatus) {
        for (RemoteWatchFeatureServiceListenerBase listener :
                new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteSettingForBasic(aStatus);
        }
    }

    private void notifyOnReadWfsSettingForBasic(final int aStatus, final byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase listener :
                new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onReadSettingForBasic(aStatus, aValue);
        }
    }

    private void notifyOnWriteWfsSettingForHandSetCcc(final int aStatus, final boolean aFindDescriptor) {
        for (RemoteWatchFeatureServiceListenerBase listener :
                new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteWfsSettingForHandSetCcc(aStatus, aFindDescriptor);
        }
    }

    /**
     * The list is built fresh by onCasioSettingForHandSetChanged and the same list object is
     * handed to every listener, so one listener changing it would be seen by the ones after it.
     */
    private void notifyOnChangeWfsSettingForHandSet(final List<HandSetCommand> aCommands) {
        for (RemoteWatchFeatureServiceListenerBase listener :
                new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onChangedWfsSettingForHandSet(aCommands);
        }
    }

    private void notifyOnWriteWfsSettingForHandSet(final int aStatus) {
        for (RemoteWatchFeatureServiceListenerBase listener :
                new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteSettingForHandSet(aStatus);
        }
    }

    private void notifyOnWriteWfsSettingForSTW(final int aStatus) {
        for (RemoteWatchFeatureServiceListenerBase listener :
                new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteSettingForSTW(aStatus);
        }
    }

    private void notifyOnReadWfsSettingForSTW(final int aStatus, final int aValue) {
        for (RemoteWatchFeatureServiceListenerBase listener :
                new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onReadSettingForSTW(aStatus, aValue);
        }
    }

    private void notifyOnWriteWfsDataRequestSPCcc(final int aStatus) {
        for (RemoteWatchFeatureServiceListenerBase listener :
                new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteDataRequestSPCcc(aStatus);
        }
    }

    /**
     * Length and unit arrive already decoded from their little-endian bytes; either is 0 when the
     * notification was too short to carry it.
     */
    private void notifyOnChangeWfsDataRequestSP(final byte aCommands, final byte aCategories, final int aLength, final int aUnit) {
        for (RemoteWatchFeatureServiceListenerBase listener :
                new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onChangedDataRequestSP(aCommands, aCategories, aLength, aUnit);
        }
    }

    private void notifyOnWriteWfsDataRequestSP(final int aStatus) {
        for (RemoteWatchFeatureServiceListenerBase listener :
                new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteDataRequestSP(aStatus);
        }
    }

    private void notifyOnWriteWfsConvoyCcc(final int aStatus) {
        for (RemoteWatchFeatureServiceListenerBase listener :
                new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteConvoyCcc(aStatus);
        }
    }

    private void notifyOnChangeWfsConvoy(final byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase listener :
                new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onChangedConvoy(aValue);
        }
    }

    private void notifyOnWriteWfsConvoy(final int aStatus) {
        for (RemoteWatchFeatureServiceListenerBase listener :
                new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteConvoy(aStatus);
        }
    }

    private void notifyOnWriteWfsDstWatchState(final int aStatus) {
        for (RemoteWatchFeatureServiceListenerBase listener :
                new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteDstWatchState(aStatus);
        }
    }

    private void notifyOnReadWfsDstWatchState(final int aStatus, final byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase listener :
                new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onReadDstWatchState(aStatus, aValue);
        }
    }

    private void notifyOnWriteWfsDstSetting(final int aStatus) {
        for (RemoteWatchFeatureServiceListenerBase listener :
                new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteDstSetting(aStatus);
        }
    }

    private void notifyOnReadWfsDstSetting(final int aStatus, final byte[] aValue) {
        for (RemoteWatchFeatureServiceListenerBase listener :
                new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onReadDstSetting(aStatus, aValue);
        }
    }

    private void notifyOnWriteWfsCityName(final int aStatus) {
        for (RemoteWatchFeatureServiceListenerBase listener :
                new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteCityName(aStatus);
        }
    }

    private void notifyOnWriteWfsDstVersion(final int aStatus) {
        for (RemoteWatchFeatureServiceListenerBase listener :
                new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteDstVersion(aStatus);
        }
    }

    /**
     * Receives the unsigned version from onReadWfsDstVersion, or -1 when readCasioDstVersion could
     * not issue the read.
     */
    private void notifyOnReadWfsDstVersion(final int aStatus, final int aVersion) {
        for (RemoteWatchFeatureServiceListenerBase listener :
                new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onReadDstVersion(aStatus, aVersion);
        }
    }

    private void notifyOnWriteWfsDstTransaction(final int aStatus) {
        for (RemoteWatchFeatureServiceListenerBase listener :
                new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteDstTransaction(aStatus);
        }
    }

    /**
     * aMatch is true only when the watch reported this app's stored ID with the Android OS byte;
     * see onReadWfsAppInformation.
     */
    private void notifyOnReadWfsAppInformation(final int aStatus, final boolean aMatch) {
        for (RemoteWatchFeatureServiceListenerBase listener :
                new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onReadAppInformation(aStatus, aMatch);
        }
    }

    private void notifyOnWriteWfsAppInformation(final int aStatus) {
        for (RemoteWatchFeatureServiceListenerBase listener :
                new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteAppInformation(aStatus);
        }
    }

    private void notifyOnWriteWfsWatchName(final int aStatus) {
        for (RemoteWatchFeatureServiceListenerBase listener :
                new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteWatchName(aStatus);
        }
    }

    private void notifyOnReadWfsWatchName(final int aStatus, final String aWatchName) {
        for (RemoteWatchFeatureServiceListenerBase listener :
                new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onReadWatchName(aStatus, aWatchName);
        }
    }

    private void notifyOnWriteWfsReadRequestForAllFeatures(final int aStatus) {
        for (RemoteWatchFeatureServiceListenerBase listener :
                new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteReadRequestForAllFeatures(aStatus);
        }
    }

    private void notifyOnWriteWfsAllFeaturesCcc(final int aStatus) {
        for (RemoteWatchFeatureServiceListenerBase listener :
                new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteAllFeaturesCcc(aStatus);
        }
    }

    /**
     * Splits a notification into a leading class byte and the rest. For example, [0x05, 0x01,
     * 0x02] yields class 5 and body [1, 2]. A null or empty payload yields class -1 and an empty
     * body, so listeners never get null.
     */
    private void notifyOnChangeWfsAllFeatures(final byte[] aValue) {
        byte cls;
        byte[] value;
        if (aValue != null && aValue.length > 0) {
            cls = aValue[0];
            value = Arrays.copyOfRange(aValue, 1, aValue.length);
        } else {
            cls = (byte) -1;
            value = new byte[0];
        }
        for (RemoteWatchFeatureServiceListenerBase listener :
                new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onChangedAllFeatures(cls, value);
        }
    }

    /**
     * Reads back the characteristic's cached value, which holds the bytes last written, and strips
     * the class byte that writeAllFeatures put in front. The failed-issue path in writeAllFeatures
     * reaches here too and reports whatever value is cached at that point.
     */
    private void notifyOnWriteWfsAllFeatures(final int aStatus) {
        BluetoothGattCharacteristic charac = getCharacteristic(GattUuid.CASIO_ALL_FEATURES);
        byte[] value = charac != null ? charac.getValue() : null;
        if (value != null && value.length > 0) {
            value = Arrays.copyOfRange(value, 1, value.length);
        } else {
            value = new byte[0];
        }
        for (RemoteWatchFeatureServiceListenerBase listener :
                new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners)) {
            listener.onWriteAllFeatures(aStatus, value);
        }
    }

    /**
     * Write Destination of Key Commander (WFS).
     * @param aValue            Value.
     * @param aIsAppControl     App-Control flag.
     */
    public void writeCasioDestinationOfKeyCommander(final String aValue, final boolean aIsAppControl) {
        // A null destination is sent as the literal DKC_NAP, so the watch always gets a non-empty
        // value and the log shows what was sent.
        final String val = aValue == null ? DKC_NAP : aValue;
        final byte[] value = GshockplusUtil.getBytes(val);
        boolean success = true;
        // Both branches write the same bytes; they differ only in the extra argument handed to the
        // base class overload: a waiting type for app-controlled writes, or the All Features class
        // constant otherwise.
        if (aIsAppControl) {
            success = writeCharacteristic(BleConstants.GattUuid.CASIO_DESTINATION_OF_KEY_COMMANDER,
                    value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT,
                    BluetoothGattWrapper.WaitingType.WRITE_APP_CONTROL);
        } else {
            success = writeCharacteristic(BleConstants.GattUuid.CASIO_DESTINATION_OF_KEY_COMMANDER,
                    value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT,
                    RemoteCasioAllFeaturesServer.CLASS_WATCH_FEATURE_SERVICE_DESTINATION_OF_KEY_COMMANDER);
        }
        Log.d(Log.Tag.BLUETOOTH, "writeWfsDestinationOfKeyCommander() success=" + success + ", value=" + val);
        // Issue failure is reported synchronously with aFindCharacteristic false, so listeners can
        // tell it apart from a GATT error that arrives later.
        if (!success) {
            notifyOnWriteWfsDestinationOfKeyCommander(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED, false);
        }
    }

    /**
     * Read Destination of Key Commander (WFS).
     */
    public void readCasioDestinationOfKeyCommander() {
        boolean success = readCharacteristic(BleConstants.GattUuid.CASIO_DESTINATION_OF_KEY_COMMANDER,
                RemoteCasioAllFeaturesServer.CLASS_WATCH_FEATURE_SERVICE_DESTINATION_OF_KEY_COMMANDER);
        Log.d(Log.Tag.BLUETOOTH, "readCasioDestinationOfKeyCommander() success=" + success);
        if (!success) {
            notifyOnReadWfsDestinationOfKeyCommander(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED, null, false);
        }
    }

    /**
     * Write Enabled of Destination of Key Commander (WFS).
     * @param aEnable   Enabled flag.
     */
    public void writeEnabledCasioDestinationOfKeyCommanderIndication(final boolean aEnable) {
        // Enabling uses the indication value while disabling uses the generic disable value; the
        // other CCC writers in this service follow the same rule for indication characteristics.
        final byte[] value = aEnable ? BleConstants.ENABLE_INDICATION_VALUE : BleConstants.DISABLE_NOTIFICATION_VALUE;
        boolean success = writeDescriptor(BleConstants.GattUuid.CASIO_DESTINATION_OF_KEY_COMMANDER,
                BleConstants.GattUuid.CCC,
                value
        );
        Log.d(Log.Tag.BLUETOOTH, "writeEnabledCasioDestinationOfKeyCommanderIndication() success=" + success);
        if (!success) {
            notifyOnWriteDestinationOfKeyCommanderCcc(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED, false);
        }
    }

    /**
     * Write DST Flag (WFS).
     * @param aValue    Value.
     */
    public void writeCasioDstFlag(final byte[] aValue) {
        // Unlike most writers here, DST Flag uses the overload without an All Features class
        // argument.
        boolean success = writeCharacteristic(BleConstants.GattUuid.CASIO_DST_FLAG,
                aValue, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        Log.d(Log.Tag.BLUETOOTH, "writeCasioDstFlag() success=" + success);
        if (!success) {
            notifyOnWriteWfsDstFlag(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
        }
    }

    /**
     * Read DST Flag (WFS).
     */
    public void readCasioDstFlag() {
        boolean success = readCharacteristic(BleConstants.GattUuid.CASIO_DST_FLAG);
        Log.d(Log.Tag.BLUETOOTH, "readCasioDstFlag() success=" + success);
        if (!success) {
            // A failed read is reported with an empty array rather than null, so listeners may
            // index-check without a null check.
            notifyOnReadWfsDstFlag(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED, new byte[0]);
        }
    }

    /**
     * Event of Changed Setting for BLE of BLE Casio Watch Features Service (WFS).
     * @param aValue    Value
     */
    private void onCasioSettingForBLEChanged(final byte[] aValue) {
        Log.d(Log.Tag.BLUETOOTH, "onCasioSettingForBLEChanged " + Arrays.toString(aValue));
        // Extra handling runs only when the pushed BLE setting has the availability-confirmation
        // bit set and the connected device is one particular model. Listeners are notified
        // afterwards in every case.
        if (isBLEAvailabilityConfirmationEnable(aValue)) {
            GshockplusUtil.DeviceType deviceType = mGattClientService.getConnectionDeviceType();
            if (deviceType == GshockplusUtil.DeviceType.GMIX_GBA_400) {
                // If the companion application is installed, a broadcast with argument 2 is sent;
                // otherwise a long alert with the text "*FAILED" is written through the more-alert
                // service, if that service exists.
                if (GMix.isInstalledApplication(mGattClientService)) {
                    GMix.sendGMixBroadcast(mGattClientService, getDevice(), 2);
                } else {
                    RemoteMoreAlertNotificationService mans = mGattClientService.getMoreAlertNotificationService();
                    if (mans != null) {
                        mans.writeMoreAlertForLong((byte) 10, (byte) 1, "*FAILED");
                    }
                }
            }
        }

        notifyOnChangeSettingForBLE(aValue);
    }

    /**
     * Write Enabled of Setting for BLE (WFS).
     * @param aEnable   Enabled flag.
     */
    public void writeEnabledCasioSettingForBLEIndication(final boolean aEnable) {
        final byte[] value = aEnable ? BleConstants.ENABLE_INDICATION_VALUE : BleConstants.DISABLE_NOTIFICATION_VALUE;
        boolean success = writeDescriptor(BleConstants.GattUuid.CASIO_SETTING_FOR_BLE, BleConstants.GattUuid.CCC, value);
        Log.d(Log.Tag.BLUETOOTH, "writeEnabledCasioSettingForBLEIndication() success=" + success);
        if (!success) {
            notifyOnWriteWfsSettingForBLECcc(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED, false);
        }
    }

    /**
     * Read BLE-Features (WFS).
     */
    public void readCasioBLEFeatures() {
        boolean success = readCharacteristic(BleConstants.GattUuid.CASIO_BLE_FEATURES,
                RemoteCasioAllFeaturesServer.CLASS_WATCH_FEATURE_SERVICE_BLE_FEATURE);
        Log.d(Log.Tag.BLUETOOTH, "readCasioBLEFeatures() success=" + success);
        if (!success) {
            notifyOnReadWfsBLEFeatures(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED, new byte[0]);
        }
    }

    /**
     * Write Setting for BLE (WFS).
     * @param aValue    Value.
     */
    public void writeCasioSettingForBLE(final byte[] aValue) {
        // Works on a copy so the auto-reconnect adjustment below never changes the caller's array;
        // note aValue must be non-null.
        final byte[] value = Arrays.copyOf(aValue, aValue.length);

        GshockplusUtil.DeviceType deviceType = mGattClientService.getConnectionDeviceType();
        // Mutates the copy's reconnect hour and minute and, as a side effect, stores the chosen
        // time for this watch in the database.
        setEnableAutoReconnectTime(value, deviceType);

        boolean success = writeCharacteristic(BleConstants.GattUuid.CASIO_SETTING_FOR_BLE,
                value,
                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT,
                RemoteCasioAllFeaturesServer.CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_BLE);
        Log.d(Log.Tag.BLUETOOTH, "writeWfsSettingForBLE() success=" + success);
        if (!success) {
            notifyOnWriteWfsSettingForBLE(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED, false);
        }
    }

    /**
     * Set Enable AutoReconnect Time.
     * @param aValue        Setting Value of BLE
     * @param aDeviceType   The device type to write value.
     */
    private void setEnableAutoReconnectTime(final byte[] aValue, final GshockplusUtil.DeviceType aDeviceType) {
        // Spreads this watch's auto-reconnect times away from those of other paired watches, both
        // this app's and those exposed by another app's content provider. It converts the setting
        // to minutes of the day, expands every watch's time into all its daily slots, and moves
        // this watch forward 2 minutes at a time until none of its slots equals any other watch's
        // slot. The result is written back into aValue and stored in WatchInfo.
        GshockplusApplicationBase application = (GshockplusApplicationBase) mGattClientService.getApplication();
        GshockplusDBHelper dbHelper = application.getDBHelper();
        BluetoothDevice device = getDevice();
        // This type, from stored watch info, is used only to expand this watch's own slots;
        // aDeviceType, from the connection, picks the byte offsets and the move-hand rule.
        GshockplusUtil.DeviceType deviceType = mGattClientService.getWatchInfo(device).getDeviceType();

        // Stays -1 when the setting has auto reconnect disabled, and that -1 is what gets stored
        // for this watch at the end.
        int autoConnectTime = -1;
        if (isBLEAutoReconnectEnable(aValue, aDeviceType)) {
            // Minute of the day: for example hour 5 and minute 30 give 330.
            autoConnectTime = getBLEAutoReconnectHour(aValue, aDeviceType) * 60
                    + getBLEAutoReconnectMinute(aValue, aDeviceType);
            List<Integer> allTimeList = new ArrayList<Integer>();

            List<WatchInfo> watchInfoList = dbHelper.getPairedWatchInfoList();
            for (WatchInfo watchInfo : watchInfoList) {
                // Skips this watch's own record so its old time cannot collide with itself.
                if (!device.equals(watchInfo.getDevice())) {
                    for (int time : getAllAutoConnectTime(watchInfo.getDeviceType(), watchInfo.getAutoConnectTime())) {
                        allTimeList.add(time);
                    }
                }
            }

            // Adds times from the other app's provider. Any exception from the query or cursor is
            // logged and ignored, so those times are simply left out; the finally block closes the
            // cursor on every path.
            Uri uri = GshockplusContentProvider.getOtherAppPairedWatchUri(mGattClientService);
            ContentResolver cr = mGattClientService.getContentResolver();
            Cursor c = null;
            try {
                c = cr.query(uri, null, null, null, null);
                if (c != null) {
                    final int INDEX_DEVICE_NAME = c.getColumnIndex("device_name");
                    final int INDEX_AUTO_CONNECT_TIME = c.getColumnIndex("auto_connect_time");
                    while (c.moveToNext()) {
                        String deviceName = c.getString(INDEX_DEVICE_NAME);
                        // The device type is derived from the stored name; a null type expands to
                        // just the one stored time in getAllAutoConnectTime.
                        GshockplusUtil.DeviceType devType = GshockplusUtil.DeviceType.getDeviceType(deviceName);
                        int time = c.getInt(INDEX_AUTO_CONNECT_TIME);
                        for (int min : getAllAutoConnectTime(devType, time)) {
                            allTimeList.add(min);
                        }
                    }
                }
            } catch (Exception e) {
                Log.w(Log.Tag.OTHER, "catch:", e);
            } finally {
                if (c != null) {
                    c.close();
                }
            }

            // The move-hand rule is applied before checking for collisions, so the first candidate
            // already avoids 0:00-0:04 on those devices.
            autoConnectTime = getEnableAutoReconnectTimeOnMoveHand(autoConnectTime, aDeviceType);

            // All daily slots of the candidate; a watch that adjusts four times a day at 0:30 has
            // slots at 30, 390, 750 and 1110.
            int[] allMinute = getAllAutoConnectTime(deviceType, autoConnectTime);
            final int first = autoConnectTime;
            for (int i = 0; i < allTimeList.size(); i++) {
                int min = allTimeList.get(i);
                boolean matched = false;
                for (int m : allMinute) {
                    if (m == min) {
                        matched = true;
                        break;
                    }
                }

                if (matched) {
                    // Moves the candidate 2 minutes later, wrapping at 1440; for example 1439
                    // (23:59) becomes 1 (0:01), which the next line may lift to 5 on move-hand
                    // devices.
                    autoConnectTime = (autoConnectTime + 2) % (int) TimeUnit.DAYS.toMinutes(1);
                    autoConnectTime = getEnableAutoReconnectTimeOnMoveHand(autoConnectTime, aDeviceType);
                    allMinute = getAllAutoConnectTime(deviceType, autoConnectTime);
                    // Setting i to -1 restarts the scan at index 0 after the loop increment,
                    // because the new candidate must be checked against every other time again.
                    i = -1;
                    // Stops once the candidate comes back to the starting value, leaving the start
                    // value in place.
                    if (first == autoConnectTime) break;
                }
            }

            // Hour and minute come from the final minute of the day, for example 332 gives 5:32.
            // setBLEAutoReconnectHour keeps the enable bit as it was.
            setBLEAutoReconnectHour(aValue, autoConnectTime / 60, aDeviceType);
            setBLEAutoReconnectMinute(aValue, autoConnectTime % 60, aDeviceType);
        }

        // The time is stored for this watch even when auto reconnect is disabled (-1), but written
        // to the database only if the watch is paired.
        WatchInfo watchInfo = mGattClientService.getWatchInfo(device);
        watchInfo.setAutoConnectTime(autoConnectTime);
        if (watchInfo.isPaired()) {
            dbHelper.insertOrUpdatePairedWatchInfo(watchInfo);
        }
    }

    /**
     * Expands one time into count evenly spaced slots across the day, count coming from the device
     * type's time-adjustment count. For example, count 4 and time 30 give an interval of 360 and
     * slots 30, 390, 750 and 1110, each taken modulo 1440. A null type yields just the input time.
     */
    private static int[] getAllAutoConnectTime(GshockplusUtil.DeviceType aDeviceType, int aAutoConnectTime) {
        int[] ret;

        if (aDeviceType == null) {
            ret = new int[] {aAutoConnectTime};
        } else {
            int count = aDeviceType.getTimeAdjustmentCount();
            ret =  new int[count];

            int minutesOnDay = (int) TimeUnit.DAYS.toMinutes(1);
            int interval = minutesOnDay / count;
            for (int i = 0; i < count; i++) {
                ret[i] = (interval * i + aAutoConnectTime) % minutesOnDay;
            }
        }

        return ret;
    }

    /**
     * Get enable autoreconnect time on move hand. Times from 0:00 to 0:04 become 0:05
     * for devices that move their hands on change of day.
     * @param aMinute       Minute.
     * @param aDeviceType   The device type to write value.
     * @return ret          OnMoveHand AutoReconnect Time.
     */
    private int getEnableAutoReconnectTimeOnMoveHand(final int aMinute, final GshockplusUtil.DeviceType aDeviceType) {
        // Hour and minute are split by integer division, so only minutes of the day 0 through 4
        // are changed; 3 becomes 5, while 65 (1:05) is returned unchanged.
        int ret = aMinute;
        int hour = aMinute / 60;
        int minute = aMinute % 60;
        if (aDeviceType != null && aDeviceType.isMoveHandOnChangeDay() &&
                hour == 0 && minute >= 0 && minute < 5) {
            ret = 5;
        }
        return ret;
    }

    /**
     * Write Setting for BLE (WFS) for disconnect request.
     * @param aValue    Value.
     */
    public void writeCasioSettingForBLEForDisconnect(final byte[] aValue) {
        // Copies the caller's setting and sets only the terminate byte at index 9, so the array
        // must be at least 10 bytes long. Unlike writeCasioSettingForBLE, no auto-reconnect
        // adjustment is made.
        final byte[] value = Arrays.copyOf(aValue, aValue.length);
        value[WFS_BLE_TERMINATE_REQUEST_OFFSET] = WFS_BLE_TERMINATE_REQUEST;
        boolean success = writeCharacteristic(BleConstants.GattUuid.CASIO_SETTING_FOR_BLE,
                value,
                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT,
                RemoteCasioAllFeaturesServer.CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_BLE);
        Log.d(Log.Tag.BLUETOOTH, "writeCasioSettingForBLEForDisconnect() success=" + success);
        if (!success) {
            notifyOnWriteWfsSettingForBLE(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED, false);
        }
    }

    /**
     * Read Setting for BLE (WFS).
     */
    public void readCasioSettingForBLE() {
        boolean success = readCharacteristic(BleConstants.GattUuid.CASIO_SETTING_FOR_BLE,
                RemoteCasioAllFeaturesServer.CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_BLE);
        Log.d(Log.Tag.BLUETOOTH, "readCasioSettingForBLE() success=" + success);
        if (!success) {
            notifyOnReadWfsSettingForBLE(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED, new byte[0], false);
        }
    }

    /**
     * Write Setting for ALM (WFS).
     * @param aValue    Value.
     */
    public void writeCasioSettingForALM(final byte[] aValue) {
        // On five-alarm devices with a full 20-byte value, the alarms go out as two writes: bytes
        // 0-3 (alarm 1) under the ALM_1 class, then bytes 4-19 (alarms 2-5) under ALM_2. A shorter
        // value falls through to the single write below.
        if (isUseSettingForALM2() && aValue.length >= 20) {
            byte[] value = Arrays.copyOfRange(aValue, 0, 4);
            boolean success = writeCharacteristic(BleConstants.GattUuid.CASIO_SETTING_FOR_ALM,
                    value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT,
                    RemoteCasioAllFeaturesServer.CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_ALM_1);
            Log.d(Log.Tag.BLUETOOTH, "writeWfsSettingForALM1() success=" + success);
            if (!success) {
                notifyOnWriteWfsSettingForALM(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
            }
            // The second part is queued only if the first was accepted, so a failed first write
            // produces exactly one failure notification.
            if (success) {
                value = Arrays.copyOfRange(aValue, 4, 20);
                success = writeCharacteristic(BleConstants.GattUuid.CASIO_SETTING_FOR_ALM,
                        value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT,
                        RemoteCasioAllFeaturesServer.CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_ALM_2);
                Log.d(Log.Tag.BLUETOOTH, "writeWfsSettingForALM2() success=" + success);
                if (!success) {
                    notifyOnWriteWfsSettingForALM(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
                }
            }
        } else {
            boolean success = writeCharacteristic(BleConstants.GattUuid.CASIO_SETTING_FOR_ALM,
                    aValue,
                    BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT,
                    RemoteCasioAllFeaturesServer.CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_ALM_1);
            Log.d(Log.Tag.BLUETOOTH, "writeWfsSettingForALM() success=" + success);
            if (!success) {
                notifyOnWriteWfsSettingForALM(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
            }
        }
    }

    /**
     * Read Setting for ALM (WFS).
     */
    public void readCasioSettingForALM() {
        // Mirrors the write: on five-alarm devices two reads are queued under the ALM_1 and ALM_2
        // classes, the second only if the first was accepted, and each read result reaches
        // listeners separately.
        if (isUseSettingForALM2()) {
            boolean success = readCharacteristic(BleConstants.GattUuid.CASIO_SETTING_FOR_ALM,
                    RemoteCasioAllFeaturesServer.CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_ALM_1);
            Log.d(Log.Tag.BLUETOOTH, "readCasioSettingForALM1() success=" + success);
            if (!success) {
                notifyOnReadWfsSettingForALM(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED, new byte[0]);
            }
            if (success) {
                success = readCharacteristic(BleConstants.GattUuid.CASIO_SETTING_FOR_ALM,
                        RemoteCasioAllFeaturesServer.CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_ALM_2);
                Log.d(Log.Tag.BLUETOOTH, "readCasioSettingForALM2() success=" + success);
                if (!success) {
                    notifyOnReadWfsSettingForALM(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED, new byte[0]);
                }
            }
        } else {
            boolean success = readCharacteristic(BleConstants.GattUuid.CASIO_SETTING_FOR_ALM,
                    RemoteCasioAllFeaturesServer.CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_ALM_1);
            Log.d(Log.Tag.BLUETOOTH, "readCasioSettingForALM() success=" + success);
            if (!success) {
                notifyOnReadWfsSettingForALM(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED, new byte[0]);
            }
        }
    }

    /**
     * True only when the base class reports use of All Features and the device type opts into the
     * five-alarm setting; a null device type gives false.
     */
    public boolean isUseSettingForALM2() {
        GshockplusUtil.DeviceType deviceType = getDeviceType();
        return isUsedAllFeatures() && deviceType != null && deviceType.isUse5AlmSetting();
    }

    /**
     * Write Setting for TMR (WFS).
     * @param aValue    Value.
     */
    public void writeCasioSettingForTMR(final byte[] aValue) {
        // The timer value is sent as given; the WFS_TMR_* offsets describe its hour, minute,
        // second and state bytes.
        boolean success = writeCharacteristic(BleConstants.GattUuid.CASIO_SETTING_FOR_TMR,
                aValue,
                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT,
                RemoteCasioAllFeaturesServer.CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_TMR);
        Log.d(Log.Tag.BLUETOOTH, "writeWfsSettingForTMR() success=" + success);
        if (!success) {
            notifyOnWriteWfsSettingForTMR(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
        }
    }

    /**
     * Read Setting for TMR (WFS).
     */
    public void readCasioSettingForTMR() {
        boolean success = readCharacteristic(BleConstants.GattUuid.CASIO_SETTING_FOR_TMR,
                RemoteCasioAllFeaturesServer.CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_TMR);
        Log.d(Log.Tag.BLUETOOTH, "readCasioSettingForTMR() success=" + success);
        if (!success) {
            notifyOnReadWfsSettingForTMR(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED, new byte[0]);
        }
    }

    /**
     * Write Setting for Basic (WFS).
     * @param aValue    Value.
     */
    public void writeCasioSettingForBasic(final byte[] aValue) {
        boolean success = writeCharacteristic(BleConstants.GattUuid.CASIO_SETTING_FOR_BASIC,
                aValue,
                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT,
                RemoteCasioAllFeaturesServer.CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_BASIC);
        Log.d(Log.Tag.BLUETOOTH, "writeWfsSettingForBasic() success=" + success);
        if (!success) {
            notifyOnWriteWfsSettingForBasic(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
        }
    }

    /**
     * Read Setting for Basic (WFS).
     */
    public void readCasioSettingForBasic() {
        boolean success = readCharacteristic(BleConstants.GattUuid.CASIO_SETTING_FOR_BASIC,
                RemoteCasioAllFeaturesServer.CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_BASIC);
        Log.d(Log.Tag.BLUETOOTH, "readCasioSettingForBasic() success=" + success);
        if (!success) {
            notifyOnReadWfsSettingForBasic(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED, new byte[0]);
        }
    }

    /**
     * Write Enable Setting for Hand Set (WFS).
     * @param aEnable   Enable.
     */
    public void writeEnabledCasioSettingForHandSetIndication(final boolean aEnable) {
        final byte[] value = aEnable ? BleConstants.ENABLE_INDICATION_VALUE : BleConstants.DISABLE_NOTIFICATION_VALUE;
        boolean success = writeDescriptor(BleConstants.GattUuid.CASIO_SETTING_FOR_HAND_SET, BleConstants.GattUuid.CCC, value);
        Log.d(Log.Tag.BLUETOOTH, "writeEnabledCasioSettingForHandSetIndication() success=" + success);
        if (!success) {
            notifyOnWriteWfsSettingForHandSetCcc(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED, false);
        }
    }

    /**
     * Event of Changed Setting for Hand Set (WFS).
     * @param aValue    Value.
     */
    private void onCasioSettingForHandSetChanged(final byte[] aValue) {
        // Parses a pushed list of hand commands: byte 0 is the byte length of the commands that
        // follow, and it must be a multiple of 4 and fit within the payload. A bad length is only
        // logged and no listener is called. Byte 0 is read signed, so a negative multiple of 4
        // passes both checks and produces an empty command list.
        if (aValue == null || aValue.length == 0) {
            return;
        }

        Log.d(Log.Tag.BLUETOOTH, "onCasioSettingForHandSetChanged() value=" + Arrays.toString(aValue));

        final int len = aValue[0];
        if (len % WFS_HAND_SET_A_COMMAND_BYTE_SIZE != 0) {
            Log.w(Log.Tag.BLUETOOTH, "WFS/Setting for Hand Set/Invalid len. len=" + len);
        } else if (len + 1 > aValue.length) {
            Log.w(Log.Tag.BLUETOOTH, "WFS/Setting for Hand Set/Invalid value size. len=" + len + ", size=" + aValue.length);
        } else {
            List<HandSetCommand> commands = new ArrayList<HandSetCommand>();
            for (int i = 1; i < len + 1; ) {
                // Command ID and motor share one byte; the counter is 3 bytes, the top byte signed.
                final byte commandIdAndMotor = aValue[i++];
                // For example, bytes [0x12, 0x10, 0x00, 0x00] decode to command ID 2, motor 1 and
                // counter 16, while [0x03, 0xFF, 0xFF, 0xFF] decode to ID 3, motor 0 and counter
                // -1, because the sign of the top byte spreads through the int.
                final int commandId = commandIdAndMotor & WFS_HAND_SET_COMMAND_ID_BIT_MASK;
                final int motor = (commandIdAndMotor & WFS_HAND_SET_MOTOR_BIT_MASK) >>> WFS_HAND_SET_MOTOR_BIT_SHIFT;
                final int counter = ((aValue[i++] & WFS_HAND_SET_COUNTER_BIT_MASK) << WFS_HAND_SET_COUNTER_FIEST_BIT_SHIFT) |
                        ((aValue[i++] & WFS_HAND_SET_COUNTER_BIT_MASK) << WFS_HAND_SET_COUNTER_SECOND_BIT_SHIFT) |
                        (aValue[i++] << WFS_HAND_SET_COUNTER_THIRD_BIT_SHIFT);
                HandSetCommand command = new HandSetCommand(commandId);
                command.setMotor(motor);
                command.setCounter(counter);

                commands.add(command);
            }

            notifyOnChangeWfsSettingForHandSet(commands);
        }
    }

    /**
     * Write Setting for Hand Set (WFS).
     * @param aCommands List of Commands for Hand Set.
     */
    public void writeCasioSettingForHandSet(final List<HandSetCommand> aCommands) {
        // Accepts one to four commands, so the value is at most 17 bytes: a length byte plus four
        // bytes per command. Anything else is reported as unsupported without touching the watch.
        if (aCommands == null || aCommands.size() == 0 || aCommands.size() > 4) {
            Log.w(Log.Tag.BLUETOOTH, "Invalid Hand Set commands. " + aCommands);
            notifyOnWriteWfsSettingForHandSet(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
        } else {
            final int length = aCommands.size() * WFS_HAND_SET_A_COMMAND_BYTE_SIZE;
            final byte[] value = new byte[length + 1];

            int i = 0;
            // The length byte counts command bytes only, not itself; three commands give 12.
            value[i++] = (byte) length;
            for (HandSetCommand command : aCommands) {
                final int commandId = command.getCommandId();
                final int motor = command.getMotor();
                final int counter = command.getCounter();
                // Packs the ID into the low nibble and the motor into the high nibble; ID 2 with
                // motor 1 becomes 0x12. Values wider than 4 bits are cut off by the masks.
                value[i++] = (byte) ((commandId & WFS_HAND_SET_COMMAND_ID_BIT_MASK) |
                        ((motor << WFS_HAND_SET_MOTOR_BIT_SHIFT) & WFS_HAND_SET_MOTOR_BIT_MASK));
                // The counter is written as three bytes, least significant first, so -1 becomes FF
                // FF FF and 16 becomes 10 00 00. Bits above 24 are dropped.
                value[i++] = (byte) ((counter >>> WFS_HAND_SET_COUNTER_FIEST_BIT_SHIFT) & WFS_HAND_SET_COUNTER_BIT_MASK);
                value[i++] = (byte) ((counter >>> WFS_HAND_SET_COUNTER_SECOND_BIT_SHIFT) & WFS_HAND_SET_COUNTER_BIT_MASK);
                value[i++] = (byte) ((counter >>> WFS_HAND_SET_COUNTER_THIRD_BIT_SHIFT) & WFS_HAND_SET_COUNTER_BIT_MASK);
            }

            boolean success = writeCharacteristic(BleConstants.GattUuid.CASIO_SETTING_FOR_HAND_SET,
                    value,
                    BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT,
                    RemoteCasioAllFeaturesServer.CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_HANDSET);
            Log.d(Log.Tag.BLUETOOTH, "writeCasioSettingForHandSet() success=" + success);
            if (!success) {
                notifyOnWriteWfsSettingForHandSet(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
            }
        }
    }

    /**
     * Write Setting for STW (WFS).
     * @param aValue    Value.
     */
    public void writeCasioSettingForSTW(final int aValue) {
        // Splits the distance into decimal digit pairs, least significant first; 123456 gives the
        // pairs 56, 34 and 12, each packed by BleUtil.toBCDFromInt. Digits above the sixth are
        // lost through the final % 100.
        final byte[] value = new byte[3];
        value[WFS_STW_DISTANCE_SECOND_THIRD_DECIMAL_OFFSET] = BleUtil.toBCDFromInt( aValue         % 100);
        value[WFS_STW_DISTANCE_ONES_FIRST_DECIMAL_OFFSET]   = BleUtil.toBCDFromInt((aValue /   100) % 100);
        value[WFS_STW_DISTANCE_HUNDREDS_TENS_OFFSET]        = BleUtil.toBCDFromInt((aValue / 10000) % 100);

        boolean success = writeCharacteristic(BleConstants.GattUuid.CASIO_SETTING_FOR_STW,
                value,
                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT,
                RemoteCasioAllFeaturesServer.CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_STW);
        Log.d(Log.Tag.BLUETOOTH, "writeCasioSettingForSTW() success=" + success);
        if (!success) {
            notifyOnWriteWfsSettingForSTW(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
        }
    }

    /**
     * Read Setting for STW (WFS).
     */
    public void readCasioSettingForSTW() {
        boolean success = readCharacteristic(BleConstants.GattUuid.CASIO_SETTING_FOR_STW,
                RemoteCasioAllFeaturesServer.CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_STW);
        Log.d(Log.Tag.BLUETOOTH, "readCasioSettingForSTW() success=" + success);
        if (!success) {
            // When the read cannot be issued, listeners get -1 as the distance, a value the
            // decoder never produces from a read.
            notifyOnReadWfsSettingForSTW(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED, -1);
        }
    }

    /**
     * Event of Read Setting for STW (WFS).
     * @param aStatus   GATT Status.
     * @param aValue    Value.
     */
    private void onReadWfsSettingForSTW(final int aStatus, final byte[] aValue) {
        // The raw bytes are turned into an integer distance by getWfsSettingForSTWDistance before
        // listeners see them.
        notifyOnReadWfsSettingForSTW(aStatus, getWfsSettingForSTWDistance(aValue));
    }

    /**
     * Enabled Setting for Data Request SP (WFS).
     * @param aEnable   Enable.
     */
    public void writeEnabledCasioDataRequestSPIndication(final boolean aEnable) {
        final byte[] value = aEnable ? BleConstants.ENABLE_INDICATION_VALUE : BleConstants.DISABLE_NOTIFICATION_VALUE;
        boolean success = writeDescriptor(BleConstants.GattUuid.CASIO_DATA_REQUEST_SP, BleConstants.GattUuid.CCC, value);
        Log.d(Log.Tag.BLUETOOTH, "writeEnabledCasioDataRequestSPIndication() success=" + success);
        if (!success) {
            notifyOnWriteWfsDataRequestSPCcc(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
        }
    }

    /**
     * Event of Data Request SP (WFS).
     * @param aValue    Value.
     */
    private void onCasioDataRequestSPChanged(final byte[] aValue) {
        if (aValue == null || aValue.length == 0) {
            return;
        }

        // Fields missing from a short notification default to -1 for the category and 0 for length
        // and unit. For example, [0x00, 0x02, 0x10, 0x27, 0x00] gives command 0, category 2,
        // length 0x2710 = 10000 and unit 0.
        final byte commands     = aValue.length >= 0 ? aValue[0] : (byte) -1;
        final byte categories   = aValue.length > 1 ? aValue[1] : (byte) -1;
        final int length        = aValue.length > 4 ?
                        (((int) aValue[2] & 0xff) << WFS_DRSP_LENGTH_FIRST_BIT_SHIFT) |
                        (((int) aValue[3] & 0xff) << WFS_DRSP_LENGTH_SECOND_BIT_SHIFT) |
                        (((int) aValue[4] & 0xff) << WFS_DRSP_LENGTH_THIRD_BIT_SHIFT) : 0;
        final int unit          = aValue.length > 6 ?
                        (((int) aValue[5] & 0xff) << WFS_DRSP_UNIT_FIRST_BIT_SHIFT) |
                        (((int) aValue[6] & 0xff) << WFS_DRSP_UNIT_SECOND_BIT_SHIFT) : 0;

        notifyOnChangeWfsDataRequestSP(commands, categories, length, unit);
    }

    /**
     * Write Data Request SP (WFS).
     * @param aCommands     Commands.
     * @param aCategories   Categories.
     * @param aLength       Length.
     */
    public void writeCasioDataRequestSP(final byte aCommands, final byte aCategories, final int aLength) {
        // Builds a five-byte request with no unit field. The length is written as 24 bits, least
        // significant first, so 300 becomes 2C 01 00, and bits above 24 are dropped.
        final byte[] value = new byte[5];
        Arrays.fill(value, (byte) 0x00);
        value[WFS_DRSP_COMMANDS_OFFSET] = aCommands;
        value[WFS_DRSP_CATEGORIES_OFFSET] = aCategories;
        value[WFS_DRSP_LENGTH_FIRST_OFFSET] = (byte) ((aLength >>> WFS_DRSP_LENGTH_FIRST_BIT_SHIFT) & WFS_DRSP_LENGTH_BIT_MASK);
        value[WFS_DRSP_LENGTH_SECOND_OFFSET] = (byte) ((aLength >>> WFS_DRSP_LENGTH_SECOND_BIT_SHIFT) & WFS_DRSP_LENGTH_BIT_MASK);
        value[WFS_DRSP_LENGTH_THIRD_OFFSET] = (byte) ((aLength >>> WFS_DRSP_LENGTH_THIRD_BIT_SHIFT) & WFS_DRSP_LENGTH_BIT_MASK);
        boolean success = writeCharacteristic(BleConstants.GattUuid.CASIO_DATA_REQUEST_SP,
                value,
                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        Log.d(Log.Tag.BLUETOOTH, "writeCasioDataRequestSP() success=" + success);
        if (!success) {
            notifyOnWriteWfsDataRequestSP(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
        }
    }

    /**
     * Enable Convoy Notification (WFS).
     * @param aEnable   Enable.
     */
    public void writeEnabledCasioConvoyNotification(final boolean aEnable) {
        // Saves the convoy characteristic's current write type and forces WRITE_TYPE_DEFAULT while
        // the CCC descriptor is written; onDescriptorWrite puts the saved type back. If the
        // characteristic is absent, nothing is saved and nothing is restored.
        BluetoothGattCharacteristic charac = getCharacteristic(BleConstants.GattUuid.CASIO_CONVOY);
        if (charac != null) {
            mConvoyWriteType = charac.getWriteType();
            charac.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        }
        final byte[] value = aEnable ? BleConstants.ENABLE_NOTIFICATION_VALUE : BleConstants.DISABLE_NOTIFICATION_VALUE;
        boolean success = writeDescriptor(BleConstants.GattUuid.CASIO_CONVOY, BleConstants.GattUuid.CCC, value);
        Log.d(Log.Tag.BLUETOOTH, "writeEnabledCasioConvoyNotification() success=" + success);
        if (!success) {
            notifyOnWriteWfsConvoyCcc(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
        }
    }

    /**
     * Write Convoy (WFS).
     * @param aValue    Value.
     */
    public void writeCasioConvoy(final byte[] aValue) {
        // Convoy chunks are written without response; writeConvoyData still waits for
        // onWriteConvoy for each chunk before sending the next.
        boolean success = writeCharacteristic(BleConstants.GattUuid.CASIO_CONVOY,
                aValue,
                BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        Log.d(Log.Tag.BLUETOOTH, "writeCasioConvoy() success=" + success);
        if (!success) {
            notifyOnWriteWfsConvoy(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
        }
    }

    /**
     * Write Convoy data (WFS).
     * @param aCategories   Categories of DRSP.
     * @param aData         list of write data.
     * @param aListener     Result callback listener.
     */
    public void writeConvoyData(final byte aCategories, final List<byte[]> aData,
            final IWriteConvoyDataListener aListener) {
        // The total byte count of all chunks is sent with both the start and end transaction
        // requests; for example, chunks of 20, 20 and 5 bytes give 45.
        int length = 0;
        for (byte[] rowData : aData) {
            length += rowData.length;
        }

        final int fLength = length;

        // The listener is registered before the start request is issued, so even a synchronous
        // failure from writeCasioDataRequestSP reaches it. While registered it reacts to every
        // Data Request SP and convoy write result on this service, not only its own.
        addListener(new RemoteWatchFeatureServiceListenerBase() {
            // mDataIndex is the chunk being sent. mBeforeWriteConvoy tells the start-transaction
            // acknowledgement apart from the end-transaction one, since both arrive as
            // onWriteDataRequestSP.
            private int mDataIndex = 0;
            boolean mBeforeWriteConvoy = true;

            @Override
            public void onWriteDataRequestSP(final int aStatus) {
                if (aStatus != BluetoothGatt.GATT_SUCCESS) {
                    Log.w(Log.Tag.BLUETOOTH, "Failed to write Data Request SP.");
                    removeListener(this);
                    aListener.onWriteConvoyData(false);
                } else {
                    // The first successful acknowledgement starts the chunks. A later one is the
                    // end acknowledgement and finishes with success. With an empty list, the start
                    // acknowledgement itself finishes and no end request is sent.
                    if (mBeforeWriteConvoy && aData.size() > 0) {
                        mBeforeWriteConvoy = false;
                        mDataIndex = 0;
                        writeCasioConvoy(aData.get(mDataIndex));
                    } else {
                        removeListener(this);
                        aListener.onWriteConvoyData(true);
                    }
                }
            }

            @Override
            public void onWriteConvoy(final int aStatus) {
                if (aStatus != BluetoothGatt.GATT_SUCCESS) {
                    Log.w(Log.Tag.BLUETOOTH, "Failed to write Convoy.");
                    removeListener(this);
                    aListener.onWriteConvoyData(false);
                } else {
                    // Each following chunk is sent 100 ms after the previous one is acknowledged,
                    // on the service handler's thread. When the index passes the last chunk, the
                    // end-transaction request goes out instead.
                    mServiceHandler.postDelayed(new Runnable() {
                        public void run() {
                            mDataIndex++;
                            if (mDataIndex < aData.size()) {
                                writeCasioConvoy(aData.get(mDataIndex));
                            } else {
                                writeCasioDataRequestSP(WFS_DRSP_COMMANDS_END_TRANSACTION,
                                        aCategories, fLength);
                            }
                        }
                    }, 100);
                }
            }
        });

        // Starts the sequence: start request, then chunks one by one, then the end request. The
        // caller's listener gets false at the first failed step or true after the end request
        // succeeds, and the temporary listener is removed in both cases.
        writeCasioDataRequestSP(WFS_DRSP_COMMANDS_START_TRANSACTION,
                aCategories, length);
    }

    /**
     * Write DST Watch State (WFS).
     * @param aValue    Value.
     */
    public void writeCasioDstWatchState(final byte[] aValue) {
        boolean success = writeCharacteristic(BleConstants.GattUuid.CASIO_DST_WATCH_STATE,
                aValue,
                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT,
                RemoteCasioAllFeaturesServer.CLASS_WATCH_FEATURE_SERVICE_DST_WATCH_STATE);
        Log.d(Log.Tag.BLUETOOTH, "writeCasioDstWatchState() success=" + success);
        if (!success) {
            notifyOnWriteWfsDstWatchState(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
        }
    }

    /**
     * Read DST Watch State (WFS).
     */
    public void readCasioDstWatchState() {
        boolean success = readCharacteristic(BleConstants.GattUuid.CASIO_DST_WATCH_STATE,
                RemoteCasioAllFeaturesServer.CLASS_WATCH_FEATURE_SERVICE_DST_WATCH_STATE);
        Log.d(Log.Tag.BLUETOOTH, "readCasioDstWatchState() success=" + success);
        if (!success) {
            notifyOnReadWfsDstWatchState(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED, new byte[0]);
        }
    }

    /**
     * Write DST Setting (WFS).
     * @param aValue    Value.
     */
    public void writeCasioDstSetting(final byte[] aValue) {
        boolean success = writeCharacteristic(BleConstants.GattUuid.CASIO_DST_SETTING,
                aValue,
                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT,
                RemoteCasioAllFeaturesServer.CLASS_WATCH_FEATURE_SERVICE_DST_SETTING);
        Log.d(Log.Tag.BLUETOOTH, "writeCasioDstSetting() success=" + success);
        if (!success) {
            notifyOnWriteWfsDstSetting(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
        }
    }

    /**
     * Read DST Setting (WFS).
     */
    public void readCasioDstSetting() {
        boolean success = readCharacteristic(BleConstants.GattUuid.CASIO_DST_SETTING,
                RemoteCasioAllFeaturesServer.CLASS_WATCH_FEATURE_SERVICE_DST_SETTING);
        Log.d(Log.Tag.BLUETOOTH, "readCasioDstSetting() success=" + success);
        if (!success) {
            notifyOnReadWfsDstSetting(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED, new byte[0]);
        }
    }

    /**
     * Write City Name (WFS).
     * @param aValue    Value.
     */
    public void writeCasioCityName(final byte[] aValue) {
        boolean success = writeCharacteristic(BleConstants.GattUuid.CASIO_CITY_NAME,
                aValue,
                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT,
                RemoteCasioAllFeaturesServer.CLASS_WATCH_FEATURE_SERVICE_CITY_NAME);
        Log.d(Log.Tag.BLUETOOTH, "writeCasioCityName() success=" + success);
        if (!success) {
            notifyOnWriteWfsCityName(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
        }
    }

    /**
     * Write DST Version (WFS).
     * @param aVersion  Value.
     */
    public void writeCasioDstVersion(final int aVersion) {
        // Only the low 8 bits of the version are sent; 300 would go out as 44.
        final byte[] value = {(byte) (aVersion & 0xFF)};
        boolean success = writeCharacteristic(BleConstants.GattUuid.CASIO_DST_VERSION,
                value,
                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT,
                RemoteCasioAllFeaturesServer.CLASS_WATCH_FEATURE_SERVICE_DST_VERSION);
        Log.d(Log.Tag.BLUETOOTH, "writeCasioDstVersion() success=" + success);
        if (!success) {
            notifyOnWriteWfsDstVersion(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
        }
    }

    /**
     * Read DST Version (WFS).
     */
    public void readCasioDstVersion() {
        boolean success = readCharacteristic(BleConstants.GattUuid.CASIO_DST_VERSION,
                RemoteCasioAllFeaturesServer.CLASS_WATCH_FEATURE_SERVICE_DST_VERSION);
        Log.d(Log.Tag.BLUETOOTH, "readCasioDstVersion() success=" + success);
        if (!success) {
            notifyOnReadWfsDstVersion(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED, -1);
        }
    }

    /**
     * Event of Read DST Version (WFS).
     * @param aStatus   GATT Status.
     * @param aValue    Value.
     */
    private void onReadWfsDstVersion(final int aStatus, final byte[] aValue) {
        // The version is read as an unsigned byte, so 0xFF gives 255; a null or empty payload
        // gives 0 while the GATT status is still passed through.
        int version = 0;
        if (aValue != null && aValue.length > 0) {
            version = aValue[WFS_DST_VER_VERSION_OFFSET] & WFS_DST_VER_VERSION_MASK;
        }
        notifyOnReadWfsDstVersion(aStatus, version);
    }

    /**
     * Write DST Transaction (WFS).
     * @param aTransaction  Type of Transaction.
     * @param aCommand      Type of Command.
     */
    public void writeCasioDstTransaction(final byte aTransaction, final byte aCommand) {
        // Two bytes: transaction code at index 0 and command code at index 1, for example END with
        // HT_DST gives [0x01, 0x03].
        final byte[] value = new byte[2];
        Arrays.fill(value, (byte) 0x00);
        value[WFS_DST_TRAN_TRANSACTION_OFFSET] = aTransaction;
        value[WFS_DST_TRAN_COMMAND_OFFSET] = aCommand;
        boolean success = writeCharacteristic(BleConstants.GattUuid.CASIO_DST_TRANSACTION,
                value,
                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT,
                RemoteCasioAllFeaturesServer.CLASS_WATCH_FEATURE_SERVICE_DST_TRANSACTION);
        Log.d(Log.Tag.BLUETOOTH, "writeCasioDstTransaction() success=" + success);
        if (!success) {
            notifyOnWriteWfsDstTransaction(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
        }
    }

    /**
     * Get stored APP-ID for App Information.
     * @return Stored APP-ID for App Information.
     */
    private String getAppInfoAppId() {
        // Returns the app ID as 20 lowercase hex characters stored in preferences. If nothing
        // valid is stored, 10 random bytes are hex-encoded, for example 0xA7 becoming "a7", and
        // saved, so later calls return the same ID.
        String appId = GshockplusPrefs.getAppInfoAppId(mGattClientService);
        if (appId == null || appId.length() != WFS_APP_INFO_APP_ID_LENGTH * 2) {
            StringBuilder sb = new StringBuilder(WFS_APP_INFO_APP_ID_LENGTH * 2);
            byte[] rand = new byte[WFS_APP_INFO_APP_ID_LENGTH];
            new Random().nextBytes(rand);
            for (int i = 0; i < WFS_APP_INFO_APP_ID_LENGTH; i++) {
                sb.append(Integer.toHexString((rand[i] >> 4) & 0xf));
                sb.append(Integer.toHexString(rand[i] & 0xf));
            }
            appId = sb.toString();
            GshockplusPrefs.setAppInfoAppId(mGattClientService, appId);
        }
        return appId;
    }

    /**
     * Write App Information (WFS).
     */
    public void writeCasioAppInformation() {
        // Note: 10バイトのApp-ID は固定値にしてはダメ。
        final String appId = getAppInfoAppId();
        // Turns the hex ID back into 10 raw bytes, two characters per byte, and appends the OS
        // byte, giving an 11-byte value.
        final byte[] value = new byte[WFS_APP_INFO_APP_ID_LENGTH + 1];
        Arrays.fill(value, (byte) 0x00);
        for (int i = 0; i < WFS_APP_INFO_APP_ID_LENGTH; i++) {
            value[i] = (byte) Integer.parseInt(appId.substring(i * 2, i * 2 + 2), 16);
        }
        value[WFS_APP_INFO_OS_OFFSET] = WFS_APP_INFO_OS_ANDROID;
        boolean success = writeCharacteristic(BleConstants.GattUuid.CASIO_APP_INFORMATION,
                value,
                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT,
                RemoteCasioAllFeaturesServer.CLASS_WATCH_FEATURE_SERVICE_APP_INFORMATION);
        Log.d(Log.Tag.BLUETOOTH, "writeCasioAppInformation() success=" + success);
        if (!success) {
            notifyOnWriteWfsAppInformation(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
        }
    }

    /**
     * Read App Information (WFS).
     */
    public void readCasioAppInformation() {
        boolean success = readCharacteristic(BleConstants.GattUuid.CASIO_APP_INFORMATION,
                RemoteCasioAllFeaturesServer.CLASS_WATCH_FEATURE_SERVICE_APP_INFORMATION);
        Log.d(Log.Tag.BLUETOOTH, "readCasioAppInformation() success=" + success);
        if (!success) {
            notifyOnReadWfsAppInformation(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED, false);
        }
    }

    /**
     * Event of Read App Information (WFS).
     * @param aStatus   GATT Status.
     * @param aValue    Value.
     */
    private void onReadWfsAppInformation(final int aStatus, final byte[] aValue) {
        boolean match = false;
        // A match needs a successful read of more than 10 bytes, the Android OS byte and the same
        // hex ID as the stored one. Both sides use the same lowercase nibble encoding, so the
        // string comparison is exact. A failed or short read reports false.
        if (aStatus == BluetoothGatt.GATT_SUCCESS && aValue != null && WFS_APP_INFO_APP_ID_LENGTH < aValue.length) {
            StringBuilder sb = new StringBuilder(WFS_APP_INFO_APP_ID_LENGTH * 2);
            for (int i = 0; i < WFS_APP_INFO_APP_ID_LENGTH; i++) {
                sb.append(Integer.toHexString((aValue[i] >> 4) & 0xf));
                sb.append(Integer.toHexString(aValue[i] & 0xf));
            }
            String appId = sb.toString();
            if ((aValue[WFS_APP_INFO_OS_OFFSET] & WFS_APP_INFO_OS_BIT_MASK) == WFS_APP_INFO_OS_ANDROID) {
                match = getAppInfoAppId().equals(appId);
            } else {
                match = false;
            }
        }
        notifyOnReadWfsAppInformation(aStatus, match);
    }

    /**
     * Write Watch Name (WFS).
     * @param aWatchName  Write Name.
     */
    public void writeCasioWatchName(final String aWatchName) {
        // Arrays.copyOf cuts the name to the device type's length limit or pads it with zero bytes
        // up to that limit, so the written value always has exactly that length.
        byte[] watchNameBytes = GshockplusUtil.getBytes(aWatchName);
        final byte[] value = Arrays.copyOf(watchNameBytes, GshockplusUtil.getLimitedWatchNameLength(getDeviceType()));
        boolean success = writeCharacteristic(BleConstants.GattUuid.CASIO_WATCH_NAME,
                value,
                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT,
                (byte) 35
        );
        Log.d(Log.Tag.BLUETOOTH, "writeCasioWatchName() success=" + success);
        if (!success) {
            notifyOnWriteWfsWatchName(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
        }
    }

    /**
     * Read Watch Name (WFS).
     */
    public void readCasioWatchName() {
        boolean success = readCharacteristic(BleConstants.GattUuid.CASIO_WATCH_NAME,
                RemoteCasioAllFeaturesServer.CLASS_WATCH_FEATURE_SERVICE_WATCH_NAME);
        Log.d(Log.Tag.BLUETOOTH, "readCasioWatchName() success=" + success);
        if (!success) {
            notifyOnReadWfsWatchName(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED, null);
        }
    }

    /**
     * Event of Read Watch Name (WFS).
     * @param aStatus   GATT Status.
     * @param aValue    Value.
     */
    private void onReadWfsWatchName(final int aStatus, final byte[] aValue) {
        String watchName = null;
        if (aValue != null) {
            // Removes every zero byte, not only trailing padding, before decoding; bytes A, 0, B,
            // 0 become the two bytes A and B. A null payload gives a null name.
            int paddingCount = 0;
            for (byte b : aValue) {
                if (b == 0) {
                    paddingCount++;
                }
            }
            final byte[] value = new byte[aValue.length - paddingCount];
            int index = 0;
            for (byte b : aValue) {
                if (b != 0) {
                    value[index++] = b;
                }
            }
            watchName = GshockplusUtil.toString(value);
        }
        notifyOnReadWfsWatchName(aStatus, watchName);
    }

    /**
     * Write Read Request for All Features (WFS).
     * @param aClass    Class.
     */
    /* package */void writeReadRequestForAllFeatures(final byte aClass) {
        // A one-byte request naming the class to read through All Features, written without
        // response; results arrive later as All Features notifications.
        final byte[] value = {aClass};
        boolean success = writeCharacteristic(BleConstants.GattUuid.CASIO_READ_REQUEST_FOR_ALL_FEATURES,
                value, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        Log.d(Log.Tag.BLUETOOTH, "writeReadRequestForAllFeatures() success=" + success);
        if (!success) {
            notifyOnWriteWfsReadRequestForAllFeatures(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
        }
    }

    /**
     * Enable Notification All Features (WFS).
     * @param aEnable   Enable.
     */
    public void writeEnabledAllFeaturesNotification(final boolean aEnable) {
        final byte[] value = aEnable ? BleConstants.ENABLE_NOTIFICATION_VALUE : BleConstants.DISABLE_NOTIFICATION_VALUE;
        final boolean success = writeDescriptor(BleConstants.GattUuid.CASIO_ALL_FEATURES,
                BleConstants.GattUuid.CCC, value);
        Log.d(Log.Tag.BLUETOOTH, "writeEnabledAllFeaturesNotification() success=" + success);
        if (!success) {
            notifyOnWriteWfsAllFeaturesCcc(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
        }
    }

    /**
     * Write All Features (WFS).
     * @param aClass    Class.
     * @param aValue    Value.
     */
    /* package */void writeAllFeatures(final byte aClass, final byte[] aValue) {
        // Prepends the class byte and caps the total at 20 bytes, so at most 19 payload bytes are
        // sent; a 25-byte payload loses its last 6 bytes.
        final byte[] value = new byte[Math.min(aValue.length + 1, 20)];
        value[0] = aClass;
        System.arraycopy(aValue, 0, value, 1, value.length - 1);
        boolean success = writeCharacteristic(BleConstants.GattUuid.CASIO_ALL_FEATURES,
                value,
                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        Log.d(Log.Tag.BLUETOOTH, "writeAllFeatures() success=" + success);
        if (!success) {
            notifyOnWriteWfsAllFeatures(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
        }
    }

    /**
     * Get Via Method of BLE Features.
     * @param aBleFValue    BLE Features.
     * @return Via Method.
     *   WFS_BLEF_KINDS_OF_CONNECTION_PAIRING
     *   WFS_BLEF_KINDS_OF_CONNECTION_RECONNECT
     *   WFS_BLEF_KINDS_OF_CONNECTION_FIND_ME
     *   WFS_BLEF_KINDS_OF_CONNECTION_AUTO_TIME_CONNECTION
     */
    public static int getBLEFKindsOfConnection(final byte[] aBleFValue) {
        // Reads byte 7 as unsigned; an array of 7 bytes or fewer gives 0, the same value as the
        // pairing kind.
        int ret = 0;
        if (aBleFValue.length > WFS_BLEF_KINDS_OF_CONNECTION_OFFSET) {
            ret = aBleFValue[WFS_BLEF_KINDS_OF_CONNECTION_OFFSET] & WFS_BLEF_KINDS_OF_CONNECTION_BIT_MASK;
        }
        return ret;
    }

    /**
     * Get Settings for Call Received Alert.
     * @param aBleValue BLE Value.
     * @return Settings for Call Received Alert. [0-3]
     *          VALUE_ONLY_DISPLAY, VALUE_ELECTRONIC_SOUND, VALUE_VIBRATION,
     *          VALUE_VIBRATION_AND_ELECTRONIC_SOUND
     */
    public static int getBLEAlertForCall(final byte[] aBleValue) {
        // The call mode is bits 7-6 of byte 0. For example, byte 0 = 0xC6 (1100 0110) gives call
        // 3, mail 1 and others 2.
        int ret = 0;
        if (aBleValue.length >= WFS_BLE_VALUE_LENGTH) {
            final int value = aBleValue[WFS_BLE_OFFSET_CALL] & 0xFF;
            ret = checkBLEAlertValue((value >> WFS_BLE_SHIFT_CALL) & WFS_BLE_VALUE_MASK);
        }
        return ret;
    }

    /**
     * Set Settings for Call Received Alert.
     * @param aBleValue BLE Value.
     * @param aValue    Settings for Call Received Alert. [0-3]
     * @return BLE Value.
     */
    public static byte[] setBLEAlertForCall(final byte[] aBleValue, final int aValue) {
        // Clears the two call bits, then ORs in the new mode, changing the array in place and
        // returning it. Setting call to 1 on 0xC6 gives 0x06, then 0x46.
        if (aBleValue.length >= WFS_BLE_VALUE_LENGTH) {
            aBleValue[WFS_BLE_OFFSET_CALL] = (byte) (aBleValue[WFS_BLE_OFFSET_CALL] & ~(WFS_BLE_VALUE_MASK << WFS_BLE_SHIFT_CALL));
            aBleValue[WFS_BLE_OFFSET_CALL] = (byte) (aBleValue[WFS_BLE_OFFSET_CALL] | ((aValue & WFS_BLE_VALUE_MASK) << WFS_BLE_SHIFT_CALL));
        }
        return aBleValue;
    }

    /**
     * Get Settings for Mail Received Alert.
     * @param aBleValue BLE Value.
     * @return Settings for Mail Received Alert. [0-3]
     *            VALUE_ONLY_DISPLAY, VALUE_ELECTRONIC_SOUND, VALUE_VIBRATION,
     *            VALUE_VIBRATION_AND_ELECTRONIC_SOUND
     */
    public static int getBLEAlertForMail(final byte[] aBleValue) {
        int ret = 0;
        if (aBleValue.length >= WFS_BLE_VALUE_LENGTH) {
            // Mail uses bits 3-2 of the same byte as call, so the two setters can be applied in
            // either order without disturbing each other.
            final int value = aBleValue[WFS_BLE_OFFSET_MAIL] & 0xFF;
            ret = checkBLEAlertValue((value >> WFS_BLE_SHIFT_MAIL) & WFS_BLE_VALUE_MASK);
        }
        return ret;
    }

    /**
     * Set Settings for Mail Received Alert.
     * @param aBleValue BLE Value.
     * @param aValue    Settings for Mail Received Alert. [0-3]
     * @return Write value.
     */
    public static byte[] setBLEAlertForMail(final byte[] aBleValue, final int aValue) {
        if (aBleValue.length >= WFS_BLE_VALUE_LENGTH) {
            aBleValue[WFS_BLE_OFFSET_MAIL] = (byte) (aBleValue[WFS_BLE_OFFSET_MAIL] & ~(WFS_BLE_VALUE_MASK << WFS_BLE_SHIFT_MAIL));
            aBleValue[WFS_BLE_OFFSET_MAIL] = (byte) (aBleValue[WFS_BLE_OFFSET_MAIL] | ((aValue & WFS_BLE_VALUE_MASK) << WFS_BLE_SHIFT_MAIL));
        }
        return aBleValue;
    }

    /**
     * Get Settings for SNS Received Alert.
     * @param aBleValue BLE Value.
     * @return Settings for SNS Received Alert. [0-3]
     *            VALUE_ONLY_DISPLAY, VALUE_ELECTRONIC_SOUND, VALUE_VIBRATION,
     *            VALUE_VIBRATION_AND_ELECTRONIC_SOUND
     */
    public static int getBLEAlertForSNS(final byte[] aBleValue) {
        int ret = 0;
        if (aBleValue.length >= WFS_BLE_VALUE_LENGTH) {
            // SNS is bits 5-4 of byte 2; the getter masks to two bits, so every result is already
            // a valid alert mode.
            final int value = aBleValue[WFS_BLE_OFFSET_SNS] & 0xFF;
            ret = checkBLEAlertValue((value >> WFS_BLE_SHIFT_SNS) & WFS_BLE_VALUE_MASK);
        }
        return ret;
    }

    /**
     * Set Settings for SNS Received Alert.
     * @param aBleValue BLE Value.
     * @param aValue    Settings for SNS Received Alert. [0-3]
     * @return Write value.
     */
    public static byte[] setBLEAlertForSNS(final byte[] aBleValue, final int aValue) {
        if (aBleValue.length >= WFS_BLE_VALUE_LENGTH) {
            aBleValue[WFS_BLE_OFFSET_SNS] = (byte) (aBleValue[WFS_BLE_OFFSET_SNS] & ~(WFS_BLE_VALUE_MASK << WFS_BLE_SHIFT_SNS));
            aBleValue[WFS_BLE_OFFSET_SNS] = (byte) (aBleValue[WFS_BLE_OFFSET_SNS] | ((aValue & WFS_BLE_VALUE_MASK) << WFS_BLE_SHIFT_SNS));
        }
        return aBleValue;
    }

    /**
     * Get Settings for Calendar Received Alert.
     * @param aBleValue BLE Value.
     * @return Settings for Calendar Received Alert. [0-3]
     *            VALUE_ONLY_DISPLAY, VALUE_ELECTRONIC_SOUND, VALUE_VIBRATION,
     *            VALUE_VIBRATION_AND_ELECTRONIC_SOUND
     */
    public static int getBLEAlertForCalendar(final byte[] aBleValue) {
        int ret = 0;
        if (aBleValue.length >= WFS_BLE_VALUE_LENGTH) {
            // Calendar is bits 7-6 of byte 1, read after making the byte unsigned so the right
            // shift brings in no sign bits.
            final int value = aBleValue[WFS_BLE_OFFSET_CALENDAR] & 0xFF;
            ret = checkBLEAlertValue((value >> WFS_BLE_SHIFT_CALENDAR) & WFS_BLE_VALUE_MASK);
        }
        return ret;
    }

    /**
     * Set Settings for Calendar Received Alert.
     * @param aBleValue BLE Value.
     * @param aValue    Settings for Calendar Received Alert. [0-3]
     * @return Write value.
     */
    public static byte[] setBLEAlertForCalendar(final byte[] aBleValue, final int aValue) {
        if (aBleValue.length >= WFS_BLE_VALUE_LENGTH) {
            aBleValue[WFS_BLE_OFFSET_CALENDAR] = (byte) (aBleValue[WFS_BLE_OFFSET_CALENDAR] & ~(WFS_BLE_VALUE_MASK << WFS_BLE_SHIFT_CALENDAR));
            aBleValue[WFS_BLE_OFFSET_CALENDAR] = (byte) (aBleValue[WFS_BLE_OFFSET_CALENDAR] | ((aValue & WFS_BLE_VALUE_MASK) << WFS_BLE_SHIFT_CALENDAR));
        }
        return aBleValue;
    }

    /**
     * Get Settings for Others Notice Alert.
     * @param aBleValue BLE Value.
     * @return Settings for Others Notice Alert. [0-3]
     *            VALUE_ONLY_DISPLAY, VALUE_ELECTRONIC_SOUND, VALUE_VIBRATION,
     *            VALUE_VIBRATION_AND_ELECTRONIC_SOUND
     */
    public static int getBLEAlertForOthers(final byte[] aBleValue) {
        int ret = 0;
        if (aBleValue.length >= WFS_BLE_VALUE_LENGTH) {
            // Others is bits 1-0 of byte 0, shift 0, so no shift is needed before masking.
            final int value = aBleValue[WFS_BLE_OFFSET_OTHERS] & 0xFF;
            ret = checkBLEAlertValue((value >> WFS_BLE_SHIFT_OTHERS) & WFS_BLE_VALUE_MASK);
        }
        return ret;
    }

    /**
     * Set Settings for Others Notice Alert.
     * @param aBleValue BLE Value.
     * @param aValue    Settings for Others Notice Alert. [0-3]
     * @return Write value.
     */
    public static byte[] setBLEAlertForOthers(final byte[] aBleValue, final int aValue) {
        if (aBleValue.length >= WFS_BLE_VALUE_LENGTH) {
            aBleValue[WFS_BLE_OFFSET_OTHERS] = (byte) (aBleValue[WFS_BLE_OFFSET_OTHERS] & ~(WFS_BLE_VALUE_MASK << WFS_BLE_SHIFT_OTHERS));
            aBleValue[WFS_BLE_OFFSET_OTHERS] = (byte) (aBleValue[WFS_BLE_OFFSET_OTHERS] | ((aValue & WFS_BLE_VALUE_MASK) << WFS_BLE_SHIFT_OTHERS));
        }
        return aBleValue;
    }

    /**
     * Get Vibration.
     * @param aBleValue BLE Value.
     * @return Vibration.
     */
    public static int getBLEAlertForVibration(final byte[] aBleValue) {
        int ret = 0;
        if (aBleValue.length >= WFS_BLE_VALUE_LENGTH) {
            final int value = aBleValue[WFS_BLE_OFFSET_VIBRATION] & 0xFF;
            // Vibration is the low nibble of byte 3, with shift 0 here, and shares that byte with
            // the alarm nibble above it.
            ret = checkBLEVibrationValue((value >> WFS_BLE_SHIFT_OTHERS) & WFS_BLE_VIBRATION_MASK);
        }
        return ret;
    }

    /**
     * Set Vibration.
     * @param aBleValue BLE Value.
     * @param aValue    Vibration.
     * @return Write value.
     */
    public static byte[] setBLEAlertForVibration(final byte[] aBleValue, final int aValue) {
        if (aBleValue.length >= WFS_BLE_VALUE_LENGTH) {
            // Clears only the low nibble of byte 3, so the alarm timeout in the high nibble is
            // kept.
            aBleValue[WFS_BLE_OFFSET_VIBRATION] = (byte) (aBleValue[WFS_BLE_OFFSET_VIBRATION] & ~(WFS_BLE_VIBRATION_MASK << WFS_BLE_SHIFT_OTHERS));
            aBleValue[WFS_BLE_OFFSET_VIBRATION] = (byte) (aBleValue[WFS_BLE_OFFSET_VIBRATION] | ((aValue & WFS_BLE_VIBRATION_MASK) << WFS_BLE_SHIFT_OTHERS));
        }
        return aBleValue;
    }

    /**
     * Get Alarm Timeout.
     * @param aBleValue BLE Value.
     * @return Alarm Timeout.
     */
    public static int getBLEAlertForAlarm(final byte[] aBleValue) {
        int ret = 0;
        if (aBleValue.length >= WFS_BLE_VALUE_LENGTH) {
            // Alarm is the high nibble of byte 3; a raw nibble of 0 is read back as 2 by
            // checkBLEAlarmValue.
            final int value = aBleValue[WFS_BLE_OFFSET_ALARM] & 0xFF;
            ret = checkBLEAlarmValue((value >> WFS_BLE_SHIFT_ALARM) & WFS_BLE_ALARM_MASK);
        }
        return ret;
    }

    /**
     * Set Alarm Timeout.
     * @param aBleValue BLE Value.
     * @param aValue    Alarm Timeout.
     * @return Write value.
     */
    public static byte[] setBLEAlertForAlarm(final byte[] aBleValue, final int aValue) {
        if (aBleValue.length >= WFS_BLE_VALUE_LENGTH) {
            // Clears and rewrites only the high nibble; writing 10 over 0x01 gives 0xA1.
            aBleValue[WFS_BLE_OFFSET_ALARM] = (byte) (aBleValue[WFS_BLE_OFFSET_ALARM] & ~(WFS_BLE_ALARM_MASK << WFS_BLE_SHIFT_ALARM));
            aBleValue[WFS_BLE_OFFSET_ALARM] = (byte) (aBleValue[WFS_BLE_OFFSET_ALARM] | ((aValue & WFS_BLE_ALARM_MASK) << WFS_BLE_SHIFT_ALARM));
        }
        return aBleValue;
    }

    /**
     * Get Animation.
     * @param aBleValue BLE Value.
     * @return Animation.
     */
    public static boolean isBLEAlertForAnimation(final byte[] aBleValue) {
        // Defaults to true (animation on) for short arrays; on full arrays the result is true when
        // bit 6 of byte 4 is clear.
        boolean ret = true;
        if (aBleValue.length >= WFS_BLE_VALUE_LENGTH) {
            final int value = aBleValue[WFS_BLE_OFFSET_ANIMATION];
            ret = (value & WFS_BLE_BIT_ANIMATION) == 0x00;
        }
        return ret;
    }

    /**
     * Set Animation.
     * @param aBleValue     BLE Value.
     * @param aAnimation    Animation.
     * @return Write value.
     */
    public static byte[] setBLEAlertForAnimation(final byte[] aBleValue, final boolean aAnimation) {
        if (aBleValue.length >= WFS_BLE_VALUE_LENGTH) {
            if (aAnimation) {
                // Turning animation on clears the bit and turning it off sets it, matching the
                // inverted read above.
                aBleValue[WFS_BLE_OFFSET_ANIMATION] = (byte) (aBleValue[WFS_BLE_OFFSET_ANIMATION] & ~WFS_BLE_BIT_ANIMATION);
            } else {
                aBleValue[WFS_BLE_OFFSET_ANIMATION] = (byte) (aBleValue[WFS_BLE_OFFSET_ANIMATION] | WFS_BLE_BIT_ANIMATION);
            }
        }
        return aBleValue;
    }

    /**
     * Check Value of BLE Alert.
     * @param aValue    BLE Value.
     * @return Decided Value.
     */
    private static int checkBLEAlertValue(final int aValue) {
        // Normalises a decoded alert field: anything outside the four defined modes becomes
        // WFS_BLE_VALUE_ONLY_DISPLAY.
        int ret;
        switch (aValue) {
        case WFS_BLE_VALUE_ONLY_DISPLAY:
        case WFS_BLE_VALUE_ELECTRONIC_SOUND:
        case WFS_BLE_VALUE_VIBRATION:
        case WFS_BLE_VALUE_VIBRATION_AND_ELECTRONIC_SOUND:
            ret = aValue;
            break;
        default:
            ret = WFS_BLE_VALUE_ONLY_DISPLAY;
            break;
        }
        return ret;
    }

    /**
     * Check Value of BLE Vibration Alert.
     * @param aValue    BLE Value.
     * @return Decided Value.
     */
    private static int checkBLEVibrationValue(final int aValue) {
        // Normalises a vibration nibble: values 3 to 15 become pattern A (0).
        int ret;
        switch (aValue) {
        case WFS_BLE_VIBRATION_A:
        case WFS_BLE_VIBRATION_B:
        case WFS_BLE_VIBRATION_C:
            ret = aValue;
            break;
        default:
            ret = WFS_BLE_VIBRATION_A;
            break;
        }
        return ret;
    }

    /**
     * Check Value of BLE Alarm Time.
     * @param aValue    BLE Value.
     * @return Decided Value.
     */
    private static int checkBLEAlarmValue(final int aValue) {
        // Normalises an alarm nibble: any value other than 2, 5 or 10, including 0, becomes 2.
        int ret;
        switch (aValue) {
        case WFS_BLE_ALARM_2_SECONDS:
        case WFS_BLE_ALARM_5_SECONDS:
        case WFS_BLE_ALARM_10_SECONDS:
            ret = aValue;
            break;
        default:
            ret = WFS_BLE_ALARM_2_SECONDS;
            break;
        }
        return ret;
    }

    /**
     * Set the fixed values of BLE Setting.
     * @param aBleValue     BLE Value.
     * @param aDeviceType   The device type to write value.
     */
    public static void setBLESpecificateValue(final byte[] aBleValue, final GshockplusUtil.DeviceType aDeviceType) {
        // Overwrites bytes 0-3 with fixed values. Through the getters, 10 in byte 0 reads as call
        // 0, mail 2 and others 2; 10 in bytes 1 and 2 reads as calendar 0 and SNS 0; 6 in byte 3
        // reads as vibration A and alarm 2 after normalising. It then clears bit 2 of byte 4 and
        // sets bit 3 only when the device type asks for it. Arrays of 4 bytes or fewer are left
        // untouched.
        if (aBleValue != null && aBleValue.length > 4) {
            aBleValue[0] = 10;
            aBleValue[1] = 10;
            aBleValue[2] = 10;
            aBleValue[3] = 6;
            aBleValue[WFS_BLE_AVAILABILITY_2_OFFSET] &= ~WFS_BLE_AVAILABILITY_2_ENABLE_IBEACON_ADV_BIT_MASK;
            if (aDeviceType != null && aDeviceType.isUseDisableMtuReqBitForBLEValue()) {
                aBleValue[WFS_BLE_AVAILABILITY_2_OFFSET] |= WFS_BLE_AVAILABILITY_2_DISABLE_MTU_REQ_BIT_MASK;
            }
        }
    }

    /**
     * Check BLE Performance Mode.
     * @param aBleValue BLE Value.
     * @return true:High Performance, false:Else.
     */
    public static boolean isBLEHighPerformanceMode(final byte[] aBleValue) {
        // Rebuilds the 16-bit interval from bytes 5-6, converts it to milliseconds with the 1.25
        // factor and requires exactly 300, while the latency from bytes 7-8 must be exactly 1. For
        // example, F0 00 01 00 gives 240 × 1.25 = 300 and latency 1, so true.
        boolean ret = false;
        if (aBleValue != null && aBleValue.length > 8) {
            int connectionInterval;
            connectionInterval = ((aBleValue[WFS_BLE_CONNECTION_INTERVAL_FIRST_OFFSET] & 0xFF) << WFS_BLE_CONNECTION_INTERVAL_FIRST_BIT_SHIFT);
            connectionInterval |= ((aBleValue[WFS_BLE_CONNECTION_INTERVAL_SECOND_OFFSET] & 0xFF) << WFS_BLE_CONNECTION_INTERVAL_SECOND_BIT_SHIFT);
            connectionInterval = Math.round(connectionInterval * WFS_BLE_CONNECTION_INTERVAL_COLLECTION);
            int slaveLatency;
            slaveLatency = ((aBleValue[WFS_BLE_SLAVE_LATENCY_FIRST_OFFSET] & 0xFF) << WFS_BLE_SLAVE_LATENCY_FIRST_BIT_SHIFT);
            slaveLatency |= ((aBleValue[WFS_BLE_SLAVE_LATENCY_SECOND_OFFSET] & 0xFF) << WFS_BLE_SLAVE_LATENCY_SECOND_BIT_SHIFT);

            ret = connectionInterval == WFS_BLE_CONNECTION_INTERVAL_HIGH_PERFORMANCE &&
                    slaveLatency == WFS_BLE_SLAVE_LATENCY_HIGH_PERFORMANCE;
        }
        return ret;
    }

    /**
     * Set BLE Performance Mode.
     * @param aBleValue         BLE Value.
     * @param aHighPerformance  Set High Performance Mode:true, Else:false.
     */
    public static void setBLEHighPerformanceMode(final byte[] aBleValue, final boolean aHighPerformance) {
        // Both modes write an interval of 240 units (300 / 1.25); only the slave latency differs,
        // 1 for high performance and 4 otherwise. A value set with false therefore reads back as
        // not high performance.
        if (aBleValue != null && aBleValue.length > 8) {
            final int connectionInterval = Math.round(WFS_BLE_CONNECTION_INTERVAL_HIGH_PERFORMANCE /
                    WFS_BLE_CONNECTION_INTERVAL_COLLECTION);
            final int slaveLatency = aHighPerformance ? WFS_BLE_SLAVE_LATENCY_HIGH_PERFORMANCE : WFS_BLE_SLAVE_LATENCY_NORMAL;
            aBleValue[WFS_BLE_CONNECTION_INTERVAL_FIRST_OFFSET] = (byte) ((connectionInterval >>> WFS_BLE_CONNECTION_INTERVAL_FIRST_BIT_SHIFT) & WFS_BLE_CONNECTION_INTERVAL_BIT_MASK);
            aBleValue[WFS_BLE_CONNECTION_INTERVAL_SECOND_OFFSET] = (byte) ((connectionInterval >>> WFS_BLE_CONNECTION_INTERVAL_SECOND_BIT_SHIFT) & WFS_BLE_CONNECTION_INTERVAL_BIT_MASK);
            aBleValue[WFS_BLE_SLAVE_LATENCY_FIRST_OFFSET] = (byte) ((slaveLatency >>> WFS_BLE_SLAVE_LATENCY_FIRST_BIT_SHIFT) & WFS_BLE_SLAVE_LATENCY_BIT_MASK);
            aBleValue[WFS_BLE_SLAVE_LATENCY_SECOND_OFFSET] = (byte) ((slaveLatency >>> WFS_BLE_SLAVE_LATENCY_SECOND_BIT_SHIFT) & WFS_BLE_SLAVE_LATENCY_BIT_MASK);
        }
    }

    /**
     * Set Short Connection Interval.
     * @param aBleValue Read/Write Value.
     */
    public static void setBLEShortConnectionInterval(final byte[] aBleValue) {
        // Writes 80 units (100 ms / 1.25) as 50 00 with normal latency 4; isBLEHighPerformanceMode
        // returns false for this value.
        if (aBleValue != null && aBleValue.length > 8) {
            final int connectionInterval = Math.round(WFS_BLE_CONNECTION_INTERVAL_SHORT /
                    WFS_BLE_CONNECTION_INTERVAL_COLLECTION);
            final int slaveLatency = WFS_BLE_SLAVE_LATENCY_NORMAL;
            aBleValue[WFS_BLE_CONNECTION_INTERVAL_FIRST_OFFSET] = (byte) ((connectionInterval >>> WFS_BLE_CONNECTION_INTERVAL_FIRST_BIT_SHIFT) & WFS_BLE_CONNECTION_INTERVAL_BIT_MASK);
            aBleValue[WFS_BLE_CONNECTION_INTERVAL_SECOND_OFFSET] = (byte) ((connectionInterval >>> WFS_BLE_CONNECTION_INTERVAL_SECOND_BIT_SHIFT) & WFS_BLE_CONNECTION_INTERVAL_BIT_MASK);
            aBleValue[WFS_BLE_SLAVE_LATENCY_FIRST_OFFSET] = (byte) ((slaveLatency >>> WFS_BLE_SLAVE_LATENCY_FIRST_BIT_SHIFT) & WFS_BLE_SLAVE_LATENCY_BIT_MASK);
            aBleValue[WFS_BLE_SLAVE_LATENCY_SECOND_OFFSET] = (byte) ((slaveLatency >>> WFS_BLE_SLAVE_LATENCY_SECOND_BIT_SHIFT) & WFS_BLE_SLAVE_LATENCY_BIT_MASK);
        }
    }

    /**
     * Check BLE-Availability Confirmation Enable.
     * @param aBleValue BLE Value.
     * @return true:Enable, false:Disable
     */
    public static boolean isBLEAvailabilityConfirmationEnable(final byte[] aBleValue) {
        // Needs at least 11 bytes and reads only bit 6 of byte 10; a null or short array reads as
        // disabled.
        return aBleValue != null && aBleValue.length > WFS_BLE_AVAILABILITY_OFFSET &&
                (aBleValue[WFS_BLE_AVAILABILITY_OFFSET] & WFS_BLE_AVAILABILITY_CONFIRMATION_BIT_MASK) != 0;
    }

    /**
     * Set BLE-Availability Confirmation Enable.
     * @param aBleValue BLE Value.
     * @param aEnable   true:Enable, false:Disable
     */
    public static void setBLEAvailabilityConfirmationEnable(final byte[] aBleValue, final boolean aEnable) {
        if (aBleValue != null && aBleValue.length > WFS_BLE_AVAILABILITY_OFFSET) {
            if (aEnable) {
                aBleValue[WFS_BLE_AVAILABILITY_OFFSET] |= WFS_BLE_AVAILABILITY_CONFIRMATION_BIT_MASK;
            } else {
                aBleValue[WFS_BLE_AVAILABILITY_OFFSET] &= ~WFS_BLE_AVAILABILITY_CONFIRMATION_BIT_MASK;
            }
        }
    }

    /**
     * Set BLE-Availability Confirmation Data.
     * @param aBleValue BLE Value.
     * @param aValid    Data availability.
     */
    public static void setBLEAvailabilityConfirmationData(final byte[] aBleValue, final boolean aValid) {
        // Sets or clears bit 7 of byte 10 and leaves the confirmation-enable bit 6 as it is.
        if (aBleValue != null && aBleValue.length > WFS_BLE_AVAILABILITY_OFFSET) {
            if (aValid) {
                aBleValue[WFS_BLE_AVAILABILITY_OFFSET] |= WFS_BLE_AVAILABILITY_CONFIRMATION_DATA_BIT_MASK;
            } else {
                aBleValue[WFS_BLE_AVAILABILITY_OFFSET] &= ~WFS_BLE_AVAILABILITY_CONFIRMATION_DATA_BIT_MASK;
            }
        }
    }

    /**
     * Get BLE-Feature's offset for AutoReconnectHour.
     * @param aDeviceType   The device type to get offset.
     * @return Offset of Auto Reconnect Hour.
     */
    private static int getBleAutoReconnectHourOffset(final DeviceType aDeviceType) {
        // All-features device types use the shorter layout, so the hour is at byte 11 instead of
        // 17; a null type uses the longer layout.
        return (aDeviceType != null && aDeviceType.isUseAllFeatures()) ?
                WFS_BLE_AUTO_RECONNECT_HOUR_ON_ALL_FEATURES_OFFSET : WFS_BLE_AUTO_RECONNECT_HOUR_OFFSET;
    }

    /**
     * Get BLE-Feature's offset for AutoReconnectMinute.
     * @param aDeviceType   The device type to get offset.
     * @return Offset of Auto Reconnect Minute.
     */
    private static int getBleAutoReconnectMinuteOffset(final DeviceType aDeviceType) {
        return (aDeviceType != null && aDeviceType.isUseAllFeatures()) ?
                WFS_BLE_AUTO_RECONNECT_MINUTE_ON_ALL_FEATURES_OFFSET : WFS_BLE_AUTO_RECONNECT_MINUTE_OFFSET;
    }

    /**
     * Set BLE Auto reconnect value if value of hour is invalid.
     * @param aBleValue     BLE Value.
     * @param aDeviceType   The device type to write value.
     */
    public static void replaceBLEAutoReconnectHourIfInvalid(final byte[] aBleValue, final DeviceType aDeviceType) {
        // Triggers only when the whole hour byte is 0xFF. The hour default is written first, which
        // keeps bit 7 set, and then the enable call clears bit 7; on a non-legacy type 0xFF
        // becomes 0x80 and then 0x00. Swapping the two calls would leave bit 7 set.
        int offset = getBleAutoReconnectHourOffset(aDeviceType);
        if (aBleValue.length > offset && aBleValue[offset] == WFS_BLE_AUTO_RECONNECT_HOUR_INVALID) {
            setBLEAutoReconnectHour(aBleValue, getBLEAutoReconnectHourDefault(aDeviceType), aDeviceType);
            setBLEAutoReconnectEnable(aBleValue, true, aDeviceType);
        }
    }

    /**
     * Get Auto reconnect value for Hour.
     * @param aBleValue     BLE Value.
     * @param aDeviceType   The device type to write value.
     * @return Hour of auto reconnect time. [0-23]
     */
    public static int getBLEAutoReconnectHour(final byte[] aBleValue, final DeviceType aDeviceType) {
        // Ignores the enable bit through the 7-bit mask. Hours 24 to 127 and arrays too short for
        // the offset yield the device type's default hour.
        int ret = getBLEAutoReconnectHourDefault(aDeviceType);
        int offset = getBleAutoReconnectHourOffset(aDeviceType);
        if (aBleValue.length > offset) {
            int value = aBleValue[offset] & WFS_BLE_AUTO_RECONNECT_HOUR_BIT_MASK;
            if (value >= WFS_BLE_AUTO_RECONNECT_HOUR_MIN && value <= WFS_BLE_AUTO_RECONNECT_HOUR_MAX) {
                ret = value;
            }
        }
        return ret;
    }

    /**
     * Get Auto reconnect default value for Hour.
     * @param aDeviceType The device type to write value.
     * @return Default value of Hour [0-23]
     */
    private static int getBLEAutoReconnectHourDefault(final DeviceType aDeviceType) {
        // Legacy types default to hour 5 and others to hour 0; the minute default below follows
        // the same split, giving 5:00 or 0:30.
        return (aDeviceType != null && aDeviceType.isLagacyDefaultAutoReconnectTime()) ?
                WFS_BLE_AUTO_RECONNECT_HOUR_DEFAULT_LEGACY : WFS_BLE_AUTO_RECONNECT_HOUR_DEFAULT;
    }

    /**
     * Write Auto reconnect value for Hour.
     * @param aBleValue     BLE Value.
     * @param aValue        Hour of auto reconnect time. [0-23]
     * @param aDeviceType   The device type to write value.
     * @return Write value.
     */
    public static byte[] setBLEAutoReconnectHour(final byte[] aBleValue, final int aValue, final DeviceType aDeviceType) {
        int offset = getBleAutoReconnectHourOffset(aDeviceType);
        if (aBleValue.length > offset) {
            // Keeps bit 7, the enable flag, and replaces only the low seven bits; setting 13 on
            // 0x80 gives 0x8D.
            int otherValue = aBleValue[offset] & ~WFS_BLE_AUTO_RECONNECT_HOUR_BIT_MASK;
            aBleValue[offset] = (byte) ((aValue & WFS_BLE_AUTO_RECONNECT_HOUR_BIT_MASK) | otherValue);
        }
        return aBleValue;
    }

    /**
     * Auto reconnect is enabled or not.
     * @param aBleValue     BLE Value.
     * @param aDeviceType   The device type to write value.
     * @return true:Enabled, false:Disabled.
     */
    public static boolean isBLEAutoReconnectEnable(final byte[] aBleValue, final DeviceType aDeviceType) {
        // Inverted flag: enabled when bit 7 of the hour byte is clear. An array too short for the
        // offset reads as disabled.
        boolean ret = false;
        int offset = getBleAutoReconnectHourOffset(aDeviceType);
        if (aBleValue.length > offset) {
            ret = (aBleValue[offset] & WFS_BLE_AUTO_RECONNECT_ENABLE_BIT_MASK) == 0;
        }
        return ret;
    }

    /**
     * Set Auto reconnect enabled or not.
     * @param aBleValue     BLE Value.
     * @param aEnable       Enable flag.
     * @param aDeviceType   The device type to write value.
     */
    public static void setBLEAutoReconnectEnable(final byte[] aBleValue, final boolean aEnable, final DeviceType aDeviceType) {
        // Only bit 7 of the hour byte changes; the stored hour is kept.
        int offset = getBleAutoReconnectHourOffset(aDeviceType);
        if (aBleValue != null && aBleValue.length > offset) {
            if (aEnable) {
                aBleValue[offset] &= ~WFS_BLE_AUTO_RECONNECT_ENABLE_BIT_MASK;
            } else {
                aBleValue[offset] |= WFS_BLE_AUTO_RECONNECT_ENABLE_BIT_MASK;
            }
        }
    }

    /**
     * Set BLE Auto reconnect value if value of minute is invalid.
     * @param aBleValue     BLE Value.
     * @param aDeviceType   The device type to write value.
     */
    public static void replaceBLEAutoReconnectMinuteIfInvalid(final byte[] aBleValue, final DeviceType aDeviceType) {
        int offset = getBleAutoReconnectMinuteOffset(aDeviceType);
        // Only an exact 0xFF byte is replaced by the default minute (0 for legacy types, 30
        // otherwise); other out-of-range bytes are left for the getter to default.
        if (aBleValue.length > offset && aBleValue[offset] == WFS_BLE_AUTO_RECONNECT_MINUTE_INVALID) {
            setBLEAutoReconnectMinute(aBleValue, getBLEAutoReconnectMinuteDefault(aDeviceType), aDeviceType);
        }
    }

    /**
     * Get Auto reconnect value for Minute.
     * @param aBleValue     BLE Value.
     * @param aDeviceType   The device type to write value.
     * @return Minute of auto reconnect time. [0-59]
     */
    public static int getBLEAutoReconnectMinute(final byte[] aBleValue, final DeviceType aDeviceType) {
        // The whole byte is the minute; values from 60 to 255 yield the default. For example, 0x3C
        // (60) reads as 30 on a non-legacy type.
        int ret = getBLEAutoReconnectMinuteDefault(aDeviceType);
        int offset = getBleAutoReconnectMinuteOffset(aDeviceType);
        if (aBleValue.length > offset) {
            int value = aBleValue[offset] & WFS_BLE_AUTO_RECONNECT_MINUTE_BIT_MASK;
            if (value >= WFS_BLE_AUTO_RECONNECT_MINUTE_MIN && value <= WFS_BLE_AUTO_RECONNECT_MINUTE_MAX) {
                ret = value;
            }
        }
        return ret;
    }

    /**
     * Get Auto reconnect default value for Minute.
     * @param aDeviceType The device type to write value.
     * @return Default value of Minute. [0-59]
     */
    private static int getBLEAutoReconnectMinuteDefault(final DeviceType aDeviceType) {
        return (aDeviceType != null && aDeviceType.isLagacyDefaultAutoReconnectTime()) ?
                WFS_BLE_AUTO_RECONNECT_MINUTE_DEFAULT_LEGACY : WFS_BLE_AUTO_RECONNECT_MINUTE_DEFAULT;
    }

    /**
     * Write Auto reconnect value for Minute.
     * @param aBleValue     BLE Value.
     * @param aValue        Minute of auto reconnect time. [0-59]
     * @param aDeviceType   The device type to write value.
     * @return Write value.
     */
    public static byte[] setBLEAutoReconnectMinute(final byte[] aBleValue, final int aValue, final DeviceType aDeviceType) {
        int offset = getBleAutoReconnectMinuteOffset(aDeviceType);
        if (aBleValue.length > offset) {
            // Unlike the hour setter, this overwrites the entire byte, since the minute byte holds
            // no flag.
            aBleValue[offset] = (byte) (aValue & WFS_BLE_AUTO_RECONNECT_MINUTE_BIT_MASK);
        }
        return aBleValue;
    }

    /**
     * Set BLE Auto reconnect value.
     * @param aSrcBleValue  Source BLE Value.
     * @param aDstBleValue  Write BLE Value.
     * @param aDeviceType   The device type to write value.
     */
    public static void setBLEAutoReconnectValue(final byte[] aSrcBleValue, final byte[] aDstBleValue, final DeviceType aDeviceType) {
        // Copies the raw hour byte, including its enable bit, and the minute byte from source to
        // destination. Nothing is copied unless both arrays are longer than the larger of the two
        // offsets.
        int hourOffset = getBleAutoReconnectHourOffset(aDeviceType);
        int minuteOffset = getBleAutoReconnectMinuteOffset(aDeviceType);
        if (aSrcBleValue != null && aSrcBleValue.length > Math.max(hourOffset, minuteOffset) &&
                aDstBleValue != null && aDstBleValue.length > Math.max(hourOffset, minuteOffset)) {
            aDstBleValue[hourOffset] = aSrcBleValue[hourOffset];
            aDstBleValue[minuteOffset] = aSrcBleValue[minuteOffset];
        }
    }

    /**
     * Get BLE Connecting Period of BLE-Features.
     * @param aBleValue     BLE Value.
     * @param aDeviceType   The device type to read value.
     * @return Connecting Period Value.
     *   VALUE_THREE_MINUTE,
     *   VALUE_FIVE_MINUTE,
     *   VALUE_TEN_MINUTE,
     *   VALUE_ONE_HOUR,
     *   VALUE_ONE_AND_HALF_HOURS
     *   VALUE_TWO_HOURS
     */
    public static int getBLEConnectingPeriod(final byte[] aBleValue, final DeviceType aDeviceType) {
        // Returns -1 for a null or too-short array. Device types that count up store the value
        // plus one, so a stored 4 reads as 3.
        int ret = -1;
        int offset = getBleConnectingPeriodOffset(aDeviceType);
        if (aBleValue != null && aBleValue.length > offset) {
            ret = aBleValue[offset] & WFS_BLE_CONNECTING_PERIOD_BIT_MASK;
            if (aDeviceType != null && aDeviceType.isCountUpConnectingPeriodValue()) {
                ret--;
            }
        }
        return ret;
    }

    /**
     * Set BLE Connecting Period of BLE-Features.
     * @param aBleValue     BLE Value.
     * @param aDeviceType   The device type to write value.
     * @param aValue Connecting Period Value.
     *   VALUE_THREE_MINUTE,
     *   VALUE_FIVE_MINUTE
     *   VALUE_TEN_MINUTE
     *   VALUE_ONE_HOUR
     *   VALUE_ONE_AND_HALF_HOURS
     *   VALUE_TWO_HOURS
     */
    public static void setBLEConnectingPeriod(final byte[] aBleValue, final DeviceType aDeviceType, final int aValue) {
        int offset = getBleConnectingPeriodOffset(aDeviceType);
        if (aBleValue != null && aBleValue.length > offset) {
            // Mirrors the getter by adding one for count-up types, then keeps only 8 bits; 120 is
            // stored as 121 on those types.
            aBleValue[offset] = (byte) ((aDeviceType != null && aDeviceType.isCountUpConnectingPeriodValue() ?
                    aValue + 1 : aValue) & WFS_BLE_CONNECTING_PERIOD_BIT_MASK);
        }
    }

    /**
     * Get BLE-Feature's offset for BLE Connecting Period.
     * @param aDeviceType   The device type to get offset.
     * @return Offset of BLE Connecting Period.
     */
    private static int getBleConnectingPeriodOffset(final DeviceType aDeviceType) {
        return (aDeviceType != null && aDeviceType.isUseAllFeatures()) ?
                WFS_BLE_CONNECTING_PERIOD_ON_ALL_FEATURES_OFFSET : WFS_BLE_CONNECTING_PERIOD_OFFSET;
    }

    /**
     * Get CityCode of DST Flag.
     * @param aDfValue  Value of DST Flag characteristic.
     * @return City Code.
     */
    public static String getDstFlagCityCode(final byte[] aDfValue) {
        // Copies the first three bytes and converts them with GshockplusUtil.toString. A value
        // shorter than 17 bytes yields an empty string rather than null.
        String ret;
        if (aDfValue.length >= WFS_DF_VALUE_LENGTH) {
            byte[] cityCode = new byte[WFS_DF_SIZE_OF_CITYCODE];
            for (int i = 0; i < WFS_DF_SIZE_OF_CITYCODE; i++) {
                cityCode[i] = aDfValue[i + WFS_DF_OFFSET_CITYCODE];
            }
            ret = GshockplusUtil.toString(cityCode);
        } else {
            ret = new String();
        }
        return ret;
    }

    /**
     * Set CityCode of DST Flag.
     * @param aDfValue  Value of DST Flag characteristic.
     * @param aCityCode City Code.
     */
    public static void setDstFlagCityCode(final byte[] aDfValue, final String aCityCode) {
        // Writes nothing unless the value has all 17 bytes and the code string has exactly three
        // characters; the converted bytes fill positions 0-2.
        if (aDfValue.length >= WFS_DF_VALUE_LENGTH && aCityCode.length() == WFS_DF_SIZE_OF_CITYCODE) {
            byte[] val = GshockplusUtil.getBytes(aCityCode);
            for (int i = 0; i < WFS_DF_SIZE_OF_CITYCODE; i++) {
                aDfValue[i + WFS_DF_OFFSET_CITYCODE] = val[i];
            }
        }
    }

    /**
     * Get the integer value of the given Time Zone string.
     *
     * @param aTimeZone the string represent a time zone offset.
     * @return {@code int} value of the given time zone in 15 minute precision.
     * @see GshockplusUtil#getTimeZone(String)
     */
    public static int getTimeZone(final String aTimeZone) {
        // Integer division by 15 drops any remainder, so a helper result of 550 becomes 36 and
        // converting back gives 540.
        return GshockplusUtil.getTimeZone(aTimeZone) / 15;
    }

    /**
     * Get the string representation of the given Time Zone.
     *
     * @param aTimeZone A time zone offset in 15 minute precision.
     * @return String representation of the given time zone offset.
     * @see GshockplusUtil#getTimeZone(int)
     */
    public static String getTimeZone(final int aTimeZone) {
        // Multiplies the step count by 15 before formatting with the helper; 36 is formatted as
        // 540.
        return GshockplusUtil.getTimeZone(aTimeZone * 15);
    }

    /**
     * Get of Time Zone of DST Flag.
     * @param aDfValue  Value of DST Flag characteristic.
     * @return Time zone.
     */
    public static int getDstFlagTimeZone(final byte[] aDfValue) {
        int ret = 0;
        if (aDfValue.length >= WFS_DF_VALUE_LENGTH) {
            // Reads the time-zone byte signed, so results range from -127 to 127; the -128 marker
            // and short arrays both give 0.
            ret = aDfValue[WFS_DF_OFFSET_TIMEZONE];
            if (ret == WFS_DF_TIMEZONE_UNKNOWN) {
                ret = 0;
            }
        }
        return ret;
    }

    /**
     * Set Time Zone of DST Flag.
     * @param aDfValue      Value of DST Flag characteristic.
     * @param aTimeZone     Time zone.
     */
    public static void setDstFlagTimeZone(final byte[] aDfValue, final int aTimeZone) {
        if (aDfValue.length >= WFS_DF_VALUE_LENGTH) {
            // The cast keeps only the low 8 bits, so values outside -128..127 wrap around.
            aDfValue[WFS_DF_OFFSET_TIMEZONE] = (byte) aTimeZone;
        }
    }

    /**
     * Get Summer of DST Flag.
     * @param aDfValue  Value of DST Flag characteristic.
     * @param aPosition Position of summer time.
     * @return true:Summer, false:Else.
     */
    public static boolean getDstFlagSummerTime(final byte[] aDfValue, final int aPosition) {
        boolean ret = false;
        if (aDfValue.length >= WFS_DF_VALUE_LENGTH) {
            // Position p maps to bit p % 8 of byte 4 + p / 8; for example, position 10 is bit 2 of
            // byte 5. A 17-byte value holds positions 0 to 103, and higher positions index past
            // the array.
            final int offset = aPosition / BITS_PER_BYTE + WFS_DF_OFFSET_DST_OF_CITY;
            if ((1 << (aPosition % BITS_PER_BYTE) & aDfValue[offset]) != 0) {
                ret = true;
            } else {
                ret = false;
            }
        }
        return ret;
    }

    /**
     * Set Summer of DST Flag.
     * @param aDfValue      Value of DST Flag characteristic.
     * @param aPosition     Position of summer time.
     * @param aSummerTime   true:Summer, false:Else.
     */
    public static void setDstFlagSummerTime(final byte[] aDfValue, final int aPosition, final boolean aSummerTime) {
        if (aDfValue.length >= WFS_DF_VALUE_LENGTH) {
            // Sets or clears only the one bit for this position, using the same byte and bit
            // mapping as getDstFlagSummerTime.
            final int offset = aPosition / BITS_PER_BYTE + WFS_DF_OFFSET_DST_OF_CITY;
            if (aSummerTime) {
                aDfValue[offset] |= 1 << (aPosition % BITS_PER_BYTE);
            } else {
                aDfValue[offset] &= ~(1 << (aPosition % BITS_PER_BYTE));
            }
        }
    }

    /**
     * Get the 2nd City Code for Basic Setting.
     * @param aBasicValue   Basic Value.
     * @return City Code.
     */
    public static int getBasic2ndCityCode(final byte[] aBasicValue) {
        // Joins bytes 7 and 8 least significant first; 0x34 then 0x12 gives 0x1234 = 4660. A null
        // or short value gives 0.
        int ret = 0;
        if (aBasicValue != null && aBasicValue.length >= WFS_BASIC_HOME_2ND_TIME_VALUE_LENGTH) {
            int firstByteValue = aBasicValue[WFS_BASIC_2ND_CITY_CODE_FIRST_OFFSET] & 0xFF;
            int secondByteValue = aBasicValue[WFS_BASIC_2ND_CITY_CODE_SECOND_OFFSET] & 0xFF;
            ret = (firstByteValue << WFS_BASIC_2ND_CITY_CODE_FIRST_BIT_SHIFT) |
                    (secondByteValue << WFS_BASIC_2ND_CITY_CODE_SECOND_BIT_SHIFT);
        }
        return ret;
    }

    /**
     * Set the 2nd City Code for Basic Setting.
     * @param aBasicValue   Basic Value.
     * @param aValue        City Code.
     */
    public static void setBasic2ndCityCode(final byte[] aBasicValue, final int aValue) {
        if (aBasicValue != null && aBasicValue.length >= WFS_BASIC_HOME_2ND_TIME_VALUE_LENGTH) {
            // Writes the low 16 bits of the code back in the same little-endian order; higher bits
            // are dropped.
            aBasicValue[WFS_BASIC_2ND_CITY_CODE_FIRST_OFFSET] =
                    (byte) ((aValue >>> WFS_BASIC_2ND_CITY_CODE_FIRST_BIT_SHIFT) & WFS_BASIC_2ND_CITY_CODE_BIT_MASK);
            aBasicValue[WFS_BASIC_2ND_CITY_CODE_SECOND_OFFSET] =
                    (byte) ((aValue >>> WFS_BASIC_2ND_CITY_CODE_SECOND_BIT_SHIFT) & WFS_BASIC_2ND_CITY_CODE_BIT_MASK);
        }
    }

    /**
     * Get DST Offset of the 2nd City for Basic Setting.
     * @param aBasicValue   Basic Value.
     * @return DST Offset.
     */
    public static int getBasic2ndCityDstOffset(final byte[] aBasicValue) {
        int ret = 0;
        if (aBasicValue != null && aBasicValue.length >= WFS_BASIC_HOME_2ND_TIME_VALUE_LENGTH) {
            // The DST offset is read unsigned; the defined values are 0 for standard time and 4
            // for daylight time.
            ret = aBasicValue[WFS_BASIC_2ND_CITY_DST_OFFSET_OFFSET] & WFS_BASIC_2ND_CITY_DST_OFFSET_BIT_MASK;
        }
        return ret;
    }

    /**
     * Set DST Offset of the 2nd City for Basic Setting.
     * @param aBasicValue   Basic Value.
     * @param aValue        DST Offset.
     */
    public static void setBasic2ndCityDstOffset(final byte[] aBasicValue, final int aValue) {
        if (aBasicValue != null && aBasicValue.length >= WFS_BASIC_HOME_2ND_TIME_VALUE_LENGTH) {
            aBasicValue[WFS_BASIC_2ND_CITY_DST_OFFSET_OFFSET] = (byte) (aValue & WFS_BASIC_2ND_CITY_DST_OFFSET_BIT_MASK);
        }
    }

    /**
     * Get Time Zone of the 2nd City for Basic Setting.
     * @param aBasicValue   Basic Value.
     * @return Time Zone.
     */
    public static int getBasic2ndCityTimeZone(final byte[] aBasicValue) {
        int ret = 0;
        if (aBasicValue != null && aBasicValue.length >= WFS_BASIC_HOME_2ND_TIME_VALUE_LENGTH) {
            // The time-zone byte is returned signed, unlike the DST offset above, so negative
            // offsets survive.
            ret = aBasicValue[WFS_BASIC_2ND_CITY_TIME_ZONE_OFFSET];
        }
        return ret;
    }

    /**
     * Set Time Zone of the 2nd City for Basic Setting.
     * @param aBasicValue   Basic Value.
     * @param aValue        Time Zone.
     */
    public static void setBasic2ndCityTimeZone(final byte[] aBasicValue, final int aValue) {
        if (aBasicValue != null && aBasicValue.length >= WFS_BASIC_HOME_2ND_TIME_VALUE_LENGTH) {
            // The cast keeps only the low 8 bits of the given value.
            aBasicValue[WFS_BASIC_2ND_CITY_TIME_ZONE_OFFSET] = (byte) aValue;
        }
    }

    /**
     * Get offset of the alarm byte of one ALM.
     * @param aAlarmNum Number of Alarm(1-5)
     * @return Offset of alarm.
     */
    private static int getSettingForAlmAlarmOffset(int aAlarmNum) {
        // Clamps the alarm number to 1..5 before turning it into a byte offset: 0 maps to offset 0
        // and 7 maps to 16.
        if (aAlarmNum < 1) {
            aAlarmNum = 1;
        } else if (aAlarmNum > WFS_ALM_MAX_ALARM_SIZE) {
            aAlarmNum = WFS_ALM_MAX_ALARM_SIZE;
        }
        return (aAlarmNum - 1) * WFS_ALM_ONE_ALARM_BYTE_SIZE;
    }

    /**
     * Get ALM to Alarm information.
     *
     * @param aAlmValue Setting for ALM Value.
     * @param aInfo     Alarm information to store.
     * @param aAlarmNum Number of Alarm.
     */
    public static void getAlmToAlarmInfo(final byte[] aAlmValue, final AlarmInfo aInfo, final int aAlarmNum) {
        // The value must hold at least offset + 4 bytes. The alarm is on only when bit 6 is set;
        // bit 5 then picks one-time over daily, and bit 5 alone counts as off. Hour and minute are
        // copied from their raw signed bytes.
        final int offset = getSettingForAlmAlarmOffset(aAlarmNum);
        if ((aAlmValue[offset + WFS_ALM_CONDITION_OFFSET_ALARM] & WFS_ALM_ALARM_BITMASK_ON_CONDITION) == WFS_ALM_ALARM_BITMASK_ON_CONDITION) {
            if ((aAlmValue[offset + WFS_ALM_CONDITION_OFFSET_ALARM] & WFS_ALM_ONE_TIME_BITMASK_ON_CONDITION) == WFS_ALM_ONE_TIME_BITMASK_ON_CONDITION) {
                aInfo.setCondition(AlarmInfo.Condition.ONETIME);
            } else {
                aInfo.setCondition(AlarmInfo.Condition.DAILY);
            }
        } else {
            aInfo.setCondition(AlarmInfo.Condition.OFF);
        }
        aInfo.setHour(aAlmValue[offset + WFS_ALM_HOUR_OFFSET_ALARM]);
        aInfo.setMinute(aAlmValue[offset + WFS_ALM_MINUTE_OFFSET_ALARM]);
    }

    /**
     * Set ALM from Alarm information.
     *
     * @param aAlmValue Setting for ALM Value.
     * @param aInfo     Alarm information to apply.
     * @param aAlarmNum Number of Alarm.
     */
    public static void setAlmFromAlarmInfo(final byte[] aAlmValue, final AlarmInfo aInfo, final int aAlarmNum) {
        final int offset = getSettingForAlmAlarmOffset(aAlarmNum);
        // Clears the on and one-time bits and keeps the rest, then sets bits for the chosen
        // condition. For example, 0x81 with DAILY becomes 0x81, then 0xC1; with OFF it stays 0x81.
        aAlmValue[offset + WFS_ALM_CONDITION_OFFSET_ALARM] = (byte) (aAlmValue[offset + WFS_ALM_CONDITION_OFFSET_ALARM] & WFS_ALM_CLEAR_SET_ALARM_ON_CONDITION);
        switch (aInfo.getCondition()) {
        case ONETIME:
            aAlmValue[offset + WFS_ALM_CONDITION_OFFSET_ALARM] =
                    (byte) (aAlmValue[offset + WFS_ALM_CONDITION_OFFSET_ALARM] | WFS_ALM_SET_ALARM_ON_CONDITION | WFS_ALM_SET_ONE_TIME_ON_CONDITION);
            break;
        case DAILY:
            aAlmValue[offset + WFS_ALM_CONDITION_OFFSET_ALARM] =
                    (byte) (aAlmValue[offset + WFS_ALM_CONDITION_OFFSET_ALARM] | WFS_ALM_SET_ALARM_ON_CONDITION);
            break;
        case OFF:
        default:
            break;
        }
        // Hour and minute are stored as single bytes cut to 8 bits, with no range check.
        aAlmValue[offset + WFS_ALM_HOUR_OFFSET_ALARM] = (byte) aInfo.getHour();
        aAlmValue[offset + WFS_ALM_MINUTE_OFFSET_ALARM] = (byte) aInfo.getMinute();

    }

    /**
     * Class of Listener for BLE Casio Watch Features Service (WFS).
     */
    public static abstract class RemoteWatchFeatureServiceListenerBase {
        /**
         * Event of Write Characteristic for Destination of Key Commander.
         * @param aStatus                   GATT Status.
         * @param aFindCharacteristic       true:Find characteristic, false:Not find characteristic.
         */
        public void onWriteDestinationOfKeyCommander(int aStatus, boolean aFindCharacteristic) { }
        /**
         * Event of Read Characteristic for Destination of Key Commander.
         * @param aStatus                   GATT Status.
         * @param aValue                    Value of Characteristic.
         * @param aFindCharacteristic       true:Find characteristic, false:Not find characteristic.
         */
        public void onReadDestinationOfKeyCommander(int aStatus, String aValue, boolean aFindCharacteristic) { }
        /**
         * Event of Write Client Characteristic Configuration for Destination of Key Commander.
         * @param aStatus                   GATT Status.
         * @param aFindCharacteristic       true:Find descriptor, false:Not find descriptor.
         */
        public void onWriteDestinationOfKeyCommanderCcc(int aStatus, boolean aFindCharacteristic) { }
        /**
         * Event of Changed value for CASIO Destination of Key Commander characteristic.
         * @param aValue        Changed Value.
         */
        public void onChangedDestinationOfKeyCommander(String aValue) { }
        /**
         * Event of Write Characteristic for DST Flag.
         * @param aStatus       GATT Status.
         */
        public void onWriteDstFlag(int aStatus) { }
        /**
         * Event of Read Characteristic for DST Flag.
         * @param aStatus       GATT Status.
         * @param aValue        Value.
         */
        public void onReadDstFlag(int aStatus, byte[] aValue) { }
        /**
         * Event of Read Characteristic for BLE-Features.
         * @param aStatus   GATT Status.
         * @param aValue    Value.
         */
        public void onReadBLEFeatures(int aStatus, byte[] aValue) { }
        /**
         * Event of Write Characteristic for Setting for BLE.
         * @param aStatus                   GATT Status.
         * @param aFindCharacteristic       true:Find characteristic, false:Not find characteristic.
         */
        public void onWriteSettingForBLE(final int aStatus, final boolean aFindCharacteristic) { }
        /**
         * Event of Read Characteristic for Setting for BLE.
         * @param aStatus                   GATT Status.
         * @param aValue                    Read Value.
         * @param aFindCharacteristic       true:Find characteristic, false:Not find characteristic.
         */
        public void onReadSettingForBLE(final int aStatus, final byte[] aValue, final boolean aFindCharacteristic) { }
        /**
         * Event of Change value for Setting for BLE.
         * @param aValue    Changed Value.
         */
        public void onChangedSettingForBLE(final byte[] aValue) { }
        /**
         * Event of Write Characteristic for Setting for ALM.
         * @param aStatus   GATT Status.
         */
        public void onWriteSettingForALM(int aStatus) { }
        /**
         * Event of Read Characteristic for Setting for ALM.
         * @param aStatus   GATT Status.
         * @param aValue    Value.
         */
        public void onReadSettingForALM(int aStatus, byte[] aValue) { }
        /**
         * Event of Write Characteristic for Setting for TMR.
         * @param aStatus   GATT Status.
         */
        public void onWriteSettingForTMR(int aStatus) { }
        /**
         * Event of Read Characteristic for Setting for TMR.
         * @param aStatus   GATT Status.
         * @param aValue    Value.
         */
        public void onReadSettingForTMR(int aStatus, byte[] aValue) { }
        /**
         * Event of Write Characteristic for Setting for Basic.
         * @param aStatus   GATT Status.
         */
        public void onWriteSettingForBasic(int aStatus) { }
        /**
         * Event of Read Characteristic for Setting for Basic.
         * @param aStatus   GATT Status.
         * @param aValue    Value.
         */
        public void onReadSettingForBasic(int aStatus, byte[] aValue) { }
        /**
         * Event of Write Client Characteristic Configuration for Setting for BLE.
         * @param aStatus                   GATT Status.
         * @param aFindDescriptor           true:Find descriptor, false:Not find descriptor.
         */
        public void onWriteWfsSettingForBLECcc(int aStatus, boolean aFindDescriptor) { }
        /**
         * Event of Write Client Characteristic Configuration for Setting for Hand Set.
         * @param aStatus                   GATT Status.
         * @param aFindDescriptor           true:Find descriptor, false:Not find descriptor.
         */
        public void onWriteWfsSettingForHandSetCcc(int aStatus, boolean aFindDescriptor) { }
        /**
         * Event of Changed value for Characteristic for Setting for Hand Set.
         * @param aCommands                 Command of Hand Set.
         */
        public void onChangedWfsSettingForHandSet(List<HandSetCommand> aCommands) { }
        /**
         * Event of Write Characteristic for Setting for Hand Set.
         * @param aStatus   GATT Status.
         */
        public void onWriteSettingForHandSet(int aStatus) { }
        /**
         * Event of Write Characteristic for Setting for STW.
         * @param aStatus   GATT Status.
         */
        public void onWriteSettingForSTW(int aStatus) { }
        /**
         * Event of Read Characteristic for Setting for STW.
         * @param aStatus   GATT Status.
         * @param aValue    Value.
         */
        public void onReadSettingForSTW(int aStatus, int aValue) { }
        /**
         * Event of Write Client Characteristic Configuration for Data Request SP.
         * @param aStatus   GATT Status.
         */
        public void onWriteDataRequestSPCcc(int aStatus) { }
        /**
         * Event of Changed value for Characteristic for Data Request SP.
         * @param aCommands     Commands.
         * @param aCategories   Categories.
         * @param aLength       Length.
         * @param aUnit         Unit.
         */
        public void onChangedDataRequestSP(byte aCommands, byte aCategories, int aLength, int aUnit) { }
        /**
         * Event of Write Characteristic for Data Request SP.
         * @param aStatus   GATT Status.
         */
        public void onWriteDataRequestSP(int aStatus) { }
        /**
         * Event of Write Client Characteristic Configuration for Convoy.
         * @param aStatus   GATT Status.
         */
        public void onWriteConvoyCcc(int aStatus) { }
        /**
         * Event of Changed value for Characteristic for Convoy.
         * @param aValue    Value.
         */
        public void onChangedConvoy(byte[] aValue) { }
        /**
         * Event of Write Characteristic for Convoy.
         * @param aStatus   GATT Status.
         */
        public void onWriteConvoy(int aStatus) { }
        /**
         * Event of Write Characteristic for DST Watch State.
         * @param aStatus   GATT Status.
         */
        public void onWriteDstWatchState(int aStatus) { }
        /**
         * Event of Read Characteristic for DST Watch State.
         * @param aStatus   GATT Status.
         * @param aValue    Value.
         */
        public void onReadDstWatchState(int aStatus, byte[] aValue) { }
        /**
         * Event of Write Characteristic for DST Setting.
         * @param aStatus   GATT Status.
         */
        public void onWriteDstSetting(int aStatus) { }
        /**
         * Event of Read Characteristic for DST Setting.
         * @param aStatus   GATT Status.
         * @param aValue    Value.
         */
        public void onReadDstSetting(int aStatus, byte[] aValue) { }
        /**
         * Event of Write Characteristic for City Name.
         * @param aStatus   GATT Status.
         */
        public void onWriteCityName(int aStatus) { }
        /**
         * Event of Write Characteristic for DST Version.
         * @param aStatus   GATT Status.
         */
        public void onWriteDstVersion(int aStatus) { }
        /**
         * Event of Read Characteristic for DST Version.
         * @param aStatus   GATT Status.
         * @param aVersion  DST Version.
         */
        public void onReadDstVersion(int aStatus, int aVersion) { }
        /**
         * Event of Write Characteristic for DST Transaction.
         * @param aStatus   GATT Status.
         */
        public void onWriteDstTransaction(int aStatus) { }
        /**
         * Event of Read Characteristic for App Information.
         * @param aStatus   GATT Status.
         * @param aMatch    true:Success, false:Failure
         */
        public void onReadAppInformation(int aStatus, boolean aMatch) { }
        /**
         * Event of Write Characteristic for App Information.
         * @param aStatus   GATT Status.
         */
        public void onWriteAppInformation(int aStatus) { }
        /**
         * Event of Write Characteristic for Watch Name.
         * @param aStatus   GATT Status.
         */
        public void onWriteWatchName(int aStatus) { }
        /**
         * Event of Read Characteristic for Watch Name.
         * @param aStatus   GATT Status.
         * @param aWatchName Watch Name.
         */
        public void onReadWatchName(int aStatus, String aWatchName) { }
        /**
         * Event of Write Characteristic for Read Request for All Features
         * @param aStatus   GATT Status.
         */
        public void onWriteReadRequestForAllFeatures(int aStatus) { }
        /**
         * Event of Write Client Characteristic Configuration for All Features.
         * @param aStatus   GATT Status.
         */
        public void onWriteAllFeaturesCcc(int aStatus) { }
        /**
         * Event of Changed value for Characteristic for All Features.
         * @param aClass    Class.
         * @param aValue    Value.
         */
        public void onChangedAllFeatures(byte aClass, byte[] aValue) { }
        /**
         * Event of Write Characteristic for All Features.
         * @param aStatus   GATT Status.
         * @param aValue    Value.
         */
        public void onWriteAllFeatures(int aStatus, byte[] aValue) { }
    }

    /**
     * Class for HandSet Command.
     */
    public static class HandSetCommand {
        /**
         * Command IDs fit the low nibble of the packed byte that writeCasioSettingForHandSet
         * builds.
         */
        public static final int COMMAND_ID_SET_POSITION = 0x02;
        public static final int COMMAND_ID_ADD_STEP = 0x03;
        public static final int COMMAND_ID_NORMAL_POSITION = 0x04;
        public static final int COMMAND_ID_HAND_SET_IN = 0x06;
        public static final int COMMAND_ID_HAND_SET_OUT = 0x07;
        public static final int COMMAND_ID_SEND_SET_POSITION = 0x08;
        public static final int COMMAND_ID_SEND_NORMAL_POSITION = 0x09;

        /**
         * The ID is fixed at construction; motor and counter start at 0 and are set afterwards, as
         * the parser does.
         */
        private final int mCommandId;
        private int mMotor = 0;
        private int mCounter = 0;

        public HandSetCommand(final int aCommandId) {
            mCommandId = aCommandId;
        }
        public int getCommandId() {
            return mCommandId;
        }
        public void setMotor(final int aMotor) {
            mMotor = aMotor;
        }
        public int getMotor() {
            return mMotor;
        }
        public void setCounter(final int aCounter) {
            mCounter = aCounter;
        }
        public int getCounter() {
            return mCounter;
        }
        @Override
        public String toString() {
            // Used by the invalid-command log message in writeCasioSettingForHandSet when the list
            // is printed.
            return "HandSetCommand id=" + mCommandId + ", motor=" + mMotor + ", counter=" + mCounter;
        }
    }

    /**
     * Get Distance of Setting for STW.
     * @param aValue    Read Value.
     * @return Read distance.
     */
    public static int getWfsSettingForSTWDistance(final byte[] aValue) {
        // Adds whichever packed-decimal bytes are present, scaled by 1, 100 and 10000; 0x56, 0x34,
        // 0x12 give 56 + 3400 + 120000 = 123456. A null array gives 0 and a short array gives only
        // its lower digits.
        int value = 0;
        if (aValue != null) {
            if (aValue.length > WFS_STW_DISTANCE_SECOND_THIRD_DECIMAL_OFFSET) {
                value += BleUtil.toIntFromBCD(aValue[WFS_STW_DISTANCE_SECOND_THIRD_DECIMAL_OFFSET]);
            }
            if (aValue.length > WFS_STW_DISTANCE_ONES_FIRST_DECIMAL_OFFSET) {
                value += BleUtil.toIntFromBCD(aValue[WFS_STW_DISTANCE_ONES_FIRST_DECIMAL_OFFSET]) * 100;
            }
            if (aValue.length > WFS_STW_DISTANCE_HUNDREDS_TENS_OFFSET) {
                value += BleUtil.toIntFromBCD(aValue[WFS_STW_DISTANCE_HUNDREDS_TENS_OFFSET]) * 10000;
            }
        }
        return value;
    }

    /**
     * Class for Alarm.
     */
    public static final class AlarmInfo {
        /**
         * Hour without padding and minute padded to two digits, so 7 and 5 format as 7:05.
         */
        private static final String TIME_FORMAT = "%d:%02d";

        public enum Condition {
            OFF, ONETIME, DAILY
        }

        private int mHour = 0;
        private int mMinute = 0;
        private Condition mCondition = Condition.OFF;
        /**
         * Fixed at construction; the alarm-value helpers neither read nor write this flag.
         */
        private final boolean mSnooze;

        public AlarmInfo(final boolean aSnooze) {
            mSnooze = aSnooze;
        }

        public int getHour() {
            return mHour;
        }
        public void setHour(final int aHour) {
            mHour = aHour;
        }
        public int getMinute() {
            return mMinute;
        }
        public void setMinute(final int aMinute) {
            mMinute = aMinute;
        }
        public Condition getCondition() {
            return mCondition;
        }
        public void setCondition(final Condition aCondition) {
            mCondition = aCondition;
        }
        public boolean isSnooze() {
            return mSnooze;
        }

        public String getTimeString() {
            // Formats with the default locale, so the digits follow the device's locale settings.
            return String.format(Locale.getDefault(), TIME_FORMAT, getHour(), getMinute());
        }
    }

    /**
     * Interface of write convoy data result.
     */
    public interface IWriteConvoyDataListener {
        /**
         * Receives false when any step of the convoy sequence fails, or true after the
         * end-transaction request succeeds.
         */
        void onWriteConvoyData(final boolean aSuccess);
    }
}
