/*
 * Checks the connection lifecycle of GattClientService with a paired simulated watch. After
 * connecting, the service must have written the current time and the BLE setting to the watch.
 * When the watch drops, the state must turn DISCONNECTED, and because auto connection is on the
 * service reconnects once the watch comes back, with no further call.
 */
package com.dradania.gshockplus.ble.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dradania.gshockplus.AppRun;
import com.dradania.gshockplus.ble.client.GattClientService.ConnectionState;
import com.dradania.gshockplus.ble.common.BleConstants.GattUuid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.WatchStandIn;

@RunWith(RobolectricTestRunner.class)
public class GattClientServiceTest {

    @Test
    public void connectsTheWatchLosesItAndReconnects() {
        AppRun run = new AppRun(new WatchStandIn()).paired().launch();
        assertTrue(run.waitConnected(60000));
        assertEquals(run.watch.getDevice(), run.service.getConnectionDevice());
        // These writes are part of the connection set-up, so they have happened before
        // waitConnected returns.
        assertNotNull(run.watch.lastWritten(GattUuid.CURRENT_TIME.getUuid()));
        assertNotNull(run.watch.lastWritten(GattUuid.CASIO_SETTING_FOR_BLE.getUuid()));

        run.watch.disconnect();
        run.idle(3000);
        // After the drop and 3 s of idling, the state must have settled.
        assertEquals(ConnectionState.DISCONNECTED, run.service.getConnectionState());

        // Auto connection must be on; otherwise comeBack() would leave the watch disconnected.
        assertTrue(run.service.isEnabledAutoConnection());
        run.watch.comeBack();
        assertTrue(run.waitConnected(60000));
    }
}
