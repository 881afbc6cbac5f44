/*
 * For watches connected through a limited random address, periodically reads the TX power level
 * for two device types and writes alert level 4 for the rest. onFinishedConfiguration checks
 * isLimitedRandomAddress and schedules this work under a fixed tag, which close cancels. The
 * connect type is not consulted.
 */
package com.dradania.gshockplus.ble.client;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.dradania.gshockplus.ble.common.BleConstants;
import com.dradania.gshockplus.ble.common.IGshockplusServer;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;

public class InhibitServiceDiscoveryServer implements IGshockplusServer {

    /**
     * Milliseconds, passed as both timing arguments when the task is scheduled.
     */
    private static final int WRITE_INTERVAL = 2000;

    private static final byte INHIBIT_DISCOVER_AL_VALUE = 4;

    private final GattClientService mGattClientService;

    private final GshockplusUtil.DeviceType mDeviceType;

    private final RemoteImmediateAlertService mImmediateAlertService;

    public InhibitServiceDiscoveryServer(GattClientService aGattClientService) {
        mGattClientService = aGattClientService;
        mImmediateAlertService = aGattClientService.getImmediateAlertService();
        mDeviceType = aGattClientService.getConnectionDeviceType();
    }
    @Override
    public void onFinishedConfiguration(GattClientService.ConnectType aConnectType) {
        if (!isLimitedRandomAddress()) {
            return;
        }

        mGattClientService.schedule("private/inhibit_service_discovery", new Runnable() {
            @Override
            public void run() {
                Log.d(Log.Tag.BLUETOOTH, "run inhibit service discovery.");
                // The two B-type key variants read a characteristic instead of writing an alert
                // level.
                if (mDeviceType == GshockplusUtil.DeviceType.GSHOCK_TYPE_B_2KEY
                        || mDeviceType == GshockplusUtil.DeviceType.GSHOCK_TYPE_B_3KEY) {
                    readTxPower();
                } else {
                    writeAlertLevel();
                }
            }
        }, WRITE_INTERVAL, WRITE_INTERVAL);
    }

    @Override
    public void close() {
        mGattClientService.cancel("private/inhibit_service_discovery");
    }

    /**
     * True only when the address is random, the device type has special support for random
     * addresses, and the cached BLE features value ends with 0xFF. A missing or empty cached value
     * gives false.
     */
    public boolean isLimitedRandomAddress() {
        boolean ret = false;
        if (GshockplusUtil.isRandomAddress(mGattClientService) && mDeviceType != null
                && mDeviceType.isSpecialSupportForRandomAddress()) {

            byte[] value = mGattClientService.getRemoteValueCache().get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                    BleConstants.GattUuid.CASIO_BLE_FEATURES);
            if ((value != null) && (value.length > 0)) {
                ret = value[value.length - 1] == (byte) 0xFF;
            }
        }
        Log.d(Log.Tag.BLUETOOTH, "isLimitedRandomAddress() ret=" + ret);
        return ret;
    }

    private void readTxPower() {
        // If the GATT object, the TX power service or its level characteristic is missing, the gap
        // is logged and the read is skipped for this run.
        BluetoothGattWrapper bluetoothGatt = mGattClientService.getBluetoothGatt();
        if (bluetoothGatt == null) {
            Log.d(Log.Tag.BLUETOOTH, "failed read Tx Power. BluetoothGatt is null.");
            return;
        }
        BluetoothGattService service = bluetoothGatt.getService(BleConstants.GattUuid.TX_POWER_SERVICE.getUuid());
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "failed read Tx Power. Tx Power Service is null.");
            return;
        }

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(BleConstants.GattUuid.TX_POWER_LEVEL
                .getUuid());
        if (characteristic == null) {
            Log.d(Log.Tag.BLUETOOTH, "failed read Tx Power. Tx Power Level is null.");
            return;
        }

        bluetoothGatt.readCharacteristic(characteristic);
    }

    private void writeAlertLevel() {
        // Without an immediate alert service, the write is skipped silently.
        if (mImmediateAlertService != null) {
            mImmediateAlertService.writeAlertLevel(INHIBIT_DISCOVER_AL_VALUE);
        }
    }


}
