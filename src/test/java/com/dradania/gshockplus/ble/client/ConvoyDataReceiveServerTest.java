/*
 * Has a simulated watch send its held data, broken off once, then in full, and checks what
 * ConvoyDataReceiveServer stores. The usage-log test relies on auto connection and reads the
 * stored battery log back through the content provider as another package would. The lap-time test
 * starts the transfers itself through startDataTransfer and gets the results from the
 * OnStateChangedListener callback. After an aborted transfer nothing is stored, and only a
 * complete transfer is saved.
 */
package com.dradania.gshockplus.ble.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContextWrapper;
import android.database.Cursor;

import com.dradania.gshockplus.AppRun;
import com.dradania.gshockplus.application.GshockplusApplicationBase;
import com.dradania.gshockplus.application.LaptimeInfo;
import com.dradania.gshockplus.application.WatchInfo;
import com.dradania.gshockplus.ble.common.BleConstants.GattUuid;
import com.dradania.gshockplus.util.GshockplusContentProvider;
import com.dradania.gshockplus.util.GshockplusDBHelper;
import com.dradania.gshockplus.util.GshockplusPrefs;
import com.dradania.gshockplus.util.GshockplusUtil.DeviceType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.WatchStandIn;

@RunWith(RobolectricTestRunner.class)
public class ConvoyDataReceiveServerTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void theWatchsUsageLogIsStoredAndReadByOtherAppsAfterABrokenOffTransfer() {
        // A watch of the all-features kind, paired with this app in an earlier session: the app
        // keeps it and connects it when it comes in range (auto connection), and the watch keeps
        // the app's App Information.
        GshockplusPrefs.setUseAutoConnect(mApp, true);
        // This app id matches the first ten bytes of the App Information value held by the watch
        // below.
        GshockplusPrefs.setAppInfoAppId(mApp, "0102030405060708090a");
        WatchStandIn watch = new WatchStandIn("CASIO EQB-501", "00:11:22:AA:BB:C5");
        watch.setValue(GattUuid.CASIO_APP_INFORMATION.getUuid(), new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 2});
        // Records the watch as paired so that auto connection picks it up without a pairing step.
        getDBHelper().insertOrUpdatePairedWatchInfo(new WatchInfo(watch.getDevice()));
        byte[] usageLog = new byte[102];
        byte[] batteryLog = {0x13, 0x18, 0x17, 0x16, 0x15, 0x14, 0x13, 0x12, 0x11, 0x12, 0x13, 0x14, 0x15};
        // batteryLog[1..12] goes to usageLog[87..98] and batteryLog[0] goes to usageLog[99]; for
        // example 0x18 lands at 87 and 0x13 at 99. The stored log must come back in batteryLog's
        // order.
        System.arraycopy(batteryLog, 1, usageLog, 87, 12);
        usageLog[99] = batteryLog[0];
        watch.holdData(5, usageLog);

        // The first transfer stops after 40 bytes: the app aborts it and connects without the log.
        watch.breakOffData(40);
        AppRun run = new AppRun(watch).launch();
        assertTrue(run.waitConnected(60000));
        // The app must have written this request to the data-request characteristic, even though
        // the transfer then breaks off.
        assertTrue(wrote(watch, new byte[] {3, 5, 0x66, 0, 0}));
        // After the broken-off transfer the paired watch's row holds 13 zero bytes.
        assertArrayEquals(new byte[13], batteryLogOfPairedWatch(watch));

        // Next connection: 102 bytes in six notifications, stored with the watch.
        watch.disconnect();
        run.idle(3000);
        // The watch stays paired and auto connection is on, so the app reconnects by itself.
        watch.comeBack();
        assertTrue(run.waitConnected(60000));
        // The full transfer puts byte 99 back first, followed by bytes 87 to 98.
        assertArrayEquals(batteryLog, batteryLogOfPairedWatch(watch));
    }

    @Test
    public void lapTimesSplitAcrossNotificationsAreStoredAndAnAbortedTransferLeavesNothing() {
        WatchStandIn watch = new WatchStandIn();
        // 2024/05/17 09:30:00; laps [number, hour, minute, second, fraction (2 bytes)] with split times
        // 0:05:00, 0:10:30, 0:16:00 and an empty one: 30 bytes, two notifications.
        watch.holdData(0, new byte[] {0x24, 0x05, 0x17, 0x09, 0x30, 0x00,
                1, 0, 0x05, 0x00, 0, 0,
                2, 0, 0x10, 0x30, 0, 0,
                3, 0, 0x16, 0x00, 0, 0,
                (byte) 0xFF, 0, 0, 0, 0, 0});
        // The setting read as 5.000 comes back below as a length of 5000.
        watch.setValue(GattUuid.CASIO_SETTING_FOR_STW.getUuid(), new byte[] {0x00, 0x50, 0x00});  // 5.000
        AppRun run = new AppRun(watch).paired();
        assertTrue(run.waitConnected(60000));
        ConvoyDataReceiveServer server = run.service.getConvoyDataReceiveServer();
        // A thread-safe list, because the callback may run on a thread other than the one polling.
        final List<Object[]> results = new CopyOnWriteArrayList<>();
        server.addListener(new ConvoyDataReceiveServer.OnStateChangedListener() {
            @Override
            public void onFinishLaptimeDataTrans(LaptimeInfo aData, boolean aSaveDB) {
                results.add(new Object[] {aData, aSaveDB});
            }
        });

        // The watch aborts after the first notification.
        watch.breakOffData(20);
        server.startDataTransfer(ConvoyDataReceiveServer.DataType.LAPTIME, ConvoyDataReceiveServer.TimeOutType.ABORT);
        assertTrue(run.waitFor(() -> results.size() == 1, 5000));
        // An aborted transfer reports null data and no save, the server goes back to WAIT, and the
        // database stays empty.
        assertNull(results.get(0)[0]);
        assertFalse((Boolean) results.get(0)[1]);
        assertEquals(ConvoyDataReceiveServer.State.WAIT, server.getState());
        assertTrue(getDBHelper().getLaptimeInfoList(DeviceType.GSHOCK_TYPE_B_3KEY).isEmpty());

        // The second transfer is not broken off, so it delivers all 30 bytes.
        server.startDataTransfer(ConvoyDataReceiveServer.DataType.LAPTIME, ConvoyDataReceiveServer.TimeOutType.ABORT);
        assertTrue(run.waitFor(() -> results.size() == 2, 5000));
        assertTrue((Boolean) results.get(1)[1]);
        List<LaptimeInfo> stored = getDBHelper().getLaptimeInfoList(DeviceType.GSHOCK_TYPE_B_3KEY);
        assertEquals(1, stored.size());
        LaptimeInfo laps = stored.get(0);
        assertEquals("2024/05/17 09:30:00", laps.getTime());
        assertEquals(3, laps.getLapSize());
        // Lap 1 is the second lap: 0:10:30 minus 0:05:00 is 5 min 30 s, which is 330000 ms.
        assertEquals(330000, laps.getLap(1).getLapTime());
        // The last split time, 0:16:00, is 960 s, which is 960000 ms; the empty entry marked 0xFF
        // is not counted.
        assertEquals(960000, laps.getTotalTime());
        assertEquals(5000, laps.getLength());
    }

    private GshockplusDBHelper getDBHelper() {
        return ((GshockplusApplicationBase) mApp).getDBHelper();
    }

    private static boolean wrote(WatchStandIn aWatch, byte[] aValue) {
        // Searches every value written to the characteristic, not just the last one, for an exact
        // match.
        for (byte[] value : aWatch.written(GattUuid.CASIO_DATA_REQUEST_SP.getUuid())) {
            if (Arrays.equals(aValue, value)) {
                return true;
            }
        }
        return false;
    }

    /** Reads the paired watch's battery log through the provider, with the URI the other app builds. */
    private byte[] batteryLogOfPairedWatch(WatchStandIn aWatch) {
        // Only the package name is overridden, so the URI is built for the other app's package.
        ContextWrapper otherApp = new ContextWrapper(mApp) {
            @Override
            public String getPackageName() {
                return "com.dradania.watchplus";
            }
        };
        try (Cursor c = mApp.getContentResolver().query(GshockplusContentProvider.getOtherAppPairedWatchUri(otherApp),
                new String[] {"battery_log_history"}, "device_address=?", new String[] {aWatch.getDevice().getAddress()}, null)) {
            // Fails the test if the paired watch has no row for the address.
            assertTrue(c.moveToFirst());
            return c.getBlob(0);
        }
    }
}
