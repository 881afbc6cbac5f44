/*
 * Writes the alert level of the remote Link Loss service and reports each outcome to registered
 * listeners. A write is posted through the base class, and its completion returns through
 * onCharacteristicWrite and reaches listeners with the GATT status. A write that cannot be issued
 * is reported at once with GATT_REQUEST_NOT_SUPPORTED and a false found flag.
 */
package com.dradania.gshockplus.ble.client;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.dradania.gshockplus.ble.common.BleConstants;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Remoteデバイス上のLink Loss Serviceを抽象化
 */
public class RemoteLinkLossService extends RemoteGattServiceBase {

    /**
     * aFindCharacteristic is false only in the immediate failure report, when the write was never
     * sent.
     */
    public interface IRemoteLinkLossServiceListener {

        void onWriteAlertLevel(int aStatus, boolean aFindCharacteristic);
    }

    /**
     * Copy-on-write, so registration can change from any thread while a notification loop iterates
     * over a copy.
     */
    private final List<IRemoteLinkLossServiceListener> mListeners =
            new CopyOnWriteArrayList<IRemoteLinkLossServiceListener>();

    public RemoteLinkLossService(
            BluetoothGattWrapper aBluetoothGatt, GshockplusUtil.DeviceType aDeviceType) {
        super(aBluetoothGatt, aDeviceType, BleConstants.GattUuid.LINK_LOSS_SERVICE);
    }

    /**
     * Only alert-level writes within this service are claimed; any other completion returns false.
     */
    @Override
    protected boolean onCharacteristicWrite(
            BleConstants.GattUuid aServiceUuid,
            BleConstants.GattUuid aCharacteristicUuid,
            int aStatus) {
        boolean ret = false;
        if ((aServiceUuid == BleConstants.GattUuid.LINK_LOSS_SERVICE)
                && (aCharacteristicUuid == BleConstants.GattUuid.ALERT_LEVEL)) {
            notifyOnWriteAlertLevel(aStatus, true);
            ret = true;
        }
        return ret;
    }

    /**
     * Listenerの追加
     * 
     * @param aListener Listener
     */
    public void addListener(IRemoteLinkLossServiceListener aListener) {
        mListeners.add(aListener);
    }

    /**
     * Listenerの削除
     * 
     * @param aListener Listener
     */
    public void removeListener(IRemoteLinkLossServiceListener aListener) {
        mListeners.remove(aListener);
    }

    /**
     * Link Loss Serviceの「Alert Level」への書き込み通知
     * 
     * @param aStatus {@link BluetoothGatt#GATT_SUCCESS} or Error
     * @param aFindCharacteristic Characteristicが見つかったかどうか
     */
    private void notifyOnWriteAlertLevel(int aStatus, boolean aFindCharacteristic) {

        // Iterates over a copy, so a listener that changes registration during its callback
        // affects only later notifications.
        final List<IRemoteLinkLossServiceListener> listeners =
                new ArrayList<RemoteLinkLossService.IRemoteLinkLossServiceListener>(mListeners);
        for (IRemoteLinkLossServiceListener listener : listeners) {
            listener.onWriteAlertLevel(aStatus, aFindCharacteristic);
        }
    }

    /**
     * {@link IRemoteLinkLossServiceListener#onWriteAlertLevel} の結果通知がある
     * Characteristicの書き込み（{@link BleConstants.GattUuid#ALERT_LEVEL}）
     * 
     * @param aAlertLevel 対象の Alert Level
     */
    public void writeAlertLevel(BleConstants.AlertLevel aAlertLevel) {
        // For the GMIX_GBA_400 device type, a requested MILD_ALERT is sent as NO_ALERT; other
        // levels and device types pass through unchanged.
        if ((getDeviceType() == GshockplusUtil.DeviceType.GMIX_GBA_400)
                && (aAlertLevel == BleConstants.AlertLevel.MILD_ALERT)) {
            aAlertLevel = BleConstants.AlertLevel.NO_ALERT;
        }

        final byte paramAlertLevel = aAlertLevel.getValue();

        /*
         * valueの領域を確保
         */
        byte[] value = new byte[] {
                paramAlertLevel
        };
        // Uses a write with response, unlike the immediate alert write, so a completion is
        // expected through onCharacteristicWrite.
        boolean success = writeCharacteristic(BleConstants.GattUuid.ALERT_LEVEL, value, 
                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, RemoteCasioAllFeaturesServer.CLASS_LINK_LOSS_SERVICE_ALERT_LEVEL);
        Log.d(Log.Tag.BLUETOOTH, "writeAlertLevel() success=" + success);
        if (!success) {
            // Nothing was sent, so listeners are told right away instead of waiting for a
            // completion that cannot come.
            notifyOnWriteAlertLevel(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED, false);
        }
    }

}
