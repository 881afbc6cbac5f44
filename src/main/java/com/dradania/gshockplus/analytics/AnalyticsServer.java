/*
 * Follows one watch connection at a time through the steps NONE, CONNECTED, DISCOVER_SERVICES and
 * FINISH_CONFIG. It reports connect and time-adjust events and a connection-status code to the
 * application's Analytics, and saves a connection collect log. Progress arrives through the public
 * onConnected call, the side effect of getGshockplusServer, and listener callbacks from
 * GattClientService, the configuration server and the current-time service. On disconnect the due
 * events are sent, the log is written from the accumulated fields, and clear resets everything for
 * the next connection. Bluetooth adapter state changes write a separate collect log.
 */
package com.dradania.gshockplus.analytics;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.os.SystemClock;

import com.dradania.gshockplus.application.GshockplusApplicationBase;
import com.dradania.gshockplus.application.WatchInfo;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.ble.client.GattClientService.ConnectType;
import com.dradania.gshockplus.ble.client.GattClientService.ConnectionState;
import com.dradania.gshockplus.ble.client.RemoteCasioCurrentTimeService;
import com.dradania.gshockplus.ble.common.IGshockplusServer;
import com.dradania.gshockplus.ble.common.IOnConnectionStateChangeListener;
import com.dradania.gshockplus.ble.common.IOnRemoteRssiChangedListener;
import com.dradania.gshockplus.util.GshockplusUtil.DeviceType;
import com.dradania.gshockplus.util.Log;
import com.dradania.gshockplus.util.Log.Tag;

public class AnalyticsServer {
    /**
     * A disconnect less than this many milliseconds after a successful current-time write counts
     * as a time adjustment; the delayed connect event waits the same 2000 ms.
     */
    private static final long TIME_ADJUST_DISCONNECT_FROM_WRITE_CTS = 2000;
    private final GattClientService mGattClientService;
    private boolean mEnableAnalytics;
    private ConnectionStep mConnectionStep;
    private BluetoothDevice mDevice;
    private String mDeviceName;
    private DeviceType mDeviceType;
    private boolean mIsConnectNewDevice;
    private ConnectType mConnectType;
    /**
     * Connection kind from the state listener, or 2 for FINDME; -1 means not yet known, which the
     * collect log records as 99.
     */
    private int mWfsBlefKindsOfConnection;
    private long mConnectedElapsedTime;
    private boolean mIsDisconnectedFromUser;

    private final IOnConnectionStateChangeListener mOnConnectionStateChangeListener = new IOnConnectionStateChangeListener() {
        @Override
        public void onConnectionStateChange(BluetoothDevice aDevice,
                                            int aStatus,
                                            ConnectionState aConnectionState,
                                            int aWfsBlefKindsOfConnection) {
            switch (aConnectionState) {
            case CONNECTED:
                onFinishConfig(aWfsBlefKindsOfConnection);
                break;
            case DISCONNECTED:
                onDisconnected();
                break;
            default:
            }
        }

        @Override
        public void onBluetoothStateChange(int aState) {
            saveWatchConnectionCollectLogForBluetoothState(aState);
        }

        @Override
        public void onChangedAdvertiseState(WatchInfo aWatchInfo) {
        }
    };

    private final IGshockplusServer mGshockplusServer = new IGshockplusServer() {
        @Override
        public void onFinishedConfiguration(ConnectType aConnectType) {
            // A FINDME configuration is itself treated as finishing the connection, with kind 2.
            // The status code it computes, 30 + 3 = 33, is only sent for no-pairing devices.
            setConnectType(aConnectType);
            if (aConnectType == ConnectType.FINDME) {
                AnalyticsServer.this.onFinishConfig(2);
            }
        }

        @Override
        public void close() {
        }
    };

    private final RemoteCasioCurrentTimeService.IRemoteCasioCurrentTimeServiceListener mCasioCurrentTimeServiceListener = new RemoteCasioCurrentTimeService.IRemoteCasioCurrentTimeServiceListener() {
        @Override
        public void onWriteCurrentTime(int aStatus, boolean aFindCharacteristic) {
            // Only successful writes are timestamped, so a failed write never turns the following
            // disconnect into a time adjustment.
            if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                AnalyticsServer.this.onWriteCurrentTimeService();
            }
        }

        @Override
        public void onWriteLocalTimeInformation(int aStatus) {
        }
    };
    private RemoteCasioCurrentTimeService mCasioCurrentTimeService = null;
    private long mWriteCurrentTimeServiceTime = 0;

    private int[] mRssiArray = {};
    private final IOnRemoteRssiChangedListener mOnRemoteRssiChangedListener = new IOnRemoteRssiChangedListener() {
        @Override
        public void onChangedRemoteRssi(int[] aRssiArray) {
            // Keeps the listener's array itself; it is read only when the collect log is built at
            // disconnect.
            mRssiArray = aRssiArray;
        }
    };

    /**
     * Registers for connection-state and RSSI updates at once, so close must be called to
     * unregister them.
     */
    public AnalyticsServer(GattClientService aGattClientService) {
        mGattClientService = aGattClientService;
        mGattClientService.addOnConnectionStateChangeListener(mOnConnectionStateChangeListener);
        mGattClientService.addOnRemoteRssiChangedListener(mOnRemoteRssiChangedListener);

        clear();
    }

    public void close() {
        mGattClientService.removeOnConnectionStateChangeListener(mOnConnectionStateChangeListener);
        mGattClientService.removeOnRemoteRssiChangedListener(mOnRemoteRssiChangedListener);
    }

    /**
     * Calling this has side effects: it reattaches the listener to whichever current-time service
     * GattClientService holds now and sets the step to DISCOVER_SERVICES.
     */
    public IGshockplusServer getGshockplusServer() {
        setCurrentTimeService();
        onServicesDiscovered();
        return mGshockplusServer;
    }

    /**
     * Resets all per-connection fields, including re-enabling analytics, so a disable applies only
     * until the next disconnect; the last current-time write timestamp is kept.
     */
    private void clear() {
        resetCurrentTimeService();

        mEnableAnalytics = true;
        mConnectionStep = ConnectionStep.NONE;

        mDevice = null;
        mDeviceName = null;
        mDeviceType = null;
        mIsConnectNewDevice = false;
        mConnectType = null;
        mWfsBlefKindsOfConnection = -1;
        mConnectedElapsedTime = 0;
        mIsDisconnectedFromUser = false;

        mRssiArray = new int[] {};
    }

    private void setCurrentTimeService() {
        resetCurrentTimeService();
        mCasioCurrentTimeService = mGattClientService.getCasioCurrentTimeService();
        if (mCasioCurrentTimeService != null) {
            mCasioCurrentTimeService.addListener(mCasioCurrentTimeServiceListener);
        }
    }

    private void resetCurrentTimeService() {
        if (mCasioCurrentTimeService != null) {
            mCasioCurrentTimeService.removeListener(mCasioCurrentTimeServiceListener);
            mCasioCurrentTimeService = null;
        }
    }

    private void onWriteCurrentTimeService() {
        mWriteCurrentTimeServiceTime = SystemClock.elapsedRealtime();
    }

    /**
     * Example: a write at 10000 ms and a disconnect at 11500 ms gives 1500 < 2000, a time
     * adjustment. With no write yet, the timestamp is 0 and the difference is normally far larger.
     */
    private boolean isTimeAdjust() {
        return SystemClock.elapsedRealtime() - mWriteCurrentTimeServiceTime < TIME_ADJUST_DISCONNECT_FROM_WRITE_CTS;
    }

    public void setDisableAnalyticsOnCurrentConnection() {
        mEnableAnalytics = false;
    }

    /**
     * Captures device identity and start time. A watch whose WatchInfo is not yet paired is
     * recorded as a new device, which gives kind code 10 instead of 20 when no other kind is
     * known.
     */
    public void onConnected(BluetoothDevice aDevice) {
        mConnectionStep = ConnectionStep.CONNECTED;

        WatchInfo watchInfo = mGattClientService.getWatchInfo(aDevice);
        mDevice = watchInfo.getDevice();
        mDeviceName = watchInfo.getDeviceName();
        mDeviceType = watchInfo.getDeviceType();
        mIsConnectNewDevice = !mGattClientService.getWatchInfo(aDevice).isPaired();
        mConnectedElapsedTime = SystemClock.elapsedRealtime();
    }

    private void onServicesDiscovered() {
        mConnectionStep = ConnectionStep.DISCOVER_SERVICES;
    }

    /**
     * The connect event needs both the finished step and the connect type, which can arrive in
     * either order: whichever comes second sends it, here or in setConnectType. The status code is
     * sent each time this runs.
     */
    private void onFinishConfig(int aWfsBlefKindsOfConnection) {
        mConnectionStep = ConnectionStep.FINISH_CONFIG;
        mWfsBlefKindsOfConnection = aWfsBlefKindsOfConnection;

        if (mConnectType != null) {
            sendConnectedAnalyticsOnFinishConfig();
        }
        sendConnectionStateAnalytics();
    }

    private void setConnectType(ConnectType aConnectType) {
        mConnectType = aConnectType;
        if (mConnectionStep == ConnectionStep.FINISH_CONFIG) {
            sendConnectedAnalyticsOnFinishConfig();
        }
    }

    /**
     * Order matters: the events read the step and device fields, so they run before the collect
     * log, and clear runs last. A status code was already sent at FINISH_CONFIG, so it is only
     * sent here for a connection that stopped earlier, reporting how far it got.
     */
    private void onDisconnected() {
        sendConnectedAnalyticsOnDisconnect();
        if (mConnectionStep != ConnectionStep.FINISH_CONFIG) {
            sendConnectionStateAnalytics();
        }
        saveWatchConnectionCollectLogForConnection();
        clear();
    }

    public void setDisconnectedFromUser() {
        mIsDisconnectedFromUser = true;
    }

    /**
     * No-pairing watches report right away, as a time adjustment when the kind is 3. Paired
     * watches report only for NORMAL connections, two seconds later, so a disconnect in between
     * can cancel it.
     */
    private void sendConnectedAnalyticsOnFinishConfig() {
        if (mDeviceType != null) {
            if (mDeviceType.isNoPairing()) {
                if (mWfsBlefKindsOfConnection == 3) {
                    sendConnectedAnalytics(Analytics.Action.TIME_ADJUST);
                } else {
                    sendConnectedAnalytics(Analytics.Action.CONNECT);
                }
            } else {
                if (mConnectType == ConnectType.NORMAL) {
                    // Delayed so that a quick disconnect after a time write can be reported as a time adjustment instead
                    mGattClientService.schedule("private/connect_event_tracker", new Runnable() {
                        @Override
                        public void run() {
                            sendConnectedAnalytics(Analytics.Action.CONNECT);
                        }
                    }, 2000);
                }
            }
        }
    }

    /**
     * For paired watches that finished configuration, this cancels any pending connect event. It
     * reports a time adjustment instead when the last time write was under two seconds ago;
     * otherwise a disconnect within two seconds reports nothing.
     */
    private void sendConnectedAnalyticsOnDisconnect() {
        if (mDeviceType != null && !mDeviceType.isNoPairing()) {
            if (mConnectionStep == ConnectionStep.FINISH_CONFIG) {
                mGattClientService.cancel("private/connect_event_tracker");
                if (isTimeAdjust()) {
                    sendConnectedAnalytics(Analytics.Action.TIME_ADJUST);
                }
            }
        }
    }

    /**
     * Skipped when analytics is disabled for this connection or no device name was captured; the
     * device name becomes the label.
     */
    private void sendConnectedAnalytics(Analytics.Action aAction) {
        Log.d(Tag.OTHER, "sendConnectedAnalytics() device=" + mDeviceName + ", enable=" + mEnableAnalytics + ", action=" + aAction);
        if (mEnableAnalytics && mDeviceName != null) {
            GshockplusApplicationBase application = (GshockplusApplicationBase)mGattClientService.getApplication();
            application.getAnalytics().sendEventTracker(Analytics.Category.WATCH, aAction, mDeviceName);
        }
    }

    private void sendConnectionStateAnalytics() {
        // Example: kind 3 at FINISH_CONFIG gives 40 + 3 = 43, and a new device with unknown kind
        // that stopped at CONNECTED gives 10 + 1 = 11. The code goes out as the label, with the
        // device name as the action.
        long value = getKindsOfConnectionValue() + mConnectionStep.getValue();
        Log.d(Tag.OTHER, "sendConnectionStateAnalytics() device=" + mDeviceName + ", value=" + value + ", enable=" + mEnableAnalytics + ", kinds=" + mWfsBlefKindsOfConnection + ", connectType=" + mConnectType + ", connectionStep=" + mConnectionStep);
        // FINDME connections of paired watches are left out, as is any report while the step is
        // still NONE.
        if (mEnableAnalytics
                && mDeviceName != null
                && mDeviceType != null
                && mConnectionStep != ConnectionStep.NONE
                && (mDeviceType.isNoPairing() || (mConnectType != ConnectType.FINDME))) {
            GshockplusApplicationBase application = (GshockplusApplicationBase)mGattClientService.getApplication();
            application.getAnalytics().sendEventTracker(Analytics.Category.CONNECTION_STATUS, mDeviceName, String.valueOf(value));
        }
    }

    /**
     * Kinds 2, 3 and 4 map to 30, 40 and 50; any other kind, including -1, falls back to 10 for a
     * new device and 20 for a paired one.
     */
    private int getKindsOfConnectionValue() {
        return (mWfsBlefKindsOfConnection == 2)? 30:
               (mWfsBlefKindsOfConnection == 3)? 40:
               (mWfsBlefKindsOfConnection == 4)? 50:
               (mIsConnectNewDevice)? 10: 20;
    }

    /**
     * Written only when a device was captured and the connection got past NONE; the disconnected
     * state is the step value 1 to 3.
     */
    private void saveWatchConnectionCollectLogForConnection() {
        if (mDevice != null) {
            if (mConnectionStep != ConnectionStep.NONE) {
	            WatchConnectionCollectLogInfo collectLogInfo = new WatchConnectionCollectLogInfo();
	            WatchInfo watchInfo = mGattClientService.getWatchInfo(mDevice);
	            collectLogInfo.mWatchId = watchInfo.getWatchIdForCollectLog();
	            collectLogInfo.mBLEWatchModel = watchInfo.getDeviceName();
	            if (mWfsBlefKindsOfConnection == -1) {
                    collectLogInfo.mBLEConnectType = String.valueOf(99);
	            } else {
                    collectLogInfo.mBLEConnectType = String.valueOf(mWfsBlefKindsOfConnection);
	            }
	            if (mConnectionStep == ConnectionStep.CONNECTED) {
	                collectLogInfo.mBLEDisconnectedState = String.valueOf(1);
	            } else if (mConnectionStep == ConnectionStep.DISCOVER_SERVICES) {
                    collectLogInfo.mBLEDisconnectedState = String.valueOf(2);
	            } else if (mConnectionStep == ConnectionStep.FINISH_CONFIG) {
                    collectLogInfo.mBLEDisconnectedState = String.valueOf(3);
	            }
	            // Duration in whole seconds; for example, 125400 ms connected gives 125.
	            if (mConnectedElapsedTime > 0) {
	                collectLogInfo.mBLEConnectionTime = String.valueOf((SystemClock.elapsedRealtime() - mConnectedElapsedTime) / 1000);
	            }
	            if (mIsDisconnectedFromUser) {
	                collectLogInfo.mBLEDisconnectedReason = String.valueOf(1);
	            } else {
	                collectLogInfo.mBLEDisconnectedReason = "";
	            }
	            // Copies at most the first four readings and stops at the first -100; for example,
	            // [-60, -70, -100, -50] fills only Rssi0 and Rssi1.
	            for (int i = 0; i < mRssiArray.length && i < 4; ++i) {
	                int rssi = mRssiArray[i];
	                if (rssi == -100) {
	                    break;
	                }
	                if (i == 0) {
                        collectLogInfo.mBLERssi0 = String.valueOf(rssi);
	                } else if (i == 1) {
                        collectLogInfo.mBLERssi1 = String.valueOf(rssi);
	                } else if (i == 2) {
                        collectLogInfo.mBLERssi2 = String.valueOf(rssi);
	                } else if (i == 3) {
                        collectLogInfo.mBLERssi3 = String.valueOf(rssi);
	                }
	            }
	
	            collectLogInfo.setFixedValueAndSave(mGattClientService, 2);
            }
        }
    }

    /**
     * Saves a log with only the fixed values, passing 1 when the adapter turned on and 0 for any
     * other state.
     */
    private void saveWatchConnectionCollectLogForBluetoothState(int aBluetoothState) {
        WatchConnectionCollectLogInfo collectLogInfo = new WatchConnectionCollectLogInfo();
        collectLogInfo.setFixedValueAndSave(mGattClientService, aBluetoothState == BluetoothAdapter.STATE_ON? 1: 0);
    }

    /**
     * Ordered stages of a connection; each value is both the ones digit of the status code and the
     * collect log's disconnected state.
     */
    private enum ConnectionStep {
        NONE(0),
        CONNECTED(1),
        DISCOVER_SERVICES(2),
        FINISH_CONFIG(3);

        private final int mValue;

        private ConnectionStep(int aValue) {
            mValue = aValue;
        }

        public int getValue() {
            return mValue;
        }
    }
}
