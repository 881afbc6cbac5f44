/*
 * Issues a setting read to the watch on request, at most once every two minutes, and only after a
 * NORMAL connection has finished configuration. requestExtention drops calls that arrive within
 * one second of the last accepted call or while a task is pending. Otherwise it reads at once or
 * schedules mTask for the rest of the interval. cancelExtentionTask resets the timing, and close
 * disables the whole thing.
 */
package com.dradania.gshockplus.ble.client;

import android.os.SystemClock;

import com.dradania.gshockplus.ble.common.IGshockplusServer;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;

public class ExtendConnectingServer implements IGshockplusServer {

    
    private final RemoteCasioWatchFeaturesService mWatchFeaturesService;

    private final GattClientService mGattClientService;

    private final GshockplusUtil.DeviceType mDeviceType;

    private boolean mIsEnable = false;

    public ExtendConnectingServer(GattClientService aGattClientService, GshockplusUtil.DeviceType aDeviceType) {
        mGattClientService = aGattClientService;
        mWatchFeaturesService = aGattClientService.getCasioWatchFeaturesService();
        mDeviceType = aDeviceType;
    }

    @Override
    public void onFinishedConfiguration(GattClientService.ConnectType aConnectType) {
        // Any other connect type leaves requests ignored until the next configuration.
        mIsEnable = (aConnectType == GattClientService.ConnectType.NORMAL);
    }

    @Override
    public void close() {
        mGattClientService.cancel("private/extend_connecting");
        mIsEnable = false;
    }

    private static final long SERIAL_REQUEST_PROTECT_TIME = 1000;
    private long mLastRequestTime = 0;

    public void requestExtention() {
        if (!mIsEnable) {
            return;
        }

        if (mGattClientService.hasTask("private/extend_connecting")) {
            return;
        }

        long now = SystemClock.elapsedRealtime();
        // Calls within SERIAL_REQUEST_PROTECT_TIME of the last accepted call are dropped without
        // updating the time.
        if (now - mLastRequestTime < SERIAL_REQUEST_PROTECT_TIME) {
            return;
        }
        mLastRequestTime = now;

        long timeFromWrite = now - mLastWriteTime;

        Log.d(Log.Tag.BLUETOOTH, "requestExtention() timeFromWrite=" + timeFromWrite);

        // For example, a write 30 s ago schedules mTask 90000 ms later. While that task is
        // pending, further requests return early at the hasTask check.
        if (timeFromWrite >= WRITE_INTERVAL) {
            executeExtention();
        } else {
            mGattClientService.schedule("private/extend_connecting", mTask, WRITE_INTERVAL - timeFromWrite);
        }
    }

    public void cancelExtentionTask() {
        // Zeroing the write time measures the next interval from zero elapsed time. Setting the
        // request time drops calls made within the next second.
        mLastRequestTime = SystemClock.elapsedRealtime();
        mLastWriteTime = 0;
        mGattClientService.cancel("private/extend_connecting");
    }

    private static final long WRITE_INTERVAL = 2 * 60 * 1000;

    private long mLastWriteTime = 0;

    private final Runnable mTask = new Runnable() {
        @Override
        public void run() {
            executeExtention();
        }
    };

    private void executeExtention() {
        // The time is recorded even when no service exists, so the interval still runs.
        mLastWriteTime = SystemClock.elapsedRealtime();
        if (mWatchFeaturesService != null) {
            // Device types that ask for it read the stopwatch setting; other types, and a null
            // type, read the BLE setting.
            if (mDeviceType != null && mDeviceType.isUseSTWOnExtendConnecting()) {
                mWatchFeaturesService.readCasioSettingForSTW();
            } else {
                mWatchFeaturesService.readCasioSettingForBLE();
            }
        }
    }
}
