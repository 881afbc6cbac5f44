package com.dradania.gshockplus.ble.common;

/**
 * BLE用のユーティリティ
 */
public class BleUtil {

    /**
     * No instances; the class only holds static helpers.
     */
    private BleUtil() {
    }

    /**
     * One BCD byte (two decimal digits, tens in the upper nibble) to int. Example: 0x59 gives 59.
     */
    public static int toIntFromBCD(final byte aBcd) {
        // Masking after the shift drops the sign bits, so a byte of 0x80 or more, such as 0x99,
        // still gives 99.
        return ((aBcd >> 4) & 0x0f) * 10 + (aBcd & 0x0f);
    }

    /**
     * Int 0 to 99 to one BCD byte. Example: 59 gives 0x59. Only the last two decimal digits are
     * kept.
     */
    public static byte toBCDFromInt(final int aValue) {
        // Digits above 99 are dropped rather than rejected: 123 gives 0x23. Negative input is
        // outside the stated range.
        return (byte) ((((aValue / 10) % 10) << 4) | (aValue % 10));
    }
}
