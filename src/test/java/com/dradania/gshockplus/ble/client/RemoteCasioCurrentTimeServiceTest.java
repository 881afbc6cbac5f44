/*
 * Sets the phone zone to Tokyo, connects a paired simulated watch and decodes the Current Time
 * value the app wrote to check the clock. The watch then asks for local time information and the
 * app must answer with the zone offset. The rule resets the time zone and city after each test,
 * because the test changes the default zone.
 */
package com.dradania.gshockplus.ble.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dradania.gshockplus.AppRun;
import com.dradania.gshockplus.ble.common.BleConstants.GattUuid;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.TimeZone;

import standin.WatchStandIn;

@RunWith(RobolectricTestRunner.class)
public class RemoteCasioCurrentTimeServiceTest {

    @Rule
    public final TestRule mTimeZoneAndCityReset = AppRun.timeZoneAndCityReset();

    @Test
    public void connectingWritesThePhonesTimeAndZoneToTheWatch() {
        // Set before launch so that the time written on connection is Tokyo time.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        AppRun run = new AppRun(new WatchStandIn()).paired().launch();
        assertTrue(run.waitConnected(60000));

        byte[] time = run.watch.lastWritten(GattUuid.CURRENT_TIME.getUuid());
        // Byte 9 carries the adjust reason the app sets on a time written at connection.
        assertEquals(RemoteCasioCurrentTimeService.ADJUST_REASON_MANUAL_TIME_UPDATE, time[9]);
        assertClockReads(LocalDateTime.now(ZoneId.of("Asia/Tokyo")), time);

        // The watch asks for the local time information (service 2, request 2): UTC+9:00 and no
        // DST, in 15-minute steps.
        assertTrue(run.watch.notify(GattUuid.CASIO_A_NOT_W_REQ_NOT.getUuid(), new byte[] {2, 0, 2}));
        run.idle(500);
        // UTC+9:00 is 9 × 4 = 36 steps of 15 minutes, followed by 0 for no DST.
        assertArrayEquals(new byte[] {36, 0}, run.watch.lastWritten(GattUuid.LOCAL_TIME_INFORMATION.getUuid()));
    }

    /** A Current Time value (year LE, month, day, hour, minute, second, ...) within 30 s of aNow. */
    public static void assertClockReads(LocalDateTime aNow, byte[] aTime) {
        // The year is little-endian: for example 0xE8, 0x07 gives 232 + 7 × 256 = 2024.
        LocalDateTime read = LocalDateTime.of((aTime[0] & 0xff) | (aTime[1] & 0xff) << 8,
                aTime[2], aTime[3], aTime[4], aTime[5], aTime[6]);
        // The gap may fall on either side of aNow, so its absolute value must be under 30 s.
        assertTrue(read + " vs " + aNow, Duration.between(read, aNow).abs().getSeconds() < 30);
    }
}
