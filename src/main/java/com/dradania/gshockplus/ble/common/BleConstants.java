/*
 * Holds the byte pairs written to a Client Characteristic Configuration descriptor, the UUIDs of
 * the GATT services, characteristics and descriptor the code deals with, and the Alert Level
 * values. Each enum constant builds its UUID once, when the enum class loads, by formatting a
 * 16-bit number into one of two 128-bit templates. getGattUuidFromUuid turns a received UUID back
 * into its constant.
 */
package com.dradania.gshockplus.ble.common;

import java.util.UUID;

/**
 * BLE定数
 */
public class BleConstants {

    /** CCC: notification on */
    public static final byte[] ENABLE_NOTIFICATION_VALUE = {0x01, 0x00};
    /** CCC: indication on */
    public static final byte[] ENABLE_INDICATION_VALUE = {0x02, 0x00};
    /** CCC: notification and indication off */
    public static final byte[] DISABLE_NOTIFICATION_VALUE = {0x00, 0x00};
    /** CCC: value a server descriptor starts with (both off) */
    public static final byte[] DEFAULT_CCC_VALUE = {0x00, 0x00};

    /**
     * %04x writes the number as lowercase hex, zero-padded to four digits, so sig(0x2902) yields
     * 00002902-0000-1000-8000-00805f9b34fb.
     */
    private static final String SIG_BASE_UUID = "0000%04x-0000-1000-8000-00805f9b34fb";
    // The watch's own services and characteristics share one 128-bit base; only the first 32 bits
    // differ. A watch stand-in must use the same values.
    private static final String VENDOR_BASE_UUID = "350a%04x-f95f-4710-9d18-6fdb72a0eefe";

    /**
     * GATTのサービス、キャラクタリスティック、ディスクリプタのUUID
     */
    public enum GattUuid {
        // Bluetooth SIG assigned numbers
        GAP_SERVICE(sig(0x1800)),
        IMMEDIATE_ALERT_SERVICE(sig(0x1802)),
        LINK_LOSS_SERVICE(sig(0x1803)),
        TX_POWER_SERVICE(sig(0x1804)),
        ALERT_LEVEL(sig(0x2A06)),
        TX_POWER_LEVEL(sig(0x2A07)),
        LOCAL_TIME_INFORMATION(sig(0x2A0F)),
        CURRENT_TIME(sig(0x2A2B)),
        RINGER_CONTROL_POINT(sig(0x2A40)),
        ALERT_NOTIFICATION_CONTROL_POINT(sig(0x2A44)),
        NEW_ALERT(sig(0x2A46)),
        CCC(sig(0x2902)),

        // The watch's own services
        CASIO_IMMEDIATE_ALERT_SERVICE(vendor(0x0001)),
        CASIO_CURRENT_TIME_SERVICE(vendor(0x0002)),
        CASIO_PHONE_ALERT_STATUS_SERVICE(vendor(0x0003)),
        CASIO_ALERT_NOTIFICATION_SERVICE(vendor(0x0004)),
        CASIO_VIRTUAL_SERVER_SERVICE(vendor(0x0005)),
        MORE_ALERT_NOTIFICATION_SERVICE(vendor(0x0006)),
        CASIO_WATCH_FEATURES_SERVICE(vendor(0x0007)),
        KEY_COMMANDER_SERVICE(vendor(0x0008)),

        // The watch's own characteristics
        CASIO_VIRTUAL_SERVER_FEATURE(vendor(0x0101)),
        CASIO_A_NOT_W_REQ_NOT(vendor(0x0102)),
        CASIO_A_NOT_COM_SET_NOT(vendor(0x0103)),
        MORE_ALERT(vendor(0x0104)),
        MORE_ALERT_FOR_LONG(vendor(0x0105)),
        CASIO_READ_REQUEST_FOR_ALL_FEATURES(vendor(0x0106)),
        CASIO_ALL_FEATURES(vendor(0x0107)),
        CASIO_BLE_FEATURES(vendor(0x0108)),
        CASIO_SETTING_FOR_BLE(vendor(0x0109)),
        CASIO_SETTING_FOR_BASIC(vendor(0x010a)),
        CASIO_SETTING_FOR_ALM(vendor(0x010b)),
        CASIO_SETTING_FOR_TMR(vendor(0x010c)),
        CASIO_SETTING_FOR_STW(vendor(0x010d)),
        CASIO_SETTING_FOR_HAND_SET(vendor(0x010e)),
        CASIO_DESTINATION_OF_KEY_COMMANDER(vendor(0x010f)),
        CASIO_DST_WATCH_STATE(vendor(0x0110)),
        CASIO_DST_SETTING(vendor(0x0111)),
        CASIO_DST_FLAG(vendor(0x0112)),
        CASIO_DST_VERSION(vendor(0x0113)),
        CASIO_DST_TRANSACTION(vendor(0x0114)),
        CASIO_CITY_NAME(vendor(0x0115)),
        CASIO_APP_INFORMATION(vendor(0x0116)),
        CASIO_WATCH_NAME(vendor(0x0117)),
        CASIO_DATA_REQUEST_SP(vendor(0x0118)),
        CASIO_CONVOY(vendor(0x0119)),
        KEY_CONTAINER(vendor(0x011a)),
        NAME_OF_APPLICATION(vendor(0x011b));

        /**
         * Set once in the constructor and never reassigned, so equals on it gives a stable lookup
         * key.
         */
        private final UUID mUuid;

        GattUuid(UUID aUuid) {
            mUuid = aUuid;
        }

        public UUID getUuid() {
            return mUuid;
        }

        /**
         * @return the constant with this UUID, or null when none matches
         */
        public static GattUuid getGattUuidFromUuid(UUID aUuid) {
            // Linear scan over every constant. equals compares all 128 bits, so a UUID that
            // carries a matching 16-bit number on the other base matches nothing. A null argument
            // also ends in null, because UUID.equals(null) is false.
            for (GattUuid gattUuid : values()) {
                if (gattUuid.mUuid.equals(aUuid)) {
                    return gattUuid;
                }
            }
            return null;
        }

        /**
         * Every constant passes a number of at most four hex digits, so the formatted string keeps
         * the standard 8-4-4-4-12 UUID layout.
         */
        private static UUID sig(int aNumber) {
            return UUID.fromString(String.format(SIG_BASE_UUID, aNumber));
        }

        /**
         * Same scheme on the vendor base: vendor(0x010a) yields
         * 350a010a-f95f-4710-9d18-6fdb72a0eefe, with lowercase digits as %04x produces.
         */
        private static UUID vendor(int aNumber) {
            return UUID.fromString(String.format(VENDOR_BASE_UUID, aNumber));
        }
    }

    /**
     * Alert Level characteristic values (0x2A06)
     */
    public enum AlertLevel {
        NO_ALERT((byte) 0x00),
        MILD_ALERT((byte) 0x01),
        HIGH_ALERT((byte) 0x02);

        /**
         * One octet, matching the single-byte value of the Alert Level characteristic.
         */
        private final byte mValue;

        AlertLevel(byte aValue) {
            mValue = aValue;
        }

        public byte getValue() {
            return mValue;
        }
    }
}
