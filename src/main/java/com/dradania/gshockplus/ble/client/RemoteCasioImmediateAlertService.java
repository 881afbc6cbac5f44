/*
 * Turns alert-level notifications from the watch's immediate alert service into AlertLevel values
 * for registered listeners. writeEnabledAlertLevelNotification writes the alert-level CCC
 * descriptor to switch those notifications on or off. Its outcome reaches listeners either at
 * once, when the write cannot be issued, or later through onDescriptorWrite. Incoming values
 * arrive through onCharacteristicChanged, which claims only the alert-level characteristic of this
 * service.
 */
package com.dradania.gshockplus.ble.client;

import android.bluetooth.BluetoothGatt;

import static com.dradania.gshockplus.ble.common.BleConstants.DISABLE_NOTIFICATION_VALUE;
import static com.dradania.gshockplus.ble.common.BleConstants.ENABLE_NOTIFICATION_VALUE;

import com.dradania.gshockplus.ble.common.BleConstants.AlertLevel;
import com.dradania.gshockplus.ble.common.BleConstants.GattUuid;
import com.dradania.gshockplus.util.GshockplusUtil.DeviceType;
import com.dradania.gshockplus.util.Log;
import com.dradania.gshockplus.util.Log.Tag;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * GATTクライアント操作のCasioイミディエイトアラートサービスクラス。
 */
public class RemoteCasioImmediateAlertService extends RemoteGattServiceBase {

    /**
     * Copy-on-write list, so listeners can be added or removed while a notification loop is
     * iterating without ConcurrentModificationException.
     */
    private final List<IRemoteCasioImmediateAlertServiceListener> mListeners =
            new CopyOnWriteArrayList<IRemoteCasioImmediateAlertServiceListener>();

    public RemoteCasioImmediateAlertService(
            final BluetoothGattWrapper aBluetoothGatt, final DeviceType aDeviceType) {
        super(aBluetoothGatt, aDeviceType, GattUuid.CASIO_IMMEDIATE_ALERT_SERVICE);
    }

    /**
     * IRemoteCasioImmediateAlertServiceListenerを追加する。
     * 
     * @param aListener リスナー
     */
    public void addListener(final IRemoteCasioImmediateAlertServiceListener aListener) {
        mListeners.add(aListener);
    }

    /**
     * IRemoteCasioImmediateAlertServiceListenerを削除する。
     * 
     * @param aListener リスナー
     */
    public void removeListener(final IRemoteCasioImmediateAlertServiceListener aListener) {
        mListeners.remove(aListener);
    }

    private void notifyOnChangedAlertLevel(final AlertLevel aLevel) {
        // Snapshot copy: listeners added or removed during a callback take effect from the next
        // notification.
        List<IRemoteCasioImmediateAlertServiceListener> listeners =
                new ArrayList<IRemoteCasioImmediateAlertServiceListener>(mListeners);
        for (IRemoteCasioImmediateAlertServiceListener listener : listeners) {
            listener.onChangedAlertLevel(aLevel);
        }
    }

    private void notifyOnWriteAlertLevelCcc(final int aStatus, final boolean aFindDescriptor) {
        List<IRemoteCasioImmediateAlertServiceListener> listeners =
                new ArrayList<IRemoteCasioImmediateAlertServiceListener>(mListeners);
        for (IRemoteCasioImmediateAlertServiceListener listener : listeners) {
            listener.onWriteAlertLevelCcc(aStatus, aFindDescriptor);
        }
    }

    @Override
    boolean onCharacteristicChanged(final GattUuid aServiceUuid, final GattUuid aCharacteristicUuid,
            final byte[] aValue) {
        // Returns true only for ALERT_LEVEL in this service; every other pair returns false
        // without notifying anyone.
        boolean handled = false;

        if (aServiceUuid == GattUuid.CASIO_IMMEDIATE_ALERT_SERVICE
                && aCharacteristicUuid == GattUuid.ALERT_LEVEL) {
            onAlertLevelNotified(aValue);
            handled = true;
        }

        return handled;
    }

    @Override
    boolean onDescriptorWrite(final GattUuid aServiceUuid, final GattUuid aCharacteristicUuid,
            final GattUuid aDescriptorUuid, final int aStatus) {
        boolean handled = false;

        // All three UUIDs must match, so a CCC write on any other characteristic is not reported
        // to these listeners.
        if (aServiceUuid == GattUuid.CASIO_IMMEDIATE_ALERT_SERVICE
                && aCharacteristicUuid == GattUuid.ALERT_LEVEL
                && aDescriptorUuid == GattUuid.CCC) {
            // true marks a result that came back through the GATT descriptor callback, as opposed
            // to the immediate failure path in writeEnabledAlertLevelNotification.
            notifyOnWriteAlertLevelCcc(aStatus, true);
            handled = true;
        }

        return handled;
    }

    private void onAlertLevelNotified(final byte[] aValue) {
        // An empty notification is ignored, which also guards the aValue[0] read below.
        if (aValue.length == 0) {
            return;
        }

        // Only the first byte is used. A byte matching no AlertLevel is dropped silently, and at
        // most one level is reported per notification.
        for (AlertLevel level : AlertLevel.values()) {
            if (level.getValue() == aValue[0]) {
                notifyOnChangedAlertLevel(level);
                break;
            }
        }
    }

    /**
     * アラートレベル変更通知のイネーブルを設定するGATT操作を実行する。
     * 
     * @param aEnable　trueならイネーブル、falseはディセーブルにする。
     */
    public void writeEnabledAlertLevelNotification(final boolean aEnable) {
        // The same descriptor write serves both directions; only the value written differs.
        byte[] value = aEnable ? ENABLE_NOTIFICATION_VALUE : DISABLE_NOTIFICATION_VALUE;
        boolean success = writeDescriptor(GattUuid.ALERT_LEVEL, GattUuid.CCC, value);
        Log.d(Tag.BLUETOOTH, "writeEnabledAlertLevelNotification() success=" + success);
        if (!success) {
            // If the write cannot be issued, listeners hear about it immediately, with
            // GATT_REQUEST_NOT_SUPPORTED and findDescriptor false.
            notifyOnWriteAlertLevelCcc(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED, false);
        }
    }

    /**
     * CaioイミディエイトアラートサービスのIRemote~を定義するインタフェース。
     */
    public static interface IRemoteCasioImmediateAlertServiceListener {

        /**
         * アラートレベル変更通知コールバック。
         * 
         * @param level アラートレベル
         */
        void onChangedAlertLevel(AlertLevel level);

        /**
         * アラートレベル変更通知のイネーブル・ディセーブルのWriteDescriptor結果通知コールバック。
         * 
         * @param status ステータス
         * @param findDescriptor 該当のDescriptor
         */
        void onWriteAlertLevelCcc(int status, boolean findDescriptor);
    }

}
