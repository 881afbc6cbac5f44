/*
 * Checks that BleUtil converts between binary-coded decimal bytes and ints in both directions, one
 * decimal digit per nibble.
 */
package com.dradania.gshockplus.ble.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BleUtilTest {

    @Test
    public void bcdBothWays() {
        assertEquals(59, BleUtil.toIntFromBCD((byte) 0x59));
        assertEquals(99, BleUtil.toIntFromBCD((byte) 0x99));
        assertEquals((byte) 0x59, BleUtil.toBCDFromInt(59));
        assertEquals((byte) 0x07, BleUtil.toBCDFromInt(7));
        // Only the last two decimal digits are kept, so 2026 becomes 0x26.
        assertEquals((byte) 0x26, BleUtil.toBCDFromInt(2026));
    }
}
