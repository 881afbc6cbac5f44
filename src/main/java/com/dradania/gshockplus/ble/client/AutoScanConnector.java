/*
 * Holds pending auto-connect GATT handles for paired watches and drives scanning according to a
 * mode. setMode tears down every pending handle, then starts or stops scanning, and in the
 * reconnect modes opens a new autoConnect GATT for each paired watch. getNewConnection hands a
 * pending handle to the caller, while cancelReconnect disconnects and closes one. All of these
 * share the list under mLock.
 */
package com.dradania.gshockplus.ble.client;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.os.Handler;

import com.dradania.gshockplus.application.WatchInfo;
import com.dradania.gshockplus.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Auto scan and auto connect with BLE watches.
 * 
 */
public class AutoScanConnector extends ScanConnectorBase {

	/**
	 * Handles opened by setMode that this class still owns. A handle removed by getNewConnection
	 * is no longer closed here.
	 */
	private final List<BluetoothGatt> mBluetoothGattList = new ArrayList<BluetoothGatt>();
	private final Object mLock = new Object();
	private final BluetoothGattCallback mGattCallback;

	private Mode mMode = Mode.STOP;

	/**
	 * Constructor
	 */
	public AutoScanConnector(GattClientService aGattClientService, IScanCallback aCallback,
							 Handler aCallScanHandler, BluetoothGattCallback aGattCallback) {
		super(aGattClientService, aCallback, aCallScanHandler, true);
		mGattCallback = aGattCallback;
	}

	@Override
	public void setMode(Mode aMode) {
		synchronized (mLock) {
			mMode = aMode;
			// 初期化
			boolean isEnabled = isBluetoothAdapterEnabled();
			// A disconnect is sent only while the adapter is enabled, but every handle is closed
			// and the list emptied on each mode change, even when the mode stays the same.
			for (BluetoothGatt gatt : mBluetoothGattList) {
				if(isEnabled) {
					gatt.disconnect();
				}
				gatt.close();
			}
			mBluetoothGattList.clear();
			setEnableScanCommand(true);

			if (aMode == Mode.STOP) {
				stopScan();
			}
			else if (aMode == Mode.SCAN_AND_RECONNECT || aMode == Mode.RECONNECT) {
				// RECONNECT still starts a scan but first turns the scan command flag off.
				// SCAN_AND_RECONNECT keeps the flag on as set above.
				if(aMode == Mode.RECONNECT) {
					setEnableScanCommand(false);
				}
				startScan();
			}

			if (aMode == Mode.RECONNECT || aMode == Mode.SCAN_AND_RECONNECT) {
				if (isEnabled) {
					// autoConnect true lets each connection wait in the background for its watch.
					// Unpaired watches get no handle, and none are opened while the adapter is
					// off.
					for (WatchInfo info : mGattClientService.getAndUpdateWatchInfoList()) {
						if(info.isPaired()) {
							Log.d(Log.Tag.BLUETOOTH, "connectGatt() auto. device=" + info.getDevice());
							BluetoothGatt gatt = info.getDevice().connectGatt(
									mGattClientService,
									true,
									mGattCallback);
							if (gatt != null) {
								mBluetoothGattList.add(gatt);
							}
						}
					}
				}
			}
		}
	}

	@Override
	public Mode getMode() {
		synchronized (mLock) {
			return mMode;
		}
	}

	/**
	 * Get new ble connection.
	 * @param aDevice ble device
	 * @return ble gatt
	 */
	@Override
	public BluetoothGatt getNewConnection(BluetoothDevice aDevice) {
		synchronized (mLock) {
			BluetoothGatt gatt = getBluetoothGatt(aDevice);
			if (gatt != null) {
				// Removing the handle transfers ownership, so the next setMode will no longer
				// disconnect or close it.
				mBluetoothGattList.remove(gatt);
			}
			return gatt;
		}
	}

    /**
     * Cancel reconnect by ble gatt.
     * @param aDevice ble device
     */
	@Override
	public void cancelReconnect(BluetoothDevice aDevice) {
		synchronized (mLock) {
			BluetoothGatt gatt = getBluetoothGatt(aDevice);
			if (gatt != null) {
                gatt.disconnect();
				gatt.close();
				mBluetoothGattList.remove(gatt);
			}
		}
	}
	
	/**
	 * Returns the first handle whose device equals aDevice, or null if there is none; every caller
	 * holds mLock.
	 */
	private BluetoothGatt getBluetoothGatt(BluetoothDevice aDevice) {
		for (BluetoothGatt bluetoothGatt : mBluetoothGattList) {
			if (bluetoothGatt.getDevice().equals(aDevice)) {
				return bluetoothGatt;
			}
		}
		return null;
	}

}
