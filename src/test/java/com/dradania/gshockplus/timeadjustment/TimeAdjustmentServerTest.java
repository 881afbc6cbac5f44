package com.dradania.gshockplus.timeadjustment;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.dradania.gshockplus.AppRun;
import com.dradania.gshockplus.ble.client.RemoteCasioCurrentTimeServiceTest;
import com.dradania.gshockplus.ble.common.BleConstants.GattUuid;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;
import java.util.TimeZone;

import standin.WatchStandIn;

@RunWith(RobolectricTestRunner.class)
public class TimeAdjustmentServerTest {

    /**
     * TimeZone.setDefault changes the whole JVM. The rule resets the zone and city so that other
     * tests don't start in New York.
     */
    @Rule
    public final TestRule mTimeZoneAndCityReset = AppRun.timeZoneAndCityReset();

    @Test
    public void aTimeZoneChangeWhileConnectedWritesTheTimeAgain() {
        // The zone is set before starting, so the city the watch gets on connecting is Tokyo's.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        AppRun run = AppRun.startedAndConnected(new WatchStandIn());
        int before = run.watch.written(GattUuid.CURRENT_TIME.getUuid()).size();

        // The system changes the zone and tells the apps.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        // "time-zone" is the extra the system itself puts on this broadcast
        // (Intent.EXTRA_TIMEZONE).
        run.app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", "America/New_York"));
        run.idle(500);

        List<byte[]> written = run.watch.written(GattUuid.CURRENT_TIME.getUuid());
        // Exactly one new Current Time write is expected, found at index before.
        assertEquals(before + 1, written.size());
        byte[] time = written.get(before);
        assertEquals(0, time[9]);
        // The watch keeps the city it was given on connecting until it disconnects (GTSClock holds
        // it), so the time it gets again is that city's.
        RemoteCasioCurrentTimeServiceTest.assertClockReads(LocalDateTime.now(ZoneId.of("Asia/Tokyo")), time);
    }
}
