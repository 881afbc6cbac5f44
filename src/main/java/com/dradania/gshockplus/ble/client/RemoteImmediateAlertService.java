/*
 * Writes an alert level to the remote Immediate Alert service as a one-byte value, taken either
 * from the AlertLevel enum or from a raw byte.
 */
package com.dradania.gshockplus.ble.client;

import android.bluetooth.BluetoothGattCharacteristic;

import com.dradania.gshockplus.ble.common.BleConstants;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;

/**
 * Remoteデバイス上のImmediate Alert Serviceを抽象化
 */
public class RemoteImmediateAlertService extends RemoteGattServiceBase {

    public RemoteImmediateAlertService(
            BluetoothGattWrapper aBluetoothGatt, GshockplusUtil.DeviceType aDeviceType) {
        super(aBluetoothGatt, aDeviceType, BleConstants.GattUuid.IMMEDIATE_ALERT_SERVICE);
    }

    /**
     * 「Alert Level」への書き込み（{@link BleConstants.GattUuid#ALERT_LEVEL}）
     * 
     * @param aAlertLevel Alert Level
     */
    public void writeAlertLevel(BleConstants.AlertLevel aAlertLevel) {
        // The enum form converts the level to its byte and shares the raw-byte path.
        writeAlertLevel(aAlertLevel.getValue());
    }

    /**
     * 「Alert Level」への書き込み（{@link BleConstants.GattUuid#ALERT_LEVEL}）
     * 
     * @param aAlertLevel Alert Level
     */
    public void writeAlertLevel(byte aAlertLevel) {
        byte[] value = new byte[] {
                aAlertLevel
        };
        // Uses write-without-response, so no completion callback is expected and there is no
        // listener. A failure to issue the write is only logged, and when an all-features server
        // is set the value goes there under its alert-level class.
        boolean success = writeCharacteristic(BleConstants.GattUuid.ALERT_LEVEL, value, 
                BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, RemoteCasioAllFeaturesServer.CLASS_IMMEDIATE_ALERT_SERVICE_ALERT_LEVEL);
        Log.d(Log.Tag.BLUETOOTH, "writeAlertLevel() success=" + success);
    }
}
