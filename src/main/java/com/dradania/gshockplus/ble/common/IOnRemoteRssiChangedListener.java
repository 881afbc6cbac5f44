package com.dradania.gshockplus.ble.common;

/**
 * Listener registered with GattClientService for the RSSI readings of the connected watch.
 */
public interface IOnRemoteRssiChangedListener {

    /**
     * RSSIが更新された。
     * @param aRssiArray 直近のRSSI値（古い順）
     */
    void onChangedRemoteRssi(int[] aRssiArray);
}
