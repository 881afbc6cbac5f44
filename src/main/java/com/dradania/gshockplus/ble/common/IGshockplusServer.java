package com.dradania.gshockplus.ble.common;

import com.dradania.gshockplus.ble.client.GattClientService;

/**
 * A part that runs while a watch is connected. The GattClientService creates it on connection,
 * calls onFinishedConfiguration once the watch is configured, and close when the connection ends.
 */
public interface IGshockplusServer {

    /**
     * 接続後の設定が完了した。
     * @param aConnectType 接続の種類
     */
    void onFinishedConfiguration(GattClientService.ConnectType aConnectType);

    /**
     * 終了する。登録したリスナー等を解除する。
     */
    void close();
}
