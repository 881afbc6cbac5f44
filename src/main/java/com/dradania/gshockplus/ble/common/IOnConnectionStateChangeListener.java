package com.dradania.gshockplus.ble.common;

import android.bluetooth.BluetoothDevice;

import com.dradania.gshockplus.application.WatchInfo;
import com.dradania.gshockplus.ble.client.GattClientService;

/**
 * Listener registered with GattClientService for watch connection, Bluetooth adapter and
 * advertising changes. Callbacks may arrive on any thread.
 */
public interface IOnConnectionStateChangeListener {

    /**
     * 接続状態が変化した。
     * @param aDevice 対象のデバイス
     * @param aStatus GATTステータス
     * @param aConnectionState 新しい接続状態
     * @param aWfsBlefKindsOfConnection 接続の種類（WFS_BLEF_KINDS_OF_CONNECTION_*）
     */
    void onConnectionStateChange(BluetoothDevice aDevice, int aStatus,
            GattClientService.ConnectionState aConnectionState, int aWfsBlefKindsOfConnection);

    /**
     * Bluetoothアダプタの状態が変化した。
     * @param aState BluetoothAdapter.STATE_*
     */
    void onBluetoothStateChange(int aState);

    /**
     * 時計のアドバタイズ状態が変化した。
     * @param aWatchInfo 対象の時計情報
     */
    void onChangedAdvertiseState(WatchInfo aWatchInfo);
}
