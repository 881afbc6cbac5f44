package com.dradania.gshockplus.gts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.dradania.gshockplus.AppRun;
import com.dradania.gshockplus.application.WatchInfo;
import com.dradania.gshockplus.ble.client.GattClientService.ConnectionState;
import com.dradania.gshockplus.ble.common.IOnConnectionStateChangeListener;
import com.dradania.gshockplus.util.GshockplusPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import standin.WatchStandIn;

/**
 * Accurate time: the local NTP server (chrony from .ci/run, stratum 3) and Robolectric's location
 * shadows. This app turns accurate time off at each start (GshockplusApplication), so each test
 * turns it on before the service starts, as the setting would.
 */
@RunWith(RobolectricTestRunner.class)
public class GTSClockTest {

    private static final String NTP_HOST = "gshockplus.ntp.host";

    private final TimeZone mZone = TimeZone.getDefault();
    /**
     * Taken before the test so cleanUp can restore it. Null means the property was not set.
     */
    private final String mNtpHost = System.getProperty(NTP_HOST);

    @Before
    public void accurateTimeOn() {
        System.setProperty(NTP_HOST, "127.0.0.1");           // as the pom sets it: the NTP hosts are this machine
        // With Tokyo as the starting zone, the flow log reads "Asia/Tokyo -> Europe/Paris".
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        GshockplusPrefs.setGlobalTimeSyncEnabled(RuntimeEnvironment.getApplication(), true);
    }

    /** TimeCorrectInfo lives as long as the process: later tests get the device clock again. */
    @After
    public void cleanUp() {
        TimeZone.setDefault(mZone);
        if (mNtpHost == null) {
            System.clearProperty(NTP_HOST);
        } else {
            System.setProperty(NTP_HOST, mNtpHost);
        }
        TimeCorrectInfo.getInstance().reset(false);
    }

    @Test
    public void theOffsetComesFromTheLocalNtpServer() throws InterruptedException {
        new AppRun(new WatchStandIn()).launch();
        awaitOffset();

        TimeCorrectInfo info = TimeCorrectInfo.getInstance();
        assertEquals(TimeCorrectInfo.GtsTime.TimeProvider.NTP, info.currentTime().getTimeProvider());
        // The flow log records the stratum the server answered with.
        assertTrue(info.getFlowLogList().toString(), info.getFlowLogList().toString().contains("Stratum=3"));
        // chrony serves this machine's clock.
        assertTrue(String.valueOf(info.getOSTimeOffset()), Math.abs(info.getOSTimeOffset()) < 1000);
    }

    @Test
    public void withoutNtpAGpsFixGivesTheOffsetAndTheZone() throws InterruptedException {
        System.setProperty(NTP_HOST, "127.0.0.2");          // nothing answers there
        ShadowSystemClock.advanceBy(Duration.ofMinutes(11)); // the zone is looked up again after 10 minutes
        AppRun run = new AppRun(new WatchStandIn());
        LocationManager lm = (LocationManager) run.app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        run.launch();
        run.idle(500);                                       // no network position here: the app asks the GPS

        // A fix near Sydney whose satellite time says the phone is a minute slow.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-33.87);
        fix.setLongitude(151.21);
        fix.setAccuracy(10);
        // The fix's time is 60 s ahead of the system clock, so the offset should come out near
        // 60000 ms.
        fix.setTime(System.currentTimeMillis() + 60000);
        // Stamped with the current elapsed realtime, so the fix's age is zero on the main looper's
        // clock.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(fix);
        awaitOffset();

        TimeCorrectInfo info = TimeCorrectInfo.getInstance();
        assertEquals(TimeCorrectInfo.GtsTime.TimeProvider.GPS, info.currentTime().getTimeProvider());
        // Within 2000 ms of 60000, which allows for the real time the answers take.
        assertTrue(String.valueOf(info.getOSTimeOffset()), Math.abs(info.getOSTimeOffset() - 60000) < 2000);
        // The zone from the position (the time zone library): UTC+10:00.
        assertFalse(info.isCityInfoByOsTimezone());
        // 600 minutes is UTC+10.
        assertEquals(600, info.getCityInfo().getTimeZone(null));
    }

    @Test
    public void aZoneChangedWhileAWatchFailsToConnectIsTakenUpAfter() {
        AppRun run = new AppRun(new WatchStandIn()).paired();
        // The watch fails the app's writes, so the connection fails in its set-up.
        run.watch.answerWrites(BluetoothGatt.GATT_FAILURE);
        // The phone's zone changes while the app connects; Android hands the change on at once.
        AtomicBoolean changed = new AtomicBoolean();
        run.service.addOnConnectionStateChangeListener(new IOnConnectionStateChangeListener() {
            @Override
            public void onConnectionStateChange(BluetoothDevice aDevice, int aStatus, ConnectionState aState, int aKinds) {
                // getAndSet lets only the first CONNECTING change the zone. A reconnect after the
                // failure would otherwise change it again.
                if (aState == ConnectionState.CONNECTING && !changed.getAndSet(true)) {
                    new TimezoneChangedReceiver().onReceive(run.app,
                            new Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", "Europe/Paris"));
                    // Robolectric only records the service start the receiver asks for, so it is
                    // handed to the service here.
                    run.service.onStartCommand(shadowOf(run.app).getNextStartedService(), 0, 1);
                }
            }

            @Override
            public void onBluetoothStateChange(int aState) {
            }

            @Override
            public void onChangedAdvertiseState(WatchInfo aWatchInfo) {
            }
        });
        // Waits up to 10 s for the flow log to take up the change.
        run.launch().idleUntil(() -> TimeCorrectInfo.getInstance().getFlowLogList().toString().contains("while connected"), 10000);

        String flow = TimeCorrectInfo.getInstance().getFlowLogList().toString();
        assertTrue(flow, flow.contains("TimeZone Changed while connected") && flow.contains("Asia/Tokyo -> Europe/Paris"));
    }

    /**
     * The answers come on the updater's threads in real time, and the steps between them on the
     * main looper; its clock stands still meanwhile, as round trips and fix ages are measured
     * with it.
     */
    private static void awaitOffset() throws InterruptedException {
        // Up to 100 × 50 ms, about 5 s. A realtime offset of 0 means none has been found yet.
        for (int i = 0; i < 100 && TimeCorrectInfo.getInstance().getOSTimeOffsetRealtime() == 0; i++) {
            // Runs the steps the updater's answers queued on the main looper.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
