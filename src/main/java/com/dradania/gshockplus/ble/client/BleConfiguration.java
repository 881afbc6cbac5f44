/*
 * Runs the configuration sequence a phone performs after connecting to a watch over BLE. runAsync
 * registers change listeners on the remote services and takes a partial wake lock. It then starts
 * a HandlerThread whose handler, picked by device type and connection type, drives the steps
 * through messages. Each request method issues one GATT read or write, registers a one-shot
 * listener that posts a MSG_FINISH_* message or MSG_FAILED back to that handler, and usually
 * queues a delayed MSG_FAILED as a no-response timeout that the listener cancels. MSG_FAILED
 * closes the run. notifyOnFinishIfNeeded reports the outcome once the run is closed or both
 * setting flags are set, then quits the looper, drops the listeners and releases the wake lock.
 * Polling tasks on the same handler wait for bonding, and helpers rewrite DST flag and
 * basic-setting buffers in place and pack DST rule data for transfer.
 */
package com.dradania.gshockplus.ble.client;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;

import com.dradania.gshockplus.analytics.WatchGoogleAnalyticsInfo;
import com.dradania.gshockplus.application.CityInfo;
import com.dradania.gshockplus.application.DstRules;
import com.dradania.gshockplus.application.DstSelections;
import com.dradania.gshockplus.application.GshockplusApplicationBase;
import com.dradania.gshockplus.application.WatchInfo;
import com.dradania.gshockplus.ble.common.BleConstants;
import com.dradania.gshockplus.ble.server.GattServerService;
import com.dradania.gshockplus.ble.server.WatchFeaturesService;
import com.dradania.gshockplus.gts.TimeCorrectInfo;
import com.dradania.gshockplus.gts.UseCommonTime;
import com.dradania.gshockplus.util.GshockplusPrefs;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;
import com.dradania.gshockpluslib.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Holds the state of one configuration run, shared between the configuration handler thread and
 * the GATT callbacks that post into it. The nested handler base reads and writes this object's
 * private fields directly. init resets the progress flags at the start of runAsync, and each
 * runAsync call builds a new HandlerThread and handler. The request methods are package-private so
 * the handler subclass can call them in whatever order its device type needs.
 */
public class BleConfiguration {
    
    /**
     * 設定完了のタイプ.
     */
    public enum FailureCause {
        /** 不明（Default値）. */
        UNKNWON,
        /** プライマリサービス未検出. */
        NOT_FOUND_SERVICE,
        /** 無応答. */
        NO_RESPONSE,
        /** AIと不一致. */
        MISMATCH_AI,
        /** BT強制リブート. */
        FORCE_BT_REBOOT,
        /** 切断時のBT強制リブート. */
        FORCE_BT_REBOOT_ON_DISCONNECT,
        /** 探す成功. */
        SUCCESS_FINDME,
        /** 成功して切断. */
        SUCCESS_AND_DISCONNECT
    }
    
    /**
     * Receives the outcome from notifyOnFinishIfNeeded. isConnectedOnFinish is true only on the
     * path where both setting flags were set and the run was not closed. aCuase is the last value
     * stored in mFailureCause, which stays UNKNWON unless a step recorded a cause. The int is
     * whatever setWfsBlefKindsOfConnection stored, or -1 if it was never called.
     */
    public static interface IOnBleConfigurationListener {
        void onFinish(boolean isConnectedOnFinish, FailureCause aCuase, int aKindsOfWfsBlefConnection);
    }
    
    /**
     * Inputs fixed for the whole run. runAsync passes mConnectType and mDeviceType to
     * BleConfigurationHandlers.createHandler to choose the handler subclass. mIsPairingConnect and
     * mIsWaitOnFirstWrite are read only by the handler base through isPairingConnect and
     * isWaitOnFirstWrite.
     */
    private final GattClientService.ConnectType mConnectType;
    private final boolean mIsPairingConnect;
    private final boolean mIsWaitOnFirstWrite;
    private final IOnBleConfigurationListener mListener;
    /**
     * mDevice and mDeviceType are taken from the WatchInfo at construction. mDevice is used for
     * bond-state polling and createBond. mDeviceType can be null: updateCwfsSBLE and
     * onWriteSettingForBLE check it before use, while the DST helpers pass it on unchecked to the
     * city methods.
     */
    private final BluetoothDevice mDevice;
    private final GshockplusUtil.DeviceType mDeviceType;
    private final GattClientService mGattClientService;
    private final WatchInfo mWatchInfo;
    
    // 設定完了までの状態を保持するインスタンス.
    private boolean mIsClosed;
    /**
     * Success requires both flags to be true at the moment notifyOnFinishIfNeeded runs. The
     * handler base sets them through finishWriteSetting, finishWriteNotifiedSetting or
     * finishAllSettings. mIsClosed is set to true by MSG_FAILED. From then on handleMessage drops
     * every message, so a run that has failed cannot be driven further.
     */
    private boolean mIsFinishedWriteSetting;
    private boolean mIsFinishedNotifiedSetting;
    /**
     * Stays -1 until the handler subclass calls setWfsBlefKindsOfConnection; it is passed
     * unchanged to onFinish on both the success and the failure path.
     */
    private int mWfsBlefKindsOfConnection = -1;
    
    // Wake Lock.
    private final Object mWakeLockLock = new Object();
    /**
     * A new wake lock is created in each init call. Creation in init and release in
     * notifyOnFinishIfNeeded both take mWakeLockLock, so the reference seen at release is the one
     * acquired.
     */
    private PowerManager.WakeLock mWakeLock;
    
    /** 設定不可のタイプ. */
    private volatile FailureCause mFailureCause = FailureCause.UNKNWON;
    
    /** Bonding待ちのポーリング間隔 [msec]. */
    private static final int WAIT_BONDING_INTERVAl = 300;
    /**
     * A bonding poll runs every 300 ms. The failure branch requires at least 30 runs, so a poll
     * gives up only after about 9 s, and only while the bond state is something other than
     * BOND_BONDING. While the device stays in BOND_BONDING the counter keeps growing, but that
     * branch is skipped, so polling goes on until the bond state or the connection state changes.
     */
    private static final int WAIT_BOND_COUNT = 30;
    /** createBondを呼ぶまでの待ち回数. */
    private static final int WAIT_PAIRING_COUNT = 3;

    /** Wake Lockのタイムアウト時間 [msec]. */
    private static final long WAKE_LOCK_TIMEOUT = 60 * 1000;
	
    /**
     * CWFS.CDKCの制御用の値.
     */
    static final String CWFS_CDKC_CTRL = "CTRL";
    /**
     * Single alert-level byte that requestWriteIasAl writes to the Immediate Alert service; no
     * completion callback is awaited for this write.
     */
    private static final byte IAS_AL_REQUEST_DISCOVER = (byte) 0xF4;

    /**
     * Assigned only in runAsync. cancel, every request method, the polling tasks and the
     * long-lived listeners dereference it, so none of them may run before runAsync has created the
     * handler.
     */
    private ConfigurationHandlerBase mHandler;
    
    /** タイムアウト時間. */
    private static final long TIMEOUT_TIME = TimeUnit.SECONDS.toMillis(20);
    /**
     * The 10 s limit is used for the BLE-setting read and for the rewrite after bonding. Every
     * other step that arms a timeout uses TIMEOUT_TIME, which is 20,000 ms.
     */
    private static final long TIMEOUT_TIME_SHORT = TimeUnit.SECONDS.toMillis(10);
    
    /**
     * Captured once in init, so that notifyOnFinishIfNeeded removes the listeners from the same
     * instances they were added to. The request methods fetch their services again from
     * mGattClientService on each call.
     */
    private RemoteCasioVirtualServerService mCasioVirtualServerService;
    private RemoteCasioCurrentTimeService mCasioCurrentTimeService;
    private RemoteCasioWatchFeaturesService mCasioWatchFeaturesService;
    private RemoteCasioImmediateAlertService mCasioImmediateAlertService;
    
    /**
     * Only stores references; nothing touches the device until runAsync. aWatchInfo must be
     * non-null, because getDevice and getDeviceType are called on it here.
     */
    public BleConfiguration(GattClientService aGattClientService, boolean aIsPairingConnect, boolean aIsWaitOnFirstWrite, 
                            GattClientService.ConnectType aConnectType, WatchInfo aWatchInfo, IOnBleConfigurationListener aListener) {
        mGattClientService = aGattClientService;
        mIsPairingConnect = aIsPairingConnect;
        mIsWaitOnFirstWrite = aIsWaitOnFirstWrite;
        mConnectType = aConnectType;
        mListener = aListener;
        mWatchInfo = aWatchInfo;
        mDevice = aWatchInfo.getDevice();
        mDeviceType = aWatchInfo.getDeviceType();
    }

    /**
     * init runs first on the caller's thread to register listeners and take the wake lock. After
     * that the HandlerThread is started and the handler is bound to its looper. The first message
     * then either begins the primary-service check or fails the run at once. The thread itself is
     * not kept: it ends when notifyOnFinishIfNeeded quits mHandler's looper.
     */
    public void runAsync() {
        Log.d(Log.Tag.BLUETOOTH, "start config.");
        boolean initSuccess = init();
        HandlerThread handlerThread = new HandlerThread("configuration-handler");
        handlerThread.start();
        mHandler = BleConfigurationHandlers.createHandler(mDeviceType, mConnectType, handlerThread.getLooper(), this);
        if (initSuccess) {
            mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_START_CHECK_PRIMARY_SERVICES);
        } else {
            mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
        }
    }

    /**
     * Prepares a fresh run. It clears the three progress flags and clears connection-time data on
     * the WatchInfo. It then captures the four remote services and registers the long-lived
     * listeners on those that exist, takes a partial wake lock and resets the stored application
     * name to null. A service that is null here simply gets no listener, and
     * notifyOnFinishIfNeeded skips it the same way.
     */
    private boolean init() {
        boolean ret = true;
        
        mIsClosed = false;
        mIsFinishedWriteSetting = false;
        mIsFinishedNotifiedSetting = false;

        mWatchInfo.clearCtsLtiDataOnConnect();

        mCasioVirtualServerService = mGattClientService.getCasioVirtualServerService();
        mCasioCurrentTimeService = mGattClientService.getCasioCurrentTimeService();
        mCasioWatchFeaturesService = mGattClientService.getCasioWatchFeaturesService();
        mCasioImmediateAlertService = mGattClientService.getCasioImmediateAlertService();
        
        if (mCasioVirtualServerService != null) {
            mCasioVirtualServerService.addListener(mCasioVirtualServerServiceListener);
        }
        if (mCasioCurrentTimeService != null) {
            mCasioCurrentTimeService.addListener(mCasioCurrentTimeServiceListener);
        }
        if (mCasioWatchFeaturesService != null) {
            mCasioWatchFeaturesService.addListener(mWatchFeatureServiceListener);
        }
        if (mCasioImmediateAlertService != null) {
            mCasioImmediateAlertService.addListener(mCasioImmediateAlertServiceListener);
        }
        
        // Wake Lockの取得.
        String tag = BleConfiguration.class.getSimpleName();
        // Obtained from the GattClientService, which serves as an Android Context here.
        PowerManager pm = (PowerManager) mGattClientService.getSystemService(Context.POWER_SERVICE);
        synchronized (mWakeLockLock) {
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
            // A timed acquire. If notifyOnFinishIfNeeded is not reached, the system releases the
            // lock by itself after WAKE_LOCK_TIMEOUT, which is 60,000 ms, so a stalled run cannot
            // hold the CPU awake indefinitely.
            mWakeLock.acquire(WAKE_LOCK_TIMEOUT);
        }

        // アプリケーション名をリセット.
        GshockplusPrefs.setNameOfApplication(mGattClientService, null);
        
        return ret;
    }

    /**
     * Only posts MSG_FAILED. Closing and the onFinish call happen later on the configuration
     * thread. If the run is already closed, handleMessage discards the message, and if the looper
     * has already quit, the send is dropped. mFailureCause is left as it is, so onFinish reports
     * whatever cause was last recorded.
     */
    public void cancel() {
        Log.w(Log.Tag.BLUETOOTH, "BleConfiguration#cancel()");
        mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
    }

    /**
     * Returns true only for success. If mIsClosed is set, the failure outcome wins even when both
     * setting flags are true. With neither condition met, nothing is reported, nothing is torn
     * down, and the method only logs, so the handler may call it after each step. Example: write
     * flag true and notified flag false gives no callback and a return of false.
     */
    boolean notifyOnFinishIfNeeded() {
        boolean success = false;
        boolean finish = false;
        if (mIsClosed) {
            mListener.onFinish(false, mFailureCause, mWfsBlefKindsOfConnection);
            finish = true;
        } else if (mIsFinishedWriteSetting && mIsFinishedNotifiedSetting) {
            mListener.onFinish(true, mFailureCause, mWfsBlefKindsOfConnection);
            success = true;
            finish = true;
        }
        if (finish) {
            // Quitting the looper first means queued messages, such as a pending MSG_FAILED
            // timeout or a bonding poll, are discarded and not processed. That stops a late
            // timeout from reporting a second outcome after success.
            mHandler.getLooper().quit();
            if (mCasioVirtualServerService != null) {
                mCasioVirtualServerService.removeListener(mCasioVirtualServerServiceListener);
            }
            if (mCasioCurrentTimeService != null) {
                mCasioCurrentTimeService.removeListener(mCasioCurrentTimeServiceListener);
            }
            if (mCasioWatchFeaturesService != null) {
                mCasioWatchFeaturesService.removeListener(mWatchFeatureServiceListener);
            }
            if (mCasioImmediateAlertService != null) {
                mCasioImmediateAlertService.removeListener(mCasioImmediateAlertServiceListener);
            }

            // Wake Lockの解除.
            synchronized (mWakeLockLock) {
                // The lock was acquired with a 60 s timeout and may already have expired. Calling
                // release on a reference-counted wake lock that is no longer held throws, so the
                // isHeld check is needed.
                if (mWakeLock.isHeld()) {
                    mWakeLock.release();
                }
            }
        }
        
        Log.d(Log.Tag.BLUETOOTH, "configuration - isClosed=" + mIsClosed + ", WriteSetting="
                + mIsFinishedWriteSetting + ", NotifiedSetting=" + mIsFinishedNotifiedSetting);
        
        return success;
    }

    /**
     * Every UUID the handler subclass lists must exist on the connected device. The loop stops at
     * the first one that is absent: it records NOT_FOUND_SERVICE and posts MSG_FAILED. If all are
     * present, MSG_START_CONFIGURATION hands control to the subclass. An empty array passes
     * straight to configuration.
     */
    private void checkPrimaryServices() {
        BleConstants.GattUuid[] primaryServiceUuids = mHandler.getPrimaryServiceUuids();
        for (BleConstants.GattUuid uuid : primaryServiceUuids) {
            if (!mGattClientService.hasService(uuid)) {
                // config is failed.
                Log.w(Log.Tag.BLUETOOTH, "config is failed. not found service:" + uuid.getUuid());
                mFailureCause = FailureCause.NOT_FOUND_SERVICE;
                mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                return;
            }
        }
        mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_START_CONFIGURATION);
    }

    /**
     * キャッシュされているWatchInfoを取得する.
     */
    WatchInfo getWatchInfo() {
        return mWatchInfo;
    }

    /**
     * 現在のWatchInfo情報をアプリのDBに保存する.
     */
    void saveWatchInfo() {
        mGattClientService.saveWatchInfo(mWatchInfo);
    }

    /**
     * アプリのDBからWatchInfoを削除する.
     */
    void deleteWatchInfo() {
        mGattClientService.deleteWatchInfo(mWatchInfo);
    }

    /**
     * Called by the handler subclass; the stored value is only read when notifyOnFinishIfNeeded
     * passes it to onFinish.
     */
    void setWfsBlefKindsOfConnection(int aWfsBlefKindsOfConnection) {
        mWfsBlefKindsOfConnection = aWfsBlefKindsOfConnection;
    }

    /**
     * CWFS.SBLEの書き込みとBonding待ち.
     */
    private class WriteCwfsSBLEListener 
        extends RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase
        implements Runnable {
        
        /**
         * mBLEValue is kept so the same bytes can be written again once bonding completes.
         * mFirstBondState is the bond state at construction, which happens just before the first
         * write. mDoPairing latches to true the first time a poll sees a different state, and it
         * never goes back to false.
         */
        private final RemoteCasioWatchFeaturesService mService;
        private final byte[] mBLEValue;
        private int mWaitCount = 0;
        private final int mFirstBondState;
        private boolean mDoPairing;
        
        /**
         * Reads the device's bond state at this point. A device that is already BOND_BONDED here
         * will not see its state change, so it never takes the rewrite branch in run.
         */
        public WriteCwfsSBLEListener(RemoteCasioWatchFeaturesService aService, byte[] aBLEValue) {
            mService = aService;
            mBLEValue = aBLEValue;
            mFirstBondState = mDevice.getBondState();
            mDoPairing = false;
        }
        
        /**
         * Bonding状態のポーリング.
         */
        @Override
        public void run() {
            // Ends the poll with a failure as soon as the client leaves the CONNECTING state; no
            // further poll is scheduled.
            if (mGattClientService.getConnectionState() != GattClientService.ConnectionState.CONNECTING) {
                mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                return;
            }
            
            boolean polling = true;
            int bondState = mDevice.getBondState();
            
            // Latching on the first change means a device that went NONE to BONDING to BONDED
            // triggers the rewrite on the poll that first sees BONDED. A device that started
            // BONDED keeps polling until the wait limit or the write callback stops it.
            if (!mDoPairing && mFirstBondState != bondState) {
                mDoPairing = true;
            }
            
            Log.d(Log.Tag.BLUETOOTH, "device bond state = " + bondState + ", doPairing=" + mDoPairing);
            
            // createBond is attempted on exactly one poll, the one where mWaitCount equals 3. That
            // poll is the fourth run, about 1.2 s after the first write, because the first run is
            // posted 300 ms after the write with the counter at 0. It happens only if the state is
            // still BOND_NONE at that moment and GshockplusUtil allows calling the API.
            if (bondState == BluetoothDevice.BOND_NONE && mWaitCount == WAIT_PAIRING_COUNT) {
                // NONEの場合、一定時間後にペアリング要求する.
                if (GshockplusUtil.isEnableCallCreateBondApi()) {
                    Log.d(Log.Tag.BLUETOOTH, "create bond from API");
                    mDevice.createBond();
                }
                
            } else if (bondState == BluetoothDevice.BOND_BONDED && mDoPairing) {
                // Bondingの完了後、書き込み要求の前に少し待つ.
                long waitTime = GshockplusUtil.getWaitTimeForRewriteSettingForBLE(mGattClientService);
                if (waitTime > 0) {
                    Log.d(Log.Tag.BLUETOOTH,  "waiting before write WFS/Setting for BLE...");
                    // Sleeps on the configuration handler thread. Every other queued message,
                    // including timeouts, waits until the sleep ends.
                    SystemClock.sleep(waitTime);
                }
                //BONDEDの場合、書き込み要求を行う.
                requestWriteCwfsSBLE();
                polling = false;
                
            } else if (bondState != BluetoothDevice.BOND_BONDING &&
                    mWaitCount >= WAIT_BOND_COUNT) {
                // Gives up once at least WAIT_BOND_COUNT polls have run and the device is not in
                // the middle of bonding. The listener is removed first, so a late write callback
                // cannot post another outcome after the failure message.
                mService.removeListener(this);
                // 設定に失敗している場合切断する.
                mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                polling = false;
            }
            
            // Incremented on every run that reaches this point, including the one that called
            // createBond and the one that ended polling.
            mWaitCount++;
            
            if (polling) {
                // Bonding状態が変化していない場合は、まだ待機する.
                Log.d(Log.Tag.BLUETOOTH, "wait for bonding...");
                // The same Runnable is reposted, so onWriteSettingForBLE can cancel the whole poll
                // with a single removeCallbacks(this).
                mHandler.postDelayed(this, WAIT_BONDING_INTERVAl);
            }
        }
        
        /**
         * 書き込み要求.
         */
        private void requestWriteCwfsSBLE() {

            // The GATT wrapper gets openWaitingOfType(WRITE_CHARACTERISTIC) before the rewrite.
            // The no-wait current-time task does the same before it simulates a completed write.
            BluetoothGattWrapper bluetoothGatt = mGattClientService.getBluetoothGatt();
            if (bluetoothGatt != null) {
                bluetoothGatt.openWaitingOfType(BluetoothGattWrapper.WaitingType.WRITE_CHARACTERISTIC);
            }
            
            // Writeを開始.
            mService.writeCasioSettingForBLE(mBLEValue);
            
            // The rewrite after bonding is guarded by the short 10 s timeout. The first write has
            // no timeout and relies on bond polling instead. No timeout is armed if the finish
            // message is already queued.
            if (!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_SBLE)) {
                // 無応答の時間を設定.
                mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME_SHORT);
            }
        }

        /**
         * Status 5 is ignored: the listener stays registered and the bond poll keeps running, so a
         * later callback or the poll decides. Any other status stops the poll and cancels pending
         * MSG_FAILED. Success, or a characteristic that was not found, moves on. If the device
         * type needs pairing and the bond state is still BOND_NONE, a PairingTask is posted that
         * finishes with MSG_FINISH_WRITE_CWFS_SBLE. Otherwise the finish is sent at once, and any
         * other status fails the run.
         */
        @Override
        public void onWriteSettingForBLE(int aStatus, boolean aFindCharacteristic) {
            
            if (aStatus == 5) {
                return;
            }
            mService.removeListener(this);
            // Cancels the pending bond poll, so run cannot also rewrite or fail after this
            // callback has decided the outcome.
            mHandler.removeCallbacks(this);
            mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);

            if (aStatus == BluetoothGatt.GATT_SUCCESS || !aFindCharacteristic) {
                boolean isNoPairingDevice = (mDeviceType != null && mDeviceType.isNoPairing());
                if (!isNoPairingDevice && mDevice.getBondState() == BluetoothDevice.BOND_NONE) {
                    // Bondingの完了を待つポーリングを開始する.
                    mHandler.postDelayed(new PairingTask(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_SBLE), WAIT_BONDING_INTERVAl);
                } else {
                    // ペアリング不要の端末、またはBonding済みの場合は次の処理へ.
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_SBLE);
                }
            } else {
                // config is failed.
                Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsSBLE()");
                mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
            }
        }
    }

    /**
     * CWFS.SBLEの書き込み前の準備.
     */
    void updateCwfsSBLE(byte[] aValue) {
        // Rewrites aValue in place, and the caller's array is what gets changed. copyValue only
        // feeds the before/after logs. A null array is ignored, and a null device type leaves the
        // bytes unchanged.
        if (aValue != null) {
            byte[] copyValue = Arrays.copyOf(aValue, aValue.length);
            if (mDeviceType != null) {
                // Connection-interval bits are adjusted only for device types that do not read
                // their interval from the watch. Example: the type is not short-interval,
                // high-performance mode is enabled for it, and the value already has the mode set,
                // so the value is left alone. In any other non-short case,
                // setBLEHighPerformanceMode clears the mode.
                if (!mDeviceType.isUseReadConnectionInterval()) {
                    if (mDeviceType.isUseShortConnectionInterval()) {
                        // 短い接続Interval.
                        RemoteCasioWatchFeaturesService.setBLEShortConnectionInterval(aValue);
                    } else {
                        // ハイパフォーマンス.
                        if (!mDeviceType.isEnableHighPerformanceMode() || 
                                !RemoteCasioWatchFeaturesService.isBLEHighPerformanceMode(aValue)) {
                            RemoteCasioWatchFeaturesService.setBLEHighPerformanceMode(aValue, false);
                        }
                    }
                }
                // For part-time-link devices, the auto-reconnect hour and minute are replaced only
                // when the helper judges them invalid for this device type.
                if (mDeviceType.isPartTimeLink()) {
                    RemoteCasioWatchFeaturesService.replaceBLEAutoReconnectHourIfInvalid(
                            aValue, mDeviceType);
                    RemoteCasioWatchFeaturesService.replaceBLEAutoReconnectMinuteIfInvalid(
                            aValue, mDeviceType);
                }
                // Applied after the interval and reconnect changes, so for device types that use
                // it, this type-specific value is the last write to the buffer.
                if (mDeviceType.isUseSpecificateSettingForBLEValue()) {
                    RemoteCasioWatchFeaturesService.setBLESpecificateValue(aValue, mDeviceType);
                }
            }
            Log.d(Log.Tag.BLUETOOTH, "updateCwfsSBLE before value:" + Arrays.toString(copyValue));
            Log.d(Log.Tag.BLUETOOTH, "updateCwfsSBLE after  value:" + Arrays.toString(aValue));
        }
    }

    /**
     * CwfsDfの更新. 各都市のサマータイムフラグを設定している.
     * 
     * @return CwfsDfの中身が変更されたらtrue
     */
    boolean checkAndUpdateCwfsDf(byte[] aValue) {
        // Edits aValue in place and returns whether any byte changed, which lets the caller tell
        // if a write back to the watch is needed. For every non-extra city in the app list, the
        // summer-time flag is set at that city's DST-flag number. The extra slot is handled
        // separately afterwards, and only when the buffer's city code is "APP".
        boolean ret = false;
        
        // Arrays shorter than 17 bytes, and null, are not touched: the method logs them and
        // returns false.
        if (aValue != null && aValue.length >= 17) {
            byte[] copyValue = Arrays.copyOf(aValue, aValue.length);
            final GshockplusApplicationBase app =
                    (GshockplusApplicationBase) mGattClientService.getApplication();
            List<CityInfo> cityInfos = app.getCityInfoList();
            
            String code = RemoteCasioWatchFeaturesService.getDstFlagCityCode(aValue);
            boolean isExtra = "APP".equals(code);
            String dbExtraCity = mWatchInfo.getWTExtraCity();
            
            CityInfo dbExtraCityInfo = null;
            // Extra cities are never written inside the loop. One is only remembered when the
            // buffer's code is "APP" and its toString equals the extra-city name stored on the
            // WatchInfo. If several match, the last one wins.
            for (CityInfo cityInfo : cityInfos) {
                if (!cityInfo.isExtra(mDeviceType)) {
                    int cityNo = cityInfo.getCityNoOnDstFlag(mDeviceType);
                    boolean isSummerTime = cityInfo.isSummerTime(app, mDeviceType);
                    RemoteCasioWatchFeaturesService.setDstFlagSummerTime(aValue, cityNo, isSummerTime);
                } else if (isExtra && cityInfo.toString().equals(dbExtraCity)) {
                    dbExtraCityInfo = cityInfo;
                }
            }
            
            // Example: the stored extra city's time zone converts to the same value the buffer
            // holds, so its flag is written. If the zones differ, or no stored city matched, the
            // UTC city's number and summer-time state are written instead.
            if (isExtra) {
                // タイムゾーンが一致する場合はDBの都市、それ以外はUTCの都市を使う.
                CityInfo extraCityInfo = app.getUtcCityInfo();
                if (dbExtraCityInfo != null) {
                    int timeZone = RemoteCasioWatchFeaturesService.getDstFlagTimeZone(aValue);
                    int dbTimeZone = RemoteCasioWatchFeaturesService.getTimeZone(
                            dbExtraCityInfo.getTimeZoneString(mDeviceType));
                    if (timeZone == dbTimeZone) {
                        extraCityInfo = dbExtraCityInfo;
                    }
                }
                int cityNo = extraCityInfo.getCityNoOnDstFlag(mDeviceType);
                boolean isSummerTime = extraCityInfo.isSummerTime(app, mDeviceType);
                RemoteCasioWatchFeaturesService.setDstFlagSummerTime(aValue, cityNo, isSummerTime);
            }
            Log.d(Log.Tag.BLUETOOTH, "checkAndUpdateCwfsDf before value:" + Arrays.toString(copyValue));
            Log.d(Log.Tag.BLUETOOTH, "checkAndUpdateCwfsDf after  value:" + Arrays.toString(aValue));
            
            // Compares whole arrays, so the result is true even when one city's flag flipped and
            // another flipped back.
            ret = !Arrays.equals(aValue, copyValue);
        } else {
            Log.d(Log.Tag.BLUETOOTH, "checkAndUpdateCwfsDf invalid value:" + Arrays.toString(aValue));
        }
        
        return ret;
    }
    
    /**
     * ペアリングの処理を行う.
     */
    private class PairingTask implements Runnable {
        /**
         * Same bond-state latch as the write listener. The difference is that completion posts
         * mFinishMsg instead of rewriting a characteristic, and createBond is tried on the first
         * poll.
         */
        private int mWaitCount = 0;
        private final int mFinishMsg;
        private final int mFirstBondState;
        private boolean mDoPairing;
        /**
         * Captures the bond state when the task is built, just before it is first posted 300 ms
         * later by onWriteSettingForBLE.
         */
        public PairingTask(int aFinishMsg) {
            mFinishMsg = aFinishMsg;
            mFirstBondState = mDevice.getBondState();
            mDoPairing = false;
        }
        /**
         * Bonding状態のポーリング.
         */
        @Override
        @SuppressLint("NewApi")
        public void run() {
            // Stops with MSG_FAILED as soon as the client is no longer CONNECTING; the timing
            // branches below run only while that state holds.
            if (mGattClientService.getConnectionState() != GattClientService.ConnectionState.CONNECTING) {
                mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                return;
            }
            
            boolean polling = true;
            int bondState = mDevice.getBondState();
            
            if (!mDoPairing && mFirstBondState != bondState) {
                mDoPairing = true;
            }

            Log.d(Log.Tag.BLUETOOTH, "device bond state = " + bondState);
            
            // Here createBond is tried on the very first poll, where mWaitCount is 0, provided the
            // device is still BOND_NONE and the API call is enabled.
            if (bondState == BluetoothDevice.BOND_NONE && mWaitCount == 0) {
                // NONEの場合、ペアリング要求する.
                if (GshockplusUtil.isEnableCallCreateBondApi()) {
                    Log.d(Log.Tag.BLUETOOTH, "create bond from API");
                    mDevice.createBond();
                }
                
            } else if (bondState == BluetoothDevice.BOND_BONDED && mDoPairing) {
                // Bondingの完了後、次の処理の前に少し待つ.
                long waitTime = GshockplusUtil.getWaitTimeForRewriteSettingForBLE(mGattClientService);
                if (waitTime > 0) {
                    Log.d(Log.Tag.BLUETOOTH,  "waiting before write WFS/Setting for BLE...");
                    SystemClock.sleep(waitTime);
                }
                // Pending MSG_FAILED timeouts are cleared before the finish message, so the next
                // step starts without an old deadline.
                mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
                mHandler.sendEmptyMessage(mFinishMsg);
                polling = false;
                
            } else if (bondState != BluetoothDevice.BOND_BONDING &&
                    mWaitCount >= WAIT_BOND_COUNT) {
                // 設定に失敗している場合切断する.
                mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                // As in the write listener, failure needs at least 30 polls outside BOND_BONDING,
                // which is roughly 9 s at 300 ms per poll.
                polling = false;
            }
            
            mWaitCount++;
            
            if (polling) {
                // Bonding状態が変化していない場合は、まだ待機する.
                Log.d(Log.Tag.BLUETOOTH, "wait for bonding...");
                mHandler.postDelayed(this, WAIT_BONDING_INTERVAl);
            }
        }
    }

    /**
     * Writes the alert level and posts MSG_FINISH_WRITE_IAS_AL at once. No listener or timeout is
     * used, so the result of the write does not affect the sequence. When the service is absent
     * the step also just finishes.
     */
    void requestWriteIasAl() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteIasAl()");
        RemoteImmediateAlertService service = mGattClientService.getImmediateAlertService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found Immediate Alert Service.");
            mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_IAS_AL);
            
        } else {
            service.writeAlertLevel(IAS_AL_REQUEST_DISCOVER);
            mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_IAS_AL);
        }
    }
    
    /**
     * Registers a one-shot listener and then reads the BLE setting. On GATT_SUCCESS the finish
     * message carries a copy of the bytes, which the handler can then pass through updateCwfsSBLE.
     * If the characteristic was not found, the finish is posted with no payload, so the handler
     * receives a null obj. Any other status fails the run. No response within 10 s fires
     * MSG_FAILED.
     */
    void requestReadCwfsSBLE() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestReadCwfsSBLE()");
        
        final RemoteCasioWatchFeaturesService service = mGattClientService.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_SBLE);
            
        } else {
            service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
                @Override
                public void onReadSettingForBLE(int aStatus, byte[] aValue, boolean aFindCharacteristic) {
                    Log.d(Log.Tag.BLUETOOTH, "onReadSettingForBLE value=" + Arrays.toString(aValue));
                    service.removeListener(this);

                    mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
                    if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                        // The bytes are copied, so later changes by the service to its own array
                        // cannot alter what the handler processes.
                        Message message = mHandler.obtainMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_SBLE,
                                Arrays.copyOf(aValue, aValue.length));
                        mHandler.sendMessage(message);
                    } else if (!aFindCharacteristic) {
                        service.removeListener(this);
                        mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_SBLE);
                    } else {
                        // config is failed.
                        Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestReadCwfsSBLE()");
                        mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                    }
                }
            });
            
            service.readCasioSettingForBLE();
            // The timeout is armed only if the finish message is not already queued. Otherwise a
            // result delivered during readCasioSettingForBLE would be followed by a failure.
            if (!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_SBLE)) {
                // 無応答の時間を設定.
                mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME_SHORT);
            }
        }
    }
    
    /**
     * Starts the write-then-bond flow of WriteCwfsSBLEListener. The listener is registered before
     * the write is issued, so a fast callback is not lost. Instead of a timeout, the bond poll
     * runs from 300 ms after the write, and it is skipped when the finish message is already
     * queued. Without the service the step finishes at once.
     */
    void requestWriteCwfsSBLE(byte[] aValue) {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCwfsSBLE()");
        final RemoteCasioWatchFeaturesService service = mGattClientService.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_SBLE);
            
        } else {
            final WriteCwfsSBLEListener listener = new WriteCwfsSBLEListener(service, aValue);
            
            // まずはリスナを追加.
            service.addListener(listener);

            service.writeCasioSettingForBLE(aValue);
            if (!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_SBLE)) {
                // ペアリングの状態を見ながら待機.
                mHandler.postDelayed(listener, WAIT_BONDING_INTERVAl);
            }
        }
    }

    /**
     * Writes the link-loss alert level stored in preferences. Unlike most steps here, only
     * GATT_SUCCESS counts as done; there is no leniency for a missing characteristic. The callback
     * removes its listener and any pending timeout before posting the result, and no response
     * within 20 s fails the run.
     */
    void requestWriteLlsAlertLevel() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteLlsAlertLevel()");
        
        RemoteLinkLossService service = mGattClientService.getLinkLossService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found Link Loss Service.");
            mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_LLS_AL);
            
        } else {
            service.addListener(new RemoteLinkLossService.IRemoteLinkLossServiceListener() {
                @Override
                public void onWriteAlertLevel(int aStatus, boolean aFindCharacteristic) {
                    service.removeListener(this);
                    mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
                    if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                        mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_LLS_AL);
                    } else {
                        // config is failed.
                        Log.w(Log.Tag.BLUETOOTH, "config is failed. in onWriteAlertLevel()");
                        mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                    }
                }
            });
            
            BleConstants.AlertLevel level = GshockplusPrefs.getLinkLossAlertLevel(mGattClientService);
            service.writeAlertLevel(level);
            if (!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_WRITE_LLS_AL)) {
                // 無応答の時間を設定.
                mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
            }
        }
    }
    
    /**
     * Turns alert-level notifications on or off through the descriptor. Success, or a descriptor
     * that was not found, finishes the step, so watches without the descriptor are not failed.
     * onChangedAlertLevel is a no-op here because change events go to
     * mCasioImmediateAlertServiceListener. The 20 s timeout applies.
     */
    void requestWriteCiasAlCcc(final boolean aEnable) {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCiasAlCcc() "
                + "enable=" + aEnable);
        
        RemoteCasioImmediateAlertService service = mGattClientService.getCasioImmediateAlertService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Find Me Service.");
            mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CIAS_AL_CCC);
            
        } else {
            service.addListener(new RemoteCasioImmediateAlertService.IRemoteCasioImmediateAlertServiceListener() {
                public void onChangedAlertLevel(BleConstants.AlertLevel aLevel) {
                    // ここでは未使用.
                }
                
                @Override
                public void onWriteAlertLevelCcc(int aStatus, boolean aFindDescriptor) {
                    service.removeListener(this);
                    mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
                    if (aStatus == BluetoothGatt.GATT_SUCCESS || !aFindDescriptor) {
                        mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CIAS_AL_CCC);
                    } else {
                        // config is failed.
                        Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsCdkc()");
                        mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                    }
                }
            });
            
            service.writeEnabledAlertLevelNotification(aEnable);
            if (!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_WRITE_CIAS_AL_CCC)) {
                // 無応答の時間を設定.
                mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
            }
        }
    }
    
    /**
     * Same descriptor pattern as the alert CCC step, applied to the alert notification control
     * point indication. An absent service, success, or an absent descriptor all post
     * MSG_FINISH_WRITE_CANS_ANCP_CCC; any other status fails the run.
     */
    void requestWriteCansAncpCcc(final boolean aEnable) {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCansAncpCcc() "
                + "enable=" + aEnable);
        
        RemoteCasioAlertNotificationService service = mGattClientService.getCasioAlertNotificationService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Alert Notification Service.");
            mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CANS_ANCP_CCC);
            
        } else {
            service.addListener(new RemoteCasioAlertNotificationService.IRemoteCasioAlertNotificationServiceListener() {
                @Override
                public void onWriteAlertNotificationControlPointCcc(int aStatus, boolean aFindDescriptor) {
                    service.removeListener(this);
                    mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
                    if (aStatus == BluetoothGatt.GATT_SUCCESS || !aFindDescriptor) {
                        mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CANS_ANCP_CCC);
                    } else {
                        // config is failed.
                        Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCansAncpCcc()");
                        mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                    }
                }
            });
            
            service.writeEnabledAlertNotificationControlPointIndication(aEnable);
            if (!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_WRITE_CANS_ANCP_CCC)) {
                // 無応答の時間を設定.
                mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
            }
        }
    }
    
    /**
     * Enables or disables ringer control point notifications. onChangedRingerControlPoint is left
     * empty because this listener exists only for the one descriptor-write callback. It is removed
     * on that callback whatever the status.
     */
    void requestWriteCpassRcpCcc(final boolean aEnable) {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCpassRcpCcc() "
                + "enable=" + aEnable);
        
        RemoteCasioPhoneAlertStatusService service = mGattClientService.getCasioPhoneAlertStatusService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Phone Alert Status Service.");
            mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CPASS_RCP_CCC);
            
        } else {
            service.addListener(new RemoteCasioPhoneAlertStatusService.IRemoteCasioPhoneAlertStatusServiceListener() {
                @Override
                public void onChangedRingerControlPoint(byte aKey) {
                    // ここでは未使用.
                }

                @Override
                public void onWriteRingerControlPointCcc(int aStatus, boolean aFindDescriptor) {
                    service.removeListener(this);
                    mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
                    if (aStatus == BluetoothGatt.GATT_SUCCESS || !aFindDescriptor) {
                        mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CPASS_RCP_CCC);
                    } else {
                        // config is failed.
                        Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCpassRcpCcc()");
                        mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                    }
                }
            });
            
            service.writeEnabledRingerControlPointNotification(aEnable);
            if (!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_WRITE_CPASS_RCP_CCC)) {
                mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
            }
        }
    }
    
    /**
     * Writes the indication descriptor of the handset-setting characteristic. A GATT_SUCCESS
     * status or a descriptor that is not present completes the step; the 20 s timeout covers a
     * lost callback.
     */
    void requestWriteCwfsSHSCcc(final boolean aEnable) {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCwfsSHSCcc() "
                + "enable=" + aEnable);
        
        RemoteCasioWatchFeaturesService service = mGattClientService.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_SHS_CCC);
            
        } else {
        
            service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
                
                @Override
                public void onWriteWfsSettingForHandSetCcc(int aStatus, boolean aFindDescriptor) {
                    service.removeListener(this);
                    
                    mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
                    if (aStatus == BluetoothGatt.GATT_SUCCESS || !aFindDescriptor) {
                        mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_SHS_CCC);
                        
                    } else {
                        // config is failed.
                        Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsSHSCcc()");
                        mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                    }
                }
            });
            
            service.writeEnabledCasioSettingForHandSetIndication(aEnable);
            if (!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_SHS_CCC)) {
                mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
            }
        }
    }
    
    /**
     * Writes the indication descriptor of the BLE-setting characteristic. Once it is on, changes
     * reported by the watch reach mWatchFeatureServiceListener and become MSG_CHANGED_CWFS_SBLE.
     */
    void requestWriteCwfsSBleCcc(final boolean aEnable) {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCwfsSBleCcc() "
                + "enable=" + aEnable);
        
        RemoteCasioWatchFeaturesService service = mGattClientService.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_SBLE_CCC);
            
        } else {
        
            service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
                @Override
                public void onWriteWfsSettingForBLECcc(int aStatus, boolean aFindDescriptor) {
                    service.removeListener(this);
                    mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
                    if (aStatus == BluetoothGatt.GATT_SUCCESS || !aFindDescriptor) {
                        mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_SBLE_CCC);
                    } else {
                        // config is failed.
                        Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsSBleCcc()");
                        mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                    }
                }
            });
            
            service.writeEnabledCasioSettingForBLEIndication(aEnable);
            if (!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_SBLE_CCC)) {
                mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
            }
        }
    }

    /**
     * Writes the notification descriptor for one virtual-server characteristic. Only
     * onWriteCasioANotWReqNotCcc acts; the other callbacks are no-ops, and the listener is removed
     * only when this one fires. Success or an absent descriptor finishes the step.
     */
    void requestWriteCvssANotWReqNotCcc(final boolean aEnable) {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCvssANotWReqNotCcc() "
                + "enable=" + aEnable);
        
        RemoteCasioVirtualServerService service = mGattClientService.getCasioVirtualServerService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Virtual Server Service.");
            mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CVSS_A_NOT_W_REQ_NOT_CCC);
            
        } else {
        
            service.addListener(new RemoteCasioVirtualServerService.IRemoteCasioVirtualServerServiceListener() {
                
                public void onWriteCasioANotWReqNotCcc(int aStatus, boolean aFindDescriptor) {
                    service.removeListener(this);
                    
                    mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
                    if (aStatus == BluetoothGatt.GATT_SUCCESS || !aFindDescriptor) {
                        mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CVSS_A_NOT_W_REQ_NOT_CCC);
                        
                    } else {
                        // config is failed.
                        Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCvssANotWReqNotCcc()");
                        mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                    }
                }
        
                @Override
                public void onWriteCasioANotComSetNotCcc(int aStatus, boolean aFindDescriptor) {
                    // ここでは未使用.
                }

                @Override
                public void onWriteCasioVirtualServerFeature(int aStatus) {
                    // ここでは未使用.
                }

                @Override
                public void onChangedCasioANotWReqNot(int aServiceId, byte aRequestType) {
                    // Notificationのためここでは未使用.
                }
            });
            
            service.writeEnabledCasioANotWReqNotNotification(aEnable);
            if (!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_WRITE_CVSS_A_NOT_W_REQ_NOT_CCC)) {
                mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
            }
        }
    }
    
    /**
     * Counterpart of the previous step for the other virtual-server descriptor. The roles of the
     * two write callbacks are swapped, and only onWriteCasioANotComSetNotCcc removes the listener
     * and reports.
     */
    void requestWriteCvssANotComSetNotCcc(final boolean aEnable) {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCvssANotComSetNotCcc() "
                + "enable=" + aEnable);
        
        RemoteCasioVirtualServerService service = mGattClientService.getCasioVirtualServerService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Virtual Server Service.");
            mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CVSS_A_NOT_COM_SET_NOT_CCC);
            
        } else {
        
            service.addListener(new RemoteCasioVirtualServerService.IRemoteCasioVirtualServerServiceListener() {
                @Override
                public void onWriteCasioANotComSetNotCcc(int aStatus, boolean aFindDescriptor) {
                    service.removeListener(this);
                    
                    mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
                    if (aStatus == BluetoothGatt.GATT_SUCCESS || !aFindDescriptor) {
                        mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CVSS_A_NOT_COM_SET_NOT_CCC);
                        
                    } else {
                        // config is failed.
                        Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCvssANotComSetNotCcc()");
                        mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                    }
                }
                
                @Override
                public void onWriteCasioANotWReqNotCcc(int aStatus, boolean aFindDescriptor) {
                    // ここでは未使用.
                }

                @Override
                public void onWriteCasioVirtualServerFeature(int aStatus) {
                    // ここでは未使用.
                }

                @Override
                public void onChangedCasioANotWReqNot(int aServiceId, byte aRequestType) {
                    // Notificationのためここでは未使用.
                }
            });
            
            service.writeEnabledCasioANotComSetNotNotification(aEnable);
            if (!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_WRITE_CVSS_A_NOT_COM_SET_NOT_CCC)) {
                mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
            }
        }
    }
    
    /**
     * Reads the alarm setting and hands the callback's array to the handler as the message object.
     * Unlike the BLE-setting, DST-flag, basic-setting and DST-state reads, this one does not copy
     * the bytes. Any non-success status fails the run.
     */
    void requestReadCwfsSALM() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestReadCwfsSALM()");
        
        RemoteCasioWatchFeaturesService service = mGattClientService.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_SALM);
            
        } else {
        
            service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
                @Override
                public void onReadSettingForALM(int aStatus, byte[] aValue) {
                    Log.d(Log.Tag.BLUETOOTH, "onReadSettingForALM value=" + aValue);
                    service.removeListener(this);
                    
                    mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
                    if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                        Message message = mHandler.obtainMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_SALM, aValue);
                        mHandler.sendMessage(message);
                    } else {
                        // config is failed.
                        Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestReadCwfsSALM()");
                        mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                    }
                }
            });
            
            service.readCasioSettingForALM();
            if (!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_SALM)) {
                // 無応答の時間を設定.
                mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
            }
        }
    }
    
    /**
     * Reads the BLE feature bytes and forwards the callback's array uncopied as the payload of
     * MSG_FINISH_READ_CWFS_BLEF; a non-success status or 20 s of silence fails the run.
     */
    void requestReadCwfsBLEF() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestReadCwfsBLEF()");
        
        RemoteCasioWatchFeaturesService service = mGattClientService.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_BLEF);
            
        } else {
        
            service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
                @Override
                public void onReadBLEFeatures(int aStatus, byte[] aValue) {
                    Log.d(Log.Tag.BLUETOOTH, "onReadBLEFeatures value=" + Arrays.toString(aValue));
                    service.removeListener(this);
                    
                    mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
                    if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                        Message message = mHandler.obtainMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_BLEF, aValue);
                        mHandler.sendMessage(message);
                    } else {
                        // config is failed.
                        Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestReadCwfsBLEF()");
                        mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                    }
                }
            });
            
            service.readCasioBLEFeatures();
            if (!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_BLEF)) {
                // 無応答の時間を設定.
                mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
            }
        }
    }
    
    /**
     * Reads the key-commander destination as a String. aFindCharacteristic is not consulted here,
     * so an absent characteristic with a non-success status fails the run, unlike the matching
     * write step.
     */
    void requestReadCwfsCdkc() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestReadCwfsCdkc()");
        
        RemoteCasioWatchFeaturesService service = mGattClientService.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_CDKC);
            
        } else {
        
            service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
                @Override
                public void onReadDestinationOfKeyCommander(int aStatus, String aValue, boolean aFindCharacteristic) {
                    Log.d(Log.Tag.BLUETOOTH, "onReadDestinationOfKeyCommander value=" + aValue);
                    service.removeListener(this);
                    
                    mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
                    if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                        Message message = mHandler.obtainMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_CDKC, aValue);
                        mHandler.sendMessage(message);
                    } else {
                        // config is failed.
                        Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestReadCwfsCdkc()");
                        mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                    }
                }
            });
            
            service.readCasioDestinationOfKeyCommander();
            if (!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_CDKC)) {
                // 無応答の時間を設定.
                mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
            }
        }
    }
    
    /**
     * Returns true only when a write was actually issued. When the service is absent, the finish
     * message is still posted and false is returned, so the caller can tell the two cases apart.
     * An absent characteristic counts as success.
     */
    boolean requestWriteCwfsCdkc(final String aAppName) {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWtiteCwfsCdkc()");
        
        boolean ret = false;
        
        RemoteCasioWatchFeaturesService service = mGattClientService.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_CDKC);
            
        } else {
        
            service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
                @Override
                public void onWriteDestinationOfKeyCommander(int aStatus, boolean aFindCharacteristic) {
                    service.removeListener(this);
        
                    mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
                    if (aStatus == BluetoothGatt.GATT_SUCCESS || !aFindCharacteristic) {
                        mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_CDKC);
                    } else {
                        // config is failed.
                        Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsCdkc()");
                        mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                    }
                }
            });

            service.writeCasioDestinationOfKeyCommander(aAppName, false);
            if (!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_CDKC)) {
                // 無応答の時間を設定.
                mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
            }
            ret = true;
        }
        return ret;
    }
    
    /**
     * Toggles indications for the key-commander destination. Once they are enabled, changes come
     * back through mWatchFeatureServiceListener as MSG_CHANGED_CWFS_CDKC carrying the new String.
     */
    void requestWriteCwfsCdkcCcc(final boolean aEnable) {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCwfsCdkcCcc() "
                + "enable=" + aEnable);

        RemoteCasioWatchFeaturesService service = mGattClientService.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_CDKC_CCC);
            
        } else {
        
            service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
                @Override
                public void onWriteDestinationOfKeyCommanderCcc(int aStatus, boolean aFindDescriptor) {
                    service.removeListener(this);
                    
                    mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
                    if (aStatus == BluetoothGatt.GATT_SUCCESS || !aFindDescriptor) {
                        mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_CDKC_CCC);
                    } else {
                        // config is failed.
                        Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsCdkcCcc()");
                        mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                    }
                }
            });

            service.writeEnabledCasioDestinationOfKeyCommanderIndication(aEnable);
            if (!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_CDKC_CCC)) {
                // 無応答の時間を設定.
                mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
            }
        }
    }
    
    /**
     * Reads the watch name and passes it as a String in the finish message; a failed read ends the
     * run.
     */
    void requestReadCwfsWn() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestReadCwfsWn()");
        
        RemoteCasioWatchFeaturesService service = mGattClientService.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_WN);
            
        } else {
        
            service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
                @Override
                public void onReadWatchName(int aStatus, String aWatchName) {
                    Log.d(Log.Tag.BLUETOOTH, "onReadWatchName value=" + aWatchName);
                    service.removeListener(this);
                    
                    mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
                    if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                        Message message = mHandler.obtainMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_WN, aWatchName);
                        mHandler.sendMessage(message);
                    } else {
                        // config is failed.
                        Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestReadCwfsWn()");
                        mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                    }
                }
            });
            
            service.readCasioWatchName();
            if (!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_WN)) {
                // 無応答の時間を設定.
                mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
            }
        }
    }
    
    /**
     * Writes aWatchName. Only GATT_SUCCESS finishes the step, because onWriteWatchName carries no
     * characteristic-found flag.
     */
    void requestWriteCwfsWn(final String aWatchName) {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCwfsWn() name=" + aWatchName);
        
        RemoteCasioWatchFeaturesService service = mGattClientService.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_WN);
            
        } else {
        
            service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
                @Override
                public void onWriteWatchName(int aStatus) {
                    service.removeListener(this);
                    
                    mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
                    if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                        mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_WN);
                    } else {
                        // config is failed.
                        Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsWn()");
                        mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                    }
                }
            });
            
            service.writeCasioWatchName(aWatchName);
            if (!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_WN)) {
                // 無応答の時間を設定.
                mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
            }
        }
    }
    
    /**
     * The match result is boxed into a Boolean message object. A mismatch is still a successful
     * read, and it is up to the handler to react to it, for example by recording MISMATCH_AI
     * through setFailureCause.
     */
    void requestReadCwfsAi() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestReadCwfsAi()");
        
        RemoteCasioWatchFeaturesService service = mGattClientService.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_AI);
            
        } else {
        
            service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
                @Override
                public void onReadAppInformation(int aStatus, boolean aMatch) {
                    Log.d(Log.Tag.BLUETOOTH, "onReadAppInformation match=" + aMatch);
                    service.removeListener(this);
                    
                    mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
                    if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                        Message message = mHandler.obtainMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_AI, aMatch);
                        mHandler.sendMessage(message);
                    } else {
                        // config is failed.
                        Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestReadCwfsAi()");
                        mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                    }
                }
            });
            
            service.readCasioAppInformation();
            if (!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_AI)) {
                // 無応答の時間を設定.
                mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
            }
        }
    }
    
    /**
     * Writes the app information with no argument; whatever the service writes is built inside the
     * service. Success finishes the step, and anything else or 20 s of silence fails it.
     */
    void requestWriteCwfsAi() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCwfsAi()");
        
        RemoteCasioWatchFeaturesService service = mGattClientService.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_AI);
            
        } else {
        
            service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
                @Override
                public void onWriteAppInformation(int aStatus) {
                    service.removeListener(this);
                    
                    mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
                    if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                        mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_AI);
                    } else {
                        // config is failed.
                        Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsAi()");
                        mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                    }
                }
            });
            
            service.writeCasioAppInformation();
            if (!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_AI)) {
                // 無応答の時間を設定.
                mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
            }
        }
    }
    
    /**
     * Reads the DST flag bytes and sends a copy to the handler. That copy is the array
     * checkAndUpdateCwfsDf later edits in place, which would otherwise be shared with the service.
     */
    void requestReadCwfsDf() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestReadCwfsDf()");
        
        RemoteCasioWatchFeaturesService service = mGattClientService.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_DF);
            
        } else {
        
            service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
                @Override
                public void onReadDstFlag(int aStatus, byte[] aValue) {
                    Log.d(Log.Tag.BLUETOOTH, "onReadDstFlag value=" + Arrays.toString(aValue));
                    service.removeListener(this);
                    
                    mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
                    if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                        Message message = mHandler.obtainMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_DF,
                                Arrays.copyOf(aValue, aValue.length));
                        mHandler.sendMessage(message);
                    } else {
                        // config is failed.
                        Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestReadCwfsDf()");
                        mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                    }
                }
            });
            
            service.readCasioDstFlag();
            if (!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_DF)) {
                // 無応答の時間を設定.
                mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
            }
        }
    }

    /**
     * Writes back a DST flag buffer, typically one checkAndUpdateCwfsDf reported as changed. Only
     * GATT_SUCCESS finishes the step.
     */
    void requestWriteCwfsDf(byte[] aValue) {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCwfsDf()");

        RemoteCasioWatchFeaturesService service = mGattClientService.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_DF);
            
        } else {
        
            service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
                @Override
                public void onWriteDstFlag(int aStatus) {
                    service.removeListener(this);
                    
                    mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
                    if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                        mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_DF);
                    } else {
                        // config is failed.
                        Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsDf()");
                        mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                    }
                }
            });
            
            service.writeCasioDstFlag(aValue);
            if (!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_DF)) {
                // 無応答の時間を設定.
                mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
            }
        }
    }
    
    /**
     * aForceSuccess changes only the failed-read path. With it, a failed read posts
     * MSG_FINISH_READ_CWFS_SBASIC with no payload, so the handler sees a null obj and continues.
     * The 20 s timeout still posts MSG_FAILED in both modes.
     */
    void requestReadCwfsSBasic(final boolean aForceSuccess) {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestReadCwfsSBasic()");
        final RemoteCasioWatchFeaturesService service = mGattClientService.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_SBASIC);
            
        } else {
        
            service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
                @Override
                public void onReadSettingForBasic(int aStatus, byte[] aValue) {
                    Log.d(Log.Tag.BLUETOOTH, "onReadSettingForBasic value=" + Arrays.toString(aValue));
                    service.removeListener(this);
                    
                    mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
                    if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                        Message message = mHandler.obtainMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_SBASIC, 
                                Arrays.copyOf(aValue, aValue.length));
                        mHandler.sendMessage(message);
                    } else {
                        // config is failed.
                        Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestReadCwfsSBasic()");
                        // aForceSuccessの場合は失敗時も次の処理へ進める.
                        mHandler.sendEmptyMessage(aForceSuccess
                                ? ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_SBASIC
                                : ConfigurationHandlerBase.MSG_FAILED);
                    }
                }
            });
            
            service.readCasioSettingForBasic();
            if (!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_SBASIC)) {
                // 無応答の時間を設定.
                mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
            }
        }
    }
    
    /**
     * CwfsSBasicの更新. 2nd Cityの時間・サマータイムの値を変えている.
     * 
     * @return CwfsSBasicの中身が変更されたらtrue
     */
    boolean checkAndUpdateCwfsSBasic(byte[] aValue) {
        // Looks up the first city whose number equals the second-city code in the buffer. It then
        // writes that city's DST offset (4 when it is in summer time, otherwise 0) and its
        // converted time zone into aValue in place. If no city matches, the bytes are unchanged
        // and false is returned; null also returns false.
        boolean ret = false;
        
        if (aValue != null) {
            byte[] copyValue = Arrays.copyOf(aValue, aValue.length);
            final GshockplusApplicationBase app =
                    (GshockplusApplicationBase) mGattClientService.getApplication();
            List<CityInfo> cityInfos = app.getCityInfoList();
            
            int cityCode = RemoteCasioWatchFeaturesService.getBasic2ndCityCode(aValue);
            
            CityInfo cityInfo = null;
            for (CityInfo tempInfo : cityInfos) {
                if (tempInfo.getCityNo() == cityCode) {
                    cityInfo = tempInfo;
                    break;
                }
            }
            if (cityInfo != null) {
                boolean isSummerTime = cityInfo.isSummerTime(app, mDeviceType);
                int dstOffset = isSummerTime ? 4 : 0;
                int timeZone = RemoteCasioWatchFeaturesService.getTimeZone(cityInfo.getTimeZoneString(mDeviceType));
                RemoteCasioWatchFeaturesService.setBasic2ndCityDstOffset(aValue, dstOffset);
                RemoteCasioWatchFeaturesService.setBasic2ndCityTimeZone(aValue, timeZone);
            }
            Log.d(Log.Tag.BLUETOOTH, "checkAndUpdateCwfsSBasic before value:" + Arrays.toString(copyValue));
            Log.d(Log.Tag.BLUETOOTH, "checkAndUpdateCwfsSBasic after  value:" + Arrays.toString(aValue));
            
            if (!Arrays.equals(aValue, copyValue)) {
                ret = true;
            }
        } else {
            Log.d(Log.Tag.BLUETOOTH, "checkAndUpdateCwfsSBasic invalid value:null");
        }
        
        return ret;
    }
    
    /**
     * Writes the basic-setting buffer back. The handler normally calls it after
     * checkAndUpdateCwfsSBasic has changed the buffer, and only GATT_SUCCESS finishes the step.
     */
    void requestWriteCwfsSBasic(byte[] aValue) {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCwfsSBasic()");
        RemoteCasioWatchFeaturesService service = mGattClientService.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_SBASIC);
            
        } else {
        
            service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
                @Override
                public void onWriteSettingForBasic(int aStatus) {
                    service.removeListener(this);
                    
                    mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
                    if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                        mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_SBASIC);
                    } else {
                        // config is failed.
                        Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsSBasic()");
                        mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                    }
                }
            });
            
            service.writeCasioSettingForBasic(aValue);
            if (!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_SBASIC)) {
                // 無応答の時間を設定.
                mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
            }
        }
    }
    
    /**
     * Writes the virtual-server feature characteristic. The inline listener reports
     * MSG_FINISH_WRITE_CVSS_CVSF on success, while the long-lived listener added in init also
     * implements onWriteCasioVirtualServerFeature and posts MSG_FINISH_WRITE_CWFS_VSF.
     */
    void requestWriteCvssCvsf() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCvssCvsf()");
        
        RemoteCasioVirtualServerService service = mGattClientService.getCasioVirtualServerService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Virtual Server Service.");
            mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CVSS_CVSF);
            
        } else {
        
            service.addListener(new RemoteCasioVirtualServerService.IRemoteCasioVirtualServerServiceListener() {
                
                @Override
                public void onChangedCasioANotWReqNot(int aServiceId, byte aRequestType) {
                    // Notificationのためここでは未使用.
                }
        
                public void onWriteCasioANotWReqNotCcc(int aStatus, boolean aFindDescriptor) {
                    // ここでは未使用.
                }

                @Override
                public void onWriteCasioANotComSetNotCcc(int aStatus, boolean aFindDescriptor) {
                    // ここでは未使用.
                }
                
                @Override
                public void onWriteCasioVirtualServerFeature(int aStatus) {
                    service.removeListener(this);
                    
                    mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
                    if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                        mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CVSS_CVSF);
                    } else {
                        // config is failed.
                        Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCvssCvsf()");
                        mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                    }
                }
            });
            
            service.writeCasioVirtualServerFeature();
            if (!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_WRITE_CVSS_CVSF)) {
                // 無応答の時間を設定.
                mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
            }
        }
    }

    /**
     * Writes the local time information. Success moves to MSG_FINISH_WRITE_CCTS_LTI;
     * onWriteCurrentTime is ignored because a separate step handles current time.
     */
    void requestWriteCctsLti() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCctsLti()");
        RemoteCasioCurrentTimeService service = mGattClientService.getCasioCurrentTimeService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Current Time Service.");
            mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CCTS_LTI);
            
        } else {
        
            // リモートCTSサービスの変更通知リスナ.
            service.addListener(new RemoteCasioCurrentTimeService.IRemoteCasioCurrentTimeServiceListener() {
                @Override
                public void onWriteLocalTimeInformation(int aStatus) {
                    service.removeListener(this);
                    
                    mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
                    if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                        mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CCTS_LTI);
                        
                    } else {
                        // config is failed.
                        Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCctsLti()");
                        mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                    }
                }

                @Override
                public void onWriteCurrentTime(int aStatus, boolean aFindCharacteristic) {
                    // ここでは未使用.
                }
            });
        
            service.writeLocalTimeInformation();
            if (!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_WRITE_CCTS_LTI)) {
                // 無応答の時間を設定.
                mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
            }
        }
    }

    /**
     * The current-time write is issued through the configuration server, not the remote service
     * directly. The inline listener only clears the timeout and logs a failure. The finish or
     * failure message comes from mCasioCurrentTimeServiceListener, registered in init, which posts
     * MSG_FINISH_NOTIFIED_SETTING on success. With no service or no server, the notified step
     * counts as finished.
     */
    void requestWriteCctsCt() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCctsCt()");
        
        RemoteCasioCurrentTimeService service = mGattClientService.getCasioCurrentTimeService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Current Time Service.");
            mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_NOTIFIED_SETTING);
            
        } else {
            BleConfigurationServer configurationServer = mGattClientService.getBleConfigurationServer();
            if (configurationServer == null) {
                Log.d(Log.Tag.BLUETOOTH, "not found BleConfigurationServer.");
                mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_NOTIFIED_SETTING);
            } else {
            
                // リモートCTSサービスの変更通知リスナ.
                service.addListener(new RemoteCasioCurrentTimeService.IRemoteCasioCurrentTimeServiceListener() {
                    @Override
                    public void onWriteCurrentTime(int aStatus, boolean aFindCharacteristic) {
                        service.removeListener(this);
                        
                        mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
                        if (aStatus != BluetoothGatt.GATT_SUCCESS) {
                            // config is failed.
                            Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsSBasic()");
                        }
                    }

                    @Override
                    public void onWriteLocalTimeInformation(int aStatus) {
                        // ここでは未使用.
                    }
                });
        
                configurationServer.requestWriteCctsCt();
                
                if (!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_NOTIFIED_SETTING)) {
                    // 無応答の時間を設定.
                    mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
                }
            }
        }
    }

    /**
     * Combining the listener and Runnable interfaces lets one object be both registered with the
     * service and posted on the handler, so either path can cancel the other with a single
     * removeListener or removeCallbacks call.
     */
    private interface WriteCctsCtNoWaitResponseCallbackTask 
        extends RemoteCasioCurrentTimeService.IRemoteCasioCurrentTimeServiceListener, Runnable { };
    
    /**
     * CCTS.CTを書き込み、応答を待たずに一定時間後に完了として扱う.
     */
    void requestWriteCctsCtNoWaitResponse() {
        // Issues the current-time write, but does not wait long for the result. If the write
        // callback arrives first, the task removes itself and cancels the delayed run, and the
        // init-time listener reports the real status. If 1000 ms pass first, run stops listening
        // and reports success itself.
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCctsCtNoWaitResponse()");
        
        RemoteCasioCurrentTimeService service = mGattClientService.getCasioCurrentTimeService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Current Time Service.");
            mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_NOTIFIED_SETTING);
            
        } else {
            BleConfigurationServer configurationServer = mGattClientService.getBleConfigurationServer();
            if (configurationServer == null) {
                Log.d(Log.Tag.BLUETOOTH, "not found BleConfigurationServer.");
                mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_NOTIFIED_SETTING);
            } else {
            
                // リモートCTSサービスの変更通知リスナ.
                WriteCctsCtNoWaitResponseCallbackTask callbackTask = new WriteCctsCtNoWaitResponseCallbackTask() {
                    @Override
                    public void onWriteCurrentTime(int aStatus, boolean aFindCharacteristic) {
                        service.removeListener(this);
                        // Cancels the 1 s fallback so success is not reported a second time after
                        // the real callback.
                        mHandler.removeCallbacks(this);
                    }

                    @Override
                    public void run() {
                        service.removeListener(this);
                        
                        BluetoothGattWrapper bluetoothGatt = mGattClientService.getBluetoothGatt();
                        if (bluetoothGatt != null) {
                            bluetoothGatt.openWaitingOfType(BluetoothGattWrapper.WaitingType.WRITE_CHARACTERISTIC);
                        }
                        
                        // Feeds a fabricated GATT_SUCCESS into the long-lived current-time
                        // listener, which posts MSG_FINISH_NOTIFIED_SETTING just as a real
                        // successful write would.
                        mCasioCurrentTimeServiceListener.onWriteCurrentTime(
                                BluetoothGatt.GATT_SUCCESS, true);
                    }

                    @Override
                    public void onWriteLocalTimeInformation(int aStatus) {
                        // ここでは未使用.
                    }
                    
                };
                
                service.addListener(callbackTask);
        
                configurationServer.requestWriteCctsCt();

                if (!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_NOTIFIED_SETTING)) {
                    // 応答を待たずに一定時間後に完了させる.
                    mHandler.postDelayed(callbackTask, 1000);
                }
            }
        }
    }

    /**
     * Reads the DST watch-state bytes and hands a copy to the handler; a non-success status or 20
     * s without a response fails the run.
     */
    void requestReadCwfsDstWatchState() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestReadCwfsDstWatchState()");
        
        RemoteCasioWatchFeaturesService service = mGattClientService.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_DWS);
            
        } else {
        
            service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
                @Override
                public void onReadDstWatchState(int aStatus, byte[] aValue) {
                    Log.d(Log.Tag.BLUETOOTH, "onReadDstWatchState value=" + Arrays.toString(aValue));
                    service.removeListener(this);
                    
                    mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
                    if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                        Message message = mHandler.obtainMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_DWS,
                                Arrays.copyOf(aValue, aValue.length));
                        mHandler.sendMessage(message);
                    } else {
                        // config is failed.
                        Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestReadCwfsDstWatchState()");
                        mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                    }
                }
            });
            
            service.readCasioDstWatchState();
            if (!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_DWS)) {
                // 無応答の時間を設定.
                mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
            }
        }
    }

    /**
     * A null values object fails the run at once. Unless the home-time DST state is automatic, the
     * configuration server is first told whether DST is on, before anything is written. The write
     * itself is delegated to aValues, whose callback clears the timeout and posts the result. The
     * 20 s timeout is armed only if the finish message has not already been queued.
     */
    void requestWriteCwfsDstWatchStateValues(DstWatchStateValuesCreator.DstWatchStateValues aValues) {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCwfsDstWatchStateValues()");
        
        if (aValues == null) {
            Log.w(Log.Tag.BLUETOOTH, "DstWatchStateValues is null.");
            mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
            return;
        }

        if (!aValues.isDstStateHTAuto()) {
            BleConfigurationServer bcServer = mGattClientService.getBleConfigurationServer();

            if (bcServer != null) {
                bcServer.setCurrentTimeDst(aValues.isDstStateHTDstOn());
            }
        }

        aValues.requestWriteWfs(mGattClientService, new DstWatchStateValuesCreator.IOnWriteDstWatchStateValuesListener() {
            @Override
            public void onWriteDstWatchStateValues(int aStatus) {

                mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
                if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_DWSV);
                } else {
                    // config is failed.
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsDstWatchStateValues()");
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                }
            }

        });

        if (!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_DWSV)) {
            // 無応答の時間を設定.
            mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
        }
    }

    /**
     * Reads the watch's DST rule version and passes it as a boxed Integer in the finish message.
     */
    void requestReadCwfsDstVersion() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestReadCwfsDstVersion()");
        
        RemoteCasioWatchFeaturesService service = mGattClientService.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_DV);
            
        } else {
        
            service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
                @Override
                public void onReadDstVersion(int aStatus, int aVersion) {
                    Log.d(Log.Tag.BLUETOOTH, "onReadDstVersion version=" + aVersion);
                    service.removeListener(this);
                    
                    mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
                    if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                        Message message = mHandler.obtainMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_DV, aVersion);
                        mHandler.sendMessage(message);
                    } else {
                        // config is failed.
                        Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestReadCwfsDstVersion()");
                        mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                    }
                }
            });
            
            service.readCasioDstVersion();
            if (!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_DV)) {
                // 無応答の時間を設定.
                mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
            }
        }
    }

    /**
     * Writes the DST version. On success, when aUpdated is true, a DST-updated notification is
     * shown before the step finishes; a failed write shows nothing and fails the run.
     */
    void requestWriteCwfsDstVersion(final int aVersion, final boolean aUpdated) {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCwfsDstVersion() version=" + aVersion);
        
        RemoteCasioWatchFeaturesService service = mGattClientService.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_DV);
            
        } else {
        
            service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
                @Override
                public void onWriteDstVersion(int aStatus) {
                    service.removeListener(this);
                    
                    mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
                    if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                        if (aUpdated) {
                            sendDstRuleUpdatedNotification();
                            Log.d(Log.Tag.OTHER, "[WDEF] new watch-ver=" + aVersion);
                        }
                        mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_DV);
                    } else {
                        // config is failed.
                        Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsDstVersion()");
                        mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                    }
                }
            });
            
            service.writeCasioDstVersion(aVersion);
            if (!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_DV)) {
                // 無応答の時間を設定.
                mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
            }
        }
    }
    
    /**
     * Writes the all-features notification descriptor. The callback reports only a status, so
     * unlike the other descriptor steps an absent descriptor cannot be excused, and any
     * non-success status fails the run.
     */
    void requestWriteCwfsAfCcc(final boolean aEnable) {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCwfsAfCcc() "
                + "enable=" + aEnable);

        RemoteCasioWatchFeaturesService service = mGattClientService.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_AF_CCC);
            
        } else {
        
            service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
                @Override
                public void onWriteAllFeaturesCcc(int aStatus) {
                    service.removeListener(this);
                    
                    mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
                    if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                        mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_AF_CCC);
                    } else {
                        // config is failed.
                        Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsAfCcc()");
                        mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                    }
                }
            });

            service.writeEnabledAllFeaturesNotification(aEnable);
            if (!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_AF_CCC)) {
                // 無応答の時間を設定.
                mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
            }
        }
    }

    /**
     * Posts a local user notification with the DST-updated text, using category value 3 as passed
     * to GshockplusUtil.notifyMessage.
     */
    private void sendDstRuleUpdatedNotification() {
        Log.d(Log.Tag.BLUETOOTH, "sendDstRuleUpdatedNotification()");

        String msg = mGattClientService.getString(R.string.lib_watch_dst_updated_message);
        GshockplusUtil.notifyMessage(mGattClientService, msg, 3);
    }


    /**
     * Shows the reconnect-to-update-DST text both as a notification and as a connect-pop
     * broadcast.
     */
    void sendReconnectToUpdateDstRuleNotification() {
        Log.d(Log.Tag.BLUETOOTH, "sendReconnectToUpdateDstRuleNotification()");

        String msg = mGattClientService.getString(R.string.lib_reconnect_update_dst_message);
        GshockplusUtil.notifyMessage(mGattClientService, msg, 3);
        GshockplusUtil.sendConnectPopMessageBroadcast(mGattClientService, msg);
    }

    // DSTルールと選択肢情報の送信データを作成する. 選択肢情報は20バイト以内にまとめる.
    private List<byte[]> getDstData(boolean aHasDstSelectionData) {

        // Rule entries are added one per list element, in index order. Selection rows are then
        // packed into chunks of at most 20 bytes. Example: three rows of 8 bytes give 8, then 16;
        // the third would make 24, so the 16-byte chunk is emitted and 8 starts a new chunk, which
        // is emitted after the last row. The list ends with the rule entries, then [16 bytes] and
        // [8 bytes].
        List<byte[]> ret = new ArrayList<byte[]>();
        final GshockplusApplicationBase app =
                (GshockplusApplicationBase)mGattClientService.getApplication();

        // ルール情報.
        DstRules dstRules = app.getDstRules();
        for (int i = 0, size = dstRules.getSize(); i < size; i++) {
            byte[] data = dstRules.getData(i);
            ret.add(data);
        }
        
        // 選択肢情報.
        if (aHasDstSelectionData) {
            final DstSelections dstSelections = app.getDstSelections();
            byte[] addData = new byte[] {};
            for (int i = 0, size = dstSelections.getSize(); i < size; i++) {
                byte[] rowSelectionData = dstSelections.getData(i);
                // Append or new.
                if (addData.length + rowSelectionData.length <= 20) {
                        // Growing by copyOf builds a new array, so the row arrays returned by
                        // DstSelections are not modified.
                        int addDataLength = addData.length;
                    addData = Arrays.copyOf(addData, addDataLength + rowSelectionData.length);
                    System.arraycopy(rowSelectionData, 0, addData, addDataLength, rowSelectionData.length);
                } else {
                    ret.add(addData);
                    addData = rowSelectionData; // new
                }
                // Add last data.
                if (i == size - 1) {
                    // The last chunk is emitted only while handling the final row, and only if it
                    // is non-empty. With zero selection rows, no chunk is added at all.
                    if (addData.length > 0) {
                        ret.add(addData);
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Sends the DST data from the local GATT server's watch features service as convoy data with
     * type byte 2. No timeout is armed here, so progress depends on the server's callback. If the
     * server or its service is absent, the step finishes.
     */
    void requestSendDstData(boolean aHasDstSelectionData) {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestSendDstData() "
                + "hasDstSelectionData=" + aHasDstSelectionData);
        
        final GattServerService gattServerService = mGattClientService.getGattServerService();
        if (gattServerService == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found GattServerService.");
            mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_SEND_DST_DATA);
            
        } else {
            final WatchFeaturesService service = 
                    gattServerService.getWatchFeaturesService();
            if (service == null) {
                Log.d(Log.Tag.BLUETOOTH, "not found Watch Features Service.");
                mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_SEND_DST_DATA);
                
            } else {
                final List<byte[]> dstData = getDstData(aHasDstSelectionData);

                // Convoy-DataのSend.
                service.sendConvoyData((byte) 2, dstData, new WatchFeaturesService.ISendConvoyDataListener() {
                    @Override
                    public void onSendConvoyData(boolean aSuccess) {
                        if (aSuccess) {
                            mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_SEND_DST_DATA);
                        } else {
                            // config is failed.
                            Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestSendDstData()");
                            mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                        }
                    }
                });
            }
        }
    }

    /**
     * Same DST payload as requestSendDstData, but written to the watch through the remote features
     * service. A missing service counts as finished, and a reported failure fails the run.
     */
    void requestWriteDstData(boolean aHasDstSelectionData) {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteDstData() "
                + "hasDstSelectionData=" + aHasDstSelectionData);

        
        final RemoteCasioWatchFeaturesService service = 
                mGattClientService.getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found Watch Features Service.");
            mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_DST_DATA);
        } else {
        
            final List<byte[]> dstData = getDstData(aHasDstSelectionData);
            
            service.writeConvoyData((byte) 2,
                    dstData, new RemoteCasioWatchFeaturesService.IWriteConvoyDataListener() {
                @Override
                public void onWriteConvoyData(boolean aSuccess) {
                    if (aSuccess) {
                        mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_DST_DATA);
                    } else {
                        // config is failed.
                        Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteDstData()");
                        mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                    }
                }
            });
        }
    }
    
    /**
     * Starts an analytics-data transfer from the watch through the convoy receive server, at most
     * once per UTC day unless aForce is set. On completion the listener removes itself and posts
     * the data, possibly null, as the finish message. It stamps and saves the transfer time only
     * when data arrived and the call was not forced. No MSG_FAILED timeout is armed; the time
     * limit is aTimeOutType, passed to the server.
     */
    void requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType aTimeOutType, final boolean aForce) {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestTransGoogleAnalyticsData() "
                + "timeout-time=" + aTimeOutType + ", force=" +  aForce);

        final ConvoyDataReceiveServer server = 
                mGattClientService.getConvoyDataReceiveServer();
        if (server == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found ConvoyDataReceiveServer.");
            mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_TRANS_GOOGLE_ANALYTICS_DATA);
            
        } else {

            // 転送する日を判定し、同じ日付であれば取得しない (FORCEが指定されているときを除く)
            if (!aForce && isToday(mWatchInfo.getTransGoogleAnalyticsTime())) {
                Log.d(Log.Tag.BLUETOOTH, "cancel requestTransGoogleAnalyticsData, requested on same day.");
                mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_TRANS_GOOGLE_ANALYTICS_DATA);
                return;
            }

            server.addListener(new ConvoyDataReceiveServer.OnStateChangedListener() {
                @Override
                public void onFinishGoogleAnalyticsDataTrans(WatchGoogleAnalyticsInfo aData) {
                    server.removeListener(this);
                    
                    // FORCE指定の時は転送済み日付を更新しない.
                    if (aData != null && !aForce) {
                        mWatchInfo.setTransGoogleAnalyticsTime(TimeCorrectInfo.getInstance().currentTimeMillis());
                        mGattClientService.saveWatchInfo(mWatchInfo);
                    }
                    Message message = mHandler.obtainMessage(ConfigurationHandlerBase.MSG_FINISH_TRANS_GOOGLE_ANALYTICS_DATA,
                            aData);
                    mHandler.sendMessage(message);
                }
            });
            
            server.startDataTransfer(ConvoyDataReceiveServer.DataType.GOOGLE_ANALYTICS, aTimeOutType);
        }
    }

    /**
     * ConfigParameterWriter reports success or failure, but the step finishes in both cases, so a
     * failed parameter sync never fails the configuration.
     */
    void requestWriteConfigParameter() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteConfigParameter()");

        ConfigParameterWriter.write(mGattClientService, new RemoteCasioWatchFeaturesService.IWriteConvoyDataListener() {
            @Override
            public void onWriteConvoyData(boolean aSuccess) {
                // 設定同期は失敗しても進める(常にSUCCESS)
                mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CONFIG_PARAMETER);
            }
        });
    }

    /**
     * Shows one of two charge reminders depending on the battery level. Each reminder has its own
     * timestamp in the WatchInfo and is shown at most once per UTC day. Other levels produce
     * nothing. Example: at LEVEL5_CHARGE_NOW with the last stamp yesterday, the stamp is set to
     * now and the charge-now text is posted with category value 4.
     */
    void sendBatteryChargeNotificationIfNeeded() {
        Log.d(Log.Tag.BLUETOOTH, "sendBatteryChargeNotificationIfNeeded()");

        String msg = null;
        WatchInfo.BatteryLevel level = mWatchInfo.getBatteryLevel();

        if (level == WatchInfo.BatteryLevel.LEVEL5_CHARGE_TRY) {
            if (isToday(mWatchInfo.getTime(WatchInfo.TimeDataType.NOTIFY_BATTERY_CHARGE_TRY))) {
                Log.d(Log.Tag.OTHER, "cancel battery charge try notify, requested on same day.");
            } else {
                mWatchInfo.setTime(WatchInfo.TimeDataType.NOTIFY_BATTERY_CHARGE_TRY, TimeCorrectInfo.getInstance().currentTimeMillis());
                msg = mGattClientService.getString(R.string.lib_please_try_to_charge);
            }

        } else if (level == WatchInfo.BatteryLevel.LEVEL5_CHARGE_NOW) {
            if (isToday(mWatchInfo.getTime(WatchInfo.TimeDataType.NOTIFY_BATTERY_CHARGE_NOW))) {
                Log.d(Log.Tag.OTHER, "cancel battery charge now notify, requested on same day.");
            } else {
                mWatchInfo.setTime(WatchInfo.TimeDataType.NOTIFY_BATTERY_CHARGE_NOW, TimeCorrectInfo.getInstance().currentTimeMillis());
                msg = mGattClientService.getString(R.string.lib_please_charge_now);
            }
        }
        
        if (msg != null) {
            GshockplusUtil.notifyMessage(mGattClientService, msg, 4);
        }
    }

    /**
     * Compares year and day-of-year of two UTC calendars built from the common time source, so the
     * day boundary is UTC midnight, not local midnight. Example: two times on 31 December and 1
     * January differ in both fields and give false.
     */
    private static boolean isToday(@UseCommonTime long aTime) {
        Calendar calBefore = TimeCorrectInfo.getCommonCalendarUTC(aTime);
        Calendar calCurrent = TimeCorrectInfo.getInstance().currentCalendarUTC();
        return calBefore.get(Calendar.DAY_OF_YEAR) == calCurrent.get(Calendar.DAY_OF_YEAR)
                && calBefore.get(Calendar.YEAR) == calCurrent.get(Calendar.YEAR);
    }

    /**
     * Requests connection priority value 2 from the GATT wrapper when a GATT is present; nothing
     * is sent to the handler, so the sequence does not wait on it.
     */
    void requestConnectionPriority() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestConnectionPriority()");
        BluetoothGattWrapper bluetoothGatt = mGattClientService.getBluetoothGatt();
        if (bluetoothGatt != null) {
            bluetoothGatt.requestConnectionPriority(2);
        }
    }

    /**
     * 設定シーケンスを処理するHandlerの基底クラス.
     */
    abstract static class ConfigurationHandlerBase extends Handler {
        /**
         * Message codes. The 1–2 codes start the run, the 3–52 codes mark a finished step, 53–55
         * report value changes pushed by the watch, and 99 fails the run. The numbers only need to
         * be distinct within this handler; the gaps carry no meaning in the shown code.
         */
        protected final static int MSG_START_CHECK_PRIMARY_SERVICES = 1;
        protected final static int MSG_START_CONFIGURATION = 2;
        
        protected final static int MSG_FINISH_WRITE_IAS_AL = 3;
        protected final static int MSG_FINISH_READ_CWFS_SBLE = 4;
        protected final static int MSG_FINISH_WRITE_CWFS_SBLE = 5;
        protected final static int MSG_FINISH_WRITE_LLS_AL = 6;
        protected final static int MSG_FINISH_WRITE_CIAS_AL_CCC = 7;
        protected final static int MSG_FINISH_WRITE_CANS_ANCP_CCC = 8;
        protected final static int MSG_FINISH_WRITE_CPASS_RCP_CCC = 9;
        protected final static int MSG_FINISH_WRITE_CWFS_SHS_CCC = 10;
        protected final static int MSG_FINISH_WRITE_CWFS_SBLE_CCC = 11;
        protected final static int MSG_FINISH_WRITE_CVSS_A_NOT_W_REQ_NOT_CCC = 12;
        protected final static int MSG_FINISH_WRITE_CVSS_A_NOT_COM_SET_NOT_CCC = 13;
        protected final static int MSG_FINISH_READ_CWFS_SALM = 14;
        protected final static int MSG_FINISH_WRITE_CVSS_CVSF = 15;
        protected final static int MSG_FINISH_WRITE_CCTS_LTI = 16;
        protected final static int MSG_FINISH_READ_CWFS_BLEF = 17;
        protected final static int MSG_FINISH_READ_CWFS_CDKC = 20;
        protected final static int MSG_FINISH_WRITE_CWFS_CDKC = 21;
        protected final static int MSG_FINISH_WRITE_CWFS_CDKC_CCC = 22;
        protected final static int MSG_FINISH_READ_CWFS_WN = 23;
        protected final static int MSG_FINISH_WRITE_CWFS_WN = 24;
        protected final static int MSG_FINISH_READ_CWFS_AI = 25;
        protected final static int MSG_FINISH_WRITE_CWFS_AI = 26;
        protected final static int MSG_FINISH_READ_CWFS_DF = 30;
        protected final static int MSG_FINISH_WRITE_CWFS_DF = 31;
        protected final static int MSG_FINISH_READ_CWFS_SBASIC = 32;
        protected final static int MSG_FINISH_WRITE_CWFS_SBASIC = 33;
        protected final static int MSG_FINISH_READ_CWFS_DWS = 34;
        protected final static int MSG_FINISH_WRITE_CWFS_DWSV = 35;
        protected final static int MSG_FINISH_READ_CWFS_DV = 36;
        protected final static int MSG_FINISH_WRITE_CWFS_DV = 37;
        protected final static int MSG_FINISH_WRITE_CWFS_AF_CCC = 38; 
        protected final static int MSG_FINISH_SEND_DST_DATA = 40;
        protected final static int MSG_FINISH_WRITE_DST_DATA = 41;
        protected final static int MSG_FINISH_TRANS_GOOGLE_ANALYTICS_DATA = 42;
        protected final static int MSG_FINISH_WRITE_CONFIG_PARAMETER = 43;
        /** 通知まで終了.  */
        protected final static int MSG_FINISH_NOTIFIED_SETTING = 50;
        /** 時刻合わせを行わずに通知まで終了.  */
        protected final static int MSG_FINISH_NOTIFIED_SETTING_UN_CCTS_CT = 51;
        /** VSFの書き込み完了.  */
        protected final static int MSG_FINISH_WRITE_CWFS_VSF = 52;
        
        
        
        /**
         * These three are posted by the long-lived listeners registered in init, not by a request
         * method, so they can arrive between steps; the subclass decides what they mean.
         */
        protected final static int MSG_CHANGED_CWFS_CDKC = 53; // CDKCのNotify
        protected final static int MSG_CHANGED_CWFS_SBLE = 54; // CWFS_SBLEのNotify
        protected final static int MSG_CHANGED_IAS_AL = 55; // IAS_ALのNotify

        protected final static int MSG_FAILED = 99;

        /**
         * Back-reference through which the handler reads and writes the configuration's private
         * fields, such as mIsClosed and the setting flags.
         */
        private final BleConfiguration mConfiguration;
        
        /**
         * Bound to the configuration HandlerThread's looper passed in by runAsync, so every
         * message, poll and timeout for the run executes on that single thread.
         */
        public ConfigurationHandlerBase(Looper aLooper, BleConfiguration aConfiguration) {
            super(aLooper);
            mConfiguration = aConfiguration;
        }
        
        protected BleConfiguration getConfiguration() {
            return mConfiguration;
        }
        
        @SuppressWarnings("unused")
        protected GattClientService getGattClientService() {
            return mConfiguration.mGattClientService;
        }
        
        /**
         * Declared final so subclasses cannot bypass the closed check: they see only the messages
         * routed to onHandleMessage. MSG_FAILED is handled here for every device type. It marks
         * the run closed before calling notifyOnFinishIfNeeded, which therefore takes the failure
         * branch. A second MSG_FAILED is then dropped by the check at the top.
         */
        @Override
        public final void handleMessage(Message aMsg) {
        	if (mConfiguration.mIsClosed) {
        		return;
        	}
          
        	switch (aMsg.what) {
            case MSG_START_CHECK_PRIMARY_SERVICES:
                mConfiguration.checkPrimaryServices();
                break;
                
            case MSG_FAILED:
                Log.w(Log.Tag.BLUETOOTH,  "config is failed.");
                // 失敗時には終了通知を行う.
                mConfiguration.mIsClosed = true;
                mConfiguration.notifyOnFinishIfNeeded();
                break;

            default:
            	onHandleMessage(aMsg.what, aMsg.obj);
                break;
            }
        }
        
        /**
         * Supplies the service UUIDs checkPrimaryServices requires; each subclass lists what its
         * device type must offer.
         */
        protected abstract BleConstants.GattUuid[] getPrimaryServiceUuids();
        /**
         * Receives every message except the start check and MSG_FAILED, with the payload set by
         * the request methods: a byte array, String, Boolean, Integer, the analytics data, or
         * null.
         */
        protected abstract void onHandleMessage(int what, Object obj);

        /**
         * Arms a no-response failure and records NO_RESPONSE as the cause. Any step callback that
         * calls removeMessages(MSG_FAILED) also cancels this deadline, but the recorded cause
         * stays NO_RESPONSE until something overwrites it.
         */
        protected void setNoResponseFailedMessage(long aDelayed) {
            sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, aDelayed);
            setFailureCause(FailureCause.NO_RESPONSE);
        }
        
        /**
         * Exposes the constructor's pairing flag, logging the value each time it is read.
         */
        protected boolean isPairingConnect() {
            Log.d(Log.Tag.BLUETOOTH, "isPairingConnect() ret=" + mConfiguration.mIsPairingConnect);
            return mConfiguration.mIsPairingConnect;
        }

        /**
         * Exposes the constructor's wait-on-first-write flag, logging the value each time it is
         * read.
         */
        protected boolean isWaitOnFirstWrite() {
            Log.d(Log.Tag.BLUETOOTH, "isWaitOnFirstWrite() ret=" + mConfiguration.mIsWaitOnFirstWrite);
            return mConfiguration.mIsWaitOnFirstWrite;
        }
        
        /**
         * Reports whether the cached WatchInfo is marked as paired, which lets a subclass branch
         * between first-time and repeat connections.
         */
        protected boolean isRegisteredWatchInfo() {
        	boolean ret = mConfiguration.mWatchInfo.isPaired();
            Log.d(Log.Tag.BLUETOOTH, "isRegisteredWatchInfo() ret=" + ret);
            return ret;
        }
        
        /**
         * Sets only the write half of the success condition; notifyOnFinishIfNeeded still reports
         * nothing until the notified half is also set.
         */
        protected void finishWriteSetting() {
            mConfiguration.mIsFinishedWriteSetting = true;
        }

        /**
         * Sets only the notified half; success also needs finishWriteSetting or finishAllSettings.
         */
        protected void finishWriteNotifiedSetting() {
            mConfiguration.mIsFinishedNotifiedSetting = true;
        }
        
        /**
         * Sets both halves, so the next notifyOnFinishIfNeeded call reports success unless the run
         * was closed.
         */
        protected void finishAllSettings() {
            mConfiguration.mIsFinishedWriteSetting = true;
            mConfiguration.mIsFinishedNotifiedSetting = true;
        }
        
        /**
         * Lets a subclass check whether the notified half is already done, for example before
         * acting on a late notify message.
         */
        protected boolean isFinishedNotifiedSetting() {
            return mConfiguration.mIsFinishedNotifiedSetting;
        }
        
        /**
         * 失敗要因を記録.
         */
        protected void setFailureCause(FailureCause aCause) {
            // Writes the volatile cause field, which may also be written from GATT callback
            // threads through checkPrimaryServices and the virtual-server listener.
            mConfiguration.mFailureCause = aCause;
        }
    }
    
    /**
     * 項目完了のNotify時.
     */
    private final RemoteCasioVirtualServerService.IRemoteCasioVirtualServerServiceListener mCasioVirtualServerServiceListener =
            new RemoteCasioVirtualServerService.IRemoteCasioVirtualServerServiceListener() {
                
        // Long-lived listener registered in init and removed in notifyOnFinishIfNeeded; this
        // descriptor-write callback is handled by the step-specific listeners instead.
        public void onWriteCasioANotWReqNotCcc(int aStatus, boolean aFindDescriptor) {
            // ここでは未使用.
        }

        @Override
        public void onWriteCasioANotComSetNotCcc(int aStatus, boolean aFindDescriptor) {
            // ここでは未使用.
        }

        // Translates any virtual-server feature write result into MSG_FINISH_WRITE_CWFS_VSF or
        // MSG_FAILED. It is registered for the whole run, so it responds to writes made outside
        // requestWriteCvssCvsf too.
        @Override
        public void onWriteCasioVirtualServerFeature(int aStatus) {
            if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_VSF);
                
            } else {
                // config is failed.
                mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
            }
        }

        // A notification from the watch counts as a sign of life. It cancels every pending
        // MSG_FAILED timeout and resets the cause to UNKNWON, clearing a NO_RESPONSE set earlier.
        // Only the service 2, request type 1 combination posts a message; other combinations just
        // clear the timeout.
        @Override
        public void onChangedCasioANotWReqNot(int aServiceId, byte aRequestType) {
            mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
            mFailureCause = FailureCause.UNKNWON;
            
            // サービスID 2、リクエストタイプ 1 の場合は時刻合わせを行わずに通知まで終了.
            if (aServiceId == 2 && aRequestType == 1) {
                mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_NOTIFIED_SETTING_UN_CCTS_CT);
            }
        }
    };
    
    /**
     * 項目完了のNotify時.
     */
    private final RemoteCasioCurrentTimeService.IRemoteCasioCurrentTimeServiceListener mCasioCurrentTimeServiceListener =
            new RemoteCasioCurrentTimeService.IRemoteCasioCurrentTimeServiceListener() {
                // Source of MSG_FINISH_NOTIFIED_SETTING for both current-time steps. A real
                // callback reports the actual status, and the no-wait task calls it directly with
                // GATT_SUCCESS.
                @Override
                public void onWriteCurrentTime(int aStatus, boolean aFindCharacteristic) {
                    if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                        mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_NOTIFIED_SETTING);
                        
                    } else {
                        mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                    }
                }

                // Local time information results are handled by the listener inside
                // requestWriteCctsLti, so this long-lived one ignores them.
                @Override
                public void onWriteLocalTimeInformation(int aStatus) {
                    // ここでは未使用.
                }
    };
    

    /**
     * 項目変更のNotify時.
     */
    private final RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase mWatchFeatureServiceListener =
            new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
                // Forwards a changed key-commander destination to the handler with the new String
                // as the message object.
                @Override
                public void onChangedDestinationOfKeyCommander(String aValue) {
                    Message message = mHandler.obtainMessage(ConfigurationHandlerBase.MSG_CHANGED_CWFS_CDKC, aValue);
                    mHandler.sendMessage(message);
                }

                // Only signals that the BLE setting changed; the pushed bytes are not forwarded,
                // so a handler that needs them has to read the characteristic again.
                @Override
                public void onChangedSettingForBLE(byte[] aValue) {
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_CHANGED_CWFS_SBLE);
                }
            };

    /**
     * 項目変更のNotify時.
     */
    private final RemoteCasioImmediateAlertService.IRemoteCasioImmediateAlertServiceListener mCasioImmediateAlertServiceListener =
            new RemoteCasioImmediateAlertService.IRemoteCasioImmediateAlertServiceListener() {
                // Turns an alert-level change pushed by the watch into MSG_CHANGED_IAS_AL,
                // dropping the level itself; the subclass acts on the event alone.
                public void onChangedAlertLevel(BleConstants.AlertLevel aLevel) {
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_CHANGED_IAS_AL);
                }
                
                @Override
                public void onWriteAlertLevelCcc(int aStatus, boolean aFindDescriptor) {
                    // ここでは未使用.
                }
    };
    

}
