/*
 * Scans only while its mode calls for it, and connects to a found watch when automatic connection
 * is enabled and the watch is recorded as paired.
 */
package com.dradania.gshockplus.ble.client;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;

import com.dradania.gshockplus.application.WatchInfo;
import com.dradania.gshockplus.util.Log;

public class ManualScanConnector extends ScanConnectorBase {

    private Mode mMode = Mode.STOP;

    public ManualScanConnector(GattClientService aService, IScanCallback aCallback, Handler aCallScanHandler) {
        super(aService, aCallback, aCallScanHandler, true);
    }

    @Override
    public void setMode(Mode aMode) {
        mMode = aMode;
        // STOP stops scanning and both reconnect modes start it; any other mode is only stored.
        if (aMode == Mode.STOP) {
            stopScan();
        } else if (aMode == Mode.SCAN_AND_RECONNECT || aMode == Mode.RECONNECT) {
            startScan();
        }
    }

    @Override
    public Mode getMode() {
        return mMode;
    }

    @Override
    protected void onLeScan(BluetoothDevice aDevice, int aRssi, byte[] aScanRecord) {
        if (mGattClientService.isEnabledAutoConnection()) {
            WatchInfo watchInfo = mGattClientService.getWatchInfo(aDevice);
            boolean isPaired = watchInfo.isPaired();
            // Unpaired devices are logged with their bond state and are not connected.
            if (isPaired) {
                mGattClientService.connect(aDevice);
            } else {
                Log.d(Log.Tag.BLUETOOTH, "not connect because not paired. bondState=" + aDevice.getBondState());
            }
        }
    }
}
