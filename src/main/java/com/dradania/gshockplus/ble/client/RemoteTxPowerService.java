/*
 * Requests reads of the Tx power level characteristic and reports only the status of each read to
 * registered listeners; the bytes read are not passed on. readTxPowerLevel queues the read through
 * the base class. The result arrives in onCharacteristicRead, which matches the service and
 * characteristic before notifying. If the read cannot be queued, listeners are told at once with
 * GATT_REQUEST_NOT_SUPPORTED.
 */
package com.dradania.gshockplus.ble.client;

import android.bluetooth.BluetoothGatt;

import com.dradania.gshockplus.ble.common.BleConstants.GattUuid;
import com.dradania.gshockplus.util.GshockplusUtil.DeviceType;
import com.dradania.gshockplus.util.Log;
import com.dradania.gshockplus.util.Log.Tag;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tx Power Service を持つ GATT サーバーにアクセスするクライアント。
 *
 */
public class RemoteTxPowerService extends RemoteGattServiceBase {

    /** 登録されたリスナー。 */
    private final List<IRemoteTxPowerServiceListener> mListeners =
        new CopyOnWriteArrayList<IRemoteTxPowerServiceListener>();

    /**
     * 生成する。
     * @param aBluetoothGatt AndroidのGATTサービス呼び出し。
     * @param aDeviceType デバイス種類。
     */
    public RemoteTxPowerService(
            BluetoothGattWrapper aBluetoothGatt, DeviceType aDeviceType) {
        // Binds this client to the Tx Power service UUID, which onCharacteristicRead checks before
        // it handles a read.
        super(aBluetoothGatt, aDeviceType, GattUuid.TX_POWER_SERVICE);
    }

    /**
     * リスナーを登録する。
     * @param aListener リスナー。
     */
    public void addListener(IRemoteTxPowerServiceListener aListener) {
        mListeners.add(aListener);
    }

    /**
     * リスナーを解除する。
     * @param aListener リスナー。
     */
    public void removeListener(IRemoteTxPowerServiceListener aListener) {
        mListeners.remove(aListener);
    }

    @Override
    boolean onCharacteristicRead(GattUuid aServiceUuid, GattUuid aCharacteristicUuid,
            int aStatus, byte[] aValue) {
        boolean processed = false;
        // Returns true only for the Tx power level characteristic of this service. Any other read
        // is left unhandled, and aValue is ignored even on a match.
        if (aServiceUuid == GattUuid.TX_POWER_SERVICE
                && aCharacteristicUuid == GattUuid.TX_POWER_LEVEL) {
            notifyOnReadReadTxPowerLevel(aStatus);
            processed = true;
        }
        return processed;
    }

    /**
     * TxPowerLevelの読み込み要求へのレスポンス処理。
     * @param aStatus
     * "Status of reading characteristic, BluetoothGatt.GATT_* "
     */
    private void notifyOnReadReadTxPowerLevel(int aStatus) {
        // Copies the listener list first, so listeners changing the list during a callback do not
        // affect the current round.
        List<IRemoteTxPowerServiceListener> listeners =
            new ArrayList<IRemoteTxPowerServiceListener>(mListeners);
        for (IRemoteTxPowerServiceListener listener : listeners) {
            listener.onReadTxPowerLevel(aStatus);
        }

    }

    /** TxPowerLevelの読み込み。 */
    public void readTxPowerLevel() {
        boolean success = readCharacteristic(GattUuid.TX_POWER_LEVEL);
        Log.d(Tag.BLUETOOTH, "readTxPowerLevel() success=" + success);

        // A read that was never queued gets no read callback, so this sends the status that
        // listeners are waiting for.
        if (success == false) {
            // 読み込むキューが出来なかったので、レスポンスしたフリをする。
            notifyOnReadReadTxPowerLevel(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
        }
    }

    /** リモートTxPowerサービスのリスナー。 */
    public interface IRemoteTxPowerServiceListener {
        /**
         * Call when onCharacteristicRead() is called with TX_POWER_LEVEL UUID.
         * @param aStatus "Status of reading characteristic, BluetoothGatt.GATT_* "
         */
        void onReadTxPowerLevel(int aStatus);
    }
}
