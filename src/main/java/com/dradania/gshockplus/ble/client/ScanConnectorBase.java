/*
 * Drives Bluetooth LE scanning for a GattClientService through a repeating task named
 * "private/scan" on the service scheduler. Each run asks getScanState whether to restart the
 * platform scan (SCAN), leave scanning to other apps that were told by broadcast (BROADCAST), or
 * stop and cancel the task (STOP). Results from the API 21 scanner, the legacy callback and other
 * apps all go through onLeScanAndCallback. That method reports every device to the callback and
 * passes devices with enabled names to the subclass hook onLeScan. Every start and stop of the
 * platform scanner runs on the thread of mCallScanHandler. Subclasses provide the mode and may
 * override the connection hooks.
 */
package com.dradania.gshockplus.ble.client;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Handler;

import com.dradania.gshockplus.util.GshockplusPrefs;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;
import com.dradania.gshockplus.util.Log.Tag;

import java.util.ArrayList;
import java.util.List;

/**
 * A base common class of ScanConnector.
 *
 */
abstract class ScanConnectorBase {
    /**
     * The two timing values handed to schedule for the scan task: 5000 ms and 30000 ms.
     */
    private static final long RECONNECTION_SCAN_RESTART_INTERVAL = 30000L;
    private static final long RECONNECTION_SCAN_RESTART_TIME = 5000L;

    protected final GattClientService mGattClientService;
    private final IScanCallback mCallback;
    private final Handler mCallScanHandler;
    private final boolean mEnableOtherAppScan;
    private final BluetoothAdapter mBluetoothAdapter;
    private final IScanner mScanner;

    /**
     * When false, start and stop scan commands do nothing, but the scan task still runs and the
     * START/STOP intents are still sent.
     */
    private boolean mEnableScanCommand = true;

    protected ScanConnectorBase(GattClientService aService
                      , IScanCallback aCallback
                      , Handler aCallScanHandler
                      , boolean aEnableOtherAppScan) {
        mGattClientService = aService;
        mCallback = aCallback;
        mCallScanHandler = aCallScanHandler;
        mEnableOtherAppScan = aEnableOtherAppScan;
        mBluetoothAdapter = GshockplusUtil.getBluetoothAdapter(aService);

        // A stored mode of -2 selects the legacy callback scanner. Any other value is passed
        // unchanged to ScanSettings.setScanMode.
        final int scanMode = GshockplusPrefs.getScanMode(aService);
        if (scanMode == -2) {
            mScanner = new LegacyScanner();
        } else {
            mScanner = new Scanner(scanMode);
        }
    }

    protected void setEnableScanCommand(boolean aEnable) {
        mEnableScanCommand = aEnable;
    }

    /**
     * Schedules the periodic scan task, which restarts ScanCommand or stops it
     * depending on the scan state, and broadcasts the "START_SCAN" intent
     * when needed.
     */
    protected void startScan() {
        // Bluetooth の有効状態を保持しておく。
        final boolean isBluetoothAdapterEnabled = isBluetoothAdapterEnabled();

        // Stop periodic task if this had been already started.
        if (mGattClientService.hasTask("private/scan")) {
            // Cancels the old task so that only one task runs under this name, and stops the
            // platform scan so the new task starts from a stopped scanner.
            mGattClientService.cancel("private/scan");
            // Arranges Scan command as well.
            if (isBluetoothAdapterEnabled) {
                stopScanCommand();
            }
        }

        mGattClientService.schedule(
        "private/scan", new Runnable() {
            @Override
            public void run() {
                // Restart ScanCommand periodically, or stop it when scanning is no longer needed.
                final ScanState scanState = getScanState();
                // Stops and then starts the scan so that it restarts on each run of the task. Both
                // steps run in this order on the handler thread.
                if (scanState == ScanState.SCAN) {
                    stopScanCommand();
                    startScanCommand();
                } else if (scanState == ScanState.STOP) {
                    // STOP here means Bluetooth is off, because the task still exists; the task
                    // cancels itself. In BROADCAST nothing is done, since other apps do the
                    // scanning.
                    stopScanCommand();
                    mGattClientService.cancel("private/scan");
                }
                // Posted to the same handler as any scan start or stop queued above, so the wake
                // lock is released only after those commands have run.
                mCallScanHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mGattClientService.releaseWakeLock();
                    }
                });
            }
        }, RECONNECTION_SCAN_RESTART_TIME, RECONNECTION_SCAN_RESTART_INTERVAL);

        // When ScanCommand is issued, broadcast START_SCAN at the same time.
        if (isBluetoothAdapterEnabled() &&
                !GshockplusUtil.isNeedCallLeScan(mGattClientService)) {
            // Broadcast "START_SCAN" intent.
            final Intent intent = new Intent("com.dradania.gshockplus.intent.action.START_SCAN");
            // Sent with a receiver permission, so only receivers holding the WATCH permission get
            // START_SCAN. Adapter state is read again here instead of using the value saved above.
            mGattClientService.sendBroadcast(
                    intent, "com.dradania.gshockplus.permission.WATCH");
        }
    }

    /**
     * With Bluetooth off, neither the scanner stop nor STOP_SCAN happens, but the task below is
     * still cancelled.
     */
    protected void stopScan() {
        if (isBluetoothAdapterEnabled()) {
            // 定期実行中のタスクのキャンセルは下でまとめて行う。
            stopScanCommand();

            if (!GshockplusUtil.isNeedCallLeScan(mGattClientService)) {
                // Broadcast "STOP_SCAN" intent.
                final Intent intent = new Intent("com.dradania.gshockplus.intent.action.STOP_SCAN");
                mGattClientService.sendBroadcast(
                        intent, "com.dradania.gshockplus.permission.WATCH");
            }
        }
        // 定期実行中のタスクのキャンセルを行う。
        mGattClientService.cancel("private/scan");
    }

    /**
     * In SCAN the platform scan restarts, and in BROADCAST other apps are asked with RESTART_SCAN.
     * In STOP nothing happens, so this never starts a scan that was not running.
     */
    public void restartScanIfNeeded() {
        final ScanState scanState = getScanState();
        if (scanState == ScanState.SCAN) {
            stopScanCommand();
            startScanCommand();
        } else if (scanState == ScanState.BROADCAST) {
            final Intent intentToOtherClients =
                    new Intent("com.dradania.gshockplus.intent.action.RESTART_SCAN");
            mGattClientService.sendBroadcast(
                    intentToOtherClients, "com.dradania.gshockplus.permission.WATCH");
        }
    }

    /**
     * 現在のScanState(スキャンの状態)を問い合わせる。
     * @return スキャンの状態。
     */
    private ScanState getScanState() {
        // The order of checks matters: a missing task or a disabled adapter gives STOP before the
        // other-app setting is looked at. BROADCAST needs both the other-app option and
        // isNeedCallLeScan to be false.
        ScanState result;
        if (!mGattClientService.hasTask("private/scan")
            || !isBluetoothAdapterEnabled()) {
            result = ScanState.STOP;
        } else if (mEnableOtherAppScan
                    && !GshockplusUtil.isNeedCallLeScan(mGattClientService)) {
            // Enable BluetoothAdapter && Enable OtherApp scan
            result = ScanState.BROADCAST;
        } else {
            // Enable BluetoothAdapter && Disable OtherApp scan
            result = ScanState.SCAN;
        }
        return result;
    }

    /** ScanCommandを開始する。 */
    private void startScanCommand() {
        if (mEnableScanCommand) {
            final Runnable startRunnable = new Runnable() {
                @Override
                public void run() {
                    Log.d(Tag.BLUETOOTH, "start scan.");
                    // Confirm whether start scan task or not again at receiving on the handler.
                    if (mGattClientService.hasTask("private/scan")
                                && isBluetoothAdapterEnabled()) {
                        mScanner.startScan();
                    }
                }
            };
            // ハンドラのスレッド上であれば即時に実行する
            if (Thread.currentThread() == mCallScanHandler.getLooper().getThread()) {
                // On the handler thread the start runs at once; otherwise it is posted, so every
                // call to mScanner runs on that one thread in order.
                startRunnable.run();
            } else {
                Log.d(Tag.BLUETOOTH, "post start scan.");
                mCallScanHandler.post(startRunnable);
            }
        }
    }

    /** ScanCommandを停止する。 */
    private void stopScanCommand() {
        if (mEnableScanCommand) {
            final Runnable stopRunnable = new Runnable() {
                @Override
                public void run() {
                    Log.d(Tag.BLUETOOTH, "stop scan.");
                    // ScanTask の有無は確認せずに停止する。
                    if (isBluetoothAdapterEnabled()) {
                        mScanner.stopScan();
                    }
                }
            };
            // ハンドラのスレッド上であれば即時に実行する
            if (Thread.currentThread() == mCallScanHandler.getLooper().getThread()) {
                // Runs at once on the handler thread; otherwise it is posted behind earlier scan
                // commands, which keeps the stop-then-start order.
                stopRunnable.run();
            } else {
                Log.d(Tag.BLUETOOTH, "post stop scan.");
                mCallScanHandler.post(stopRunnable);
            }
        }
    }
    
    public void onLeScanFromOtherApp(BluetoothDevice aDevice, int aRssi, byte[] aScanRecord) {
        // Results with no device or no record are dropped, as the platform scanner callbacks do
        // too.
        if ((aDevice != null) && (aScanRecord != null)) {
            onLeScanAndCallback(aDevice, aRssi, aScanRecord);
        }
    }

    /**
     * Check whether Bluetooth is enabled or not.
     * @return Bluetooth turned on:true/off:false
     */
    protected boolean isBluetoothAdapterEnabled() {
        return mGattClientService.isBluetoothAdapterEnabled(mBluetoothAdapter);
    }
    
    /**
     * Subclass hook that is called only for devices whose name passes isEnabledDeviceName; empty
     * by default.
     */
    protected void onLeScan(BluetoothDevice aDevice, int aRssi, byte[] aScanRecord) {
    }

    /**
     * 新しい接続を取得する。このクラスでは常に null を返す。
     * @param aDevice リモートの Bluetooth デバイス
     * @return インスタンス、なければ null
     */
    public BluetoothGatt getNewConnection(final BluetoothDevice aDevice) {
        return null;
    }

    /**
     * 再接続の試行をキャンセルする。このクラスでは何もしない。
     * @param aDevice
     */
    public void cancelReconnect(BluetoothDevice aDevice) {
    }

    private void onLeScanAndCallback(BluetoothDevice aDevice,
            int aRssi, byte[] aScanRecord) {
        // The name can be null for a device with none; it goes unchanged into the enabled-name
        // check.
        final String deviceName = aDevice.getName();
        final boolean isEnableDevice = mGattClientService.isEnabledDeviceName(deviceName);
        
        // コールバックに通知する
        mCallback.onLeScan(aDevice, aRssi, aScanRecord, isEnableDevice);
        // The callback has already seen every device; only devices with enabled names go on to the
        // subclass hook.
        if (isEnableDevice == true) {
            // 有効なデバイスのみ onLeScan を呼び出す
            onLeScan(aDevice, aRssi, aScanRecord);
        }        
    }

    /**
     * Operating modes that subclasses store and act on through getMode and setMode.
     */
    public enum Mode {
        /** スキャンも接続もしない状態. */
        STOP,
        /** スキャンと再接続をする状態. */
        SCAN_AND_RECONNECT,
        /** 再接続をする状態. */
        RECONNECT
    }

    public abstract Mode getMode();

    /**
     * 動作モードを設定する。
     * @param aMode 動作モード
     */
    public abstract void setMode(Mode aMode);

    /**
     * Scanner implementation for API Level 21 or higher.
     */
    @SuppressLint("NewApi")
    private class Scanner implements IScanner {
        /**
         * The list stays empty, and an empty filter list in the platform scanner means every
         * advertisement is reported.
         */
        private List<ScanFilter> mScanFilters = new ArrayList<>();
        private final ScanSettings mScanSettings;
        /**
         * One callback instance is used for every start and stop, because the platform identifies
         * a scan by its callback when stopping it.
         */
        private final ScanCallback mScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int aCallbackType, ScanResult aResult) {
                Log.d(Tag.BLUETOOTH, "onScanResult() aCallbackType=" + aCallbackType);

                final BluetoothDevice device = aResult.getDevice();
                final int rssi = aResult.getRssi();
                final ScanRecord scanRecord = aResult.getScanRecord();
                final byte[] scanBytes = (scanRecord == null) ? null
                                            : scanRecord.getBytes();
                
                if ((device != null) && (scanBytes != null)) {
                    onLeScanAndCallback(device, rssi, scanBytes);
                }
            }

            @Override
            public void onBatchScanResults(List<ScanResult> aResults) {
                // Batch results are only logged and never passed on to the callback.
                Log.d(Tag.BLUETOOTH, "onBatchScanResults() result=" + aResults);
            }

            @Override
            public void onScanFailed(int aErrorCode) {
                // A failed scan is only logged. The next run of the scan task tries again in SCAN
                // state.
                Log.w(Tag.BLUETOOTH, "onScanFailed() error=" + aErrorCode);
            }
        };

        Scanner(int aScanMode) {
            final ScanSettings.Builder builder = new ScanSettings.Builder();
            builder.setScanMode(aScanMode);
            mScanSettings = builder.build();
        }

        @Override
        public void startScan() {
            // The platform returns no scanner while Bluetooth is off, and then the start is
            // skipped.
            final BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
            if (scanner != null) {
                scanner.startScan(mScanFilters, mScanSettings, mScanCallback);
            }
        }

        @Override
        public void stopScan() {
            final BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
            if (scanner != null) {
                // Stops the scan that was started with the same mScanCallback.
                scanner.stopScan(mScanCallback);
            }
        }
    };

    /**
     * Scanner implementation for Legacy OS API (below.API21)
     */
    private class LegacyScanner implements IScanner {
        /**
         * The same callback instance must be passed to startLeScan and stopLeScan, or the stop
         * does not match the running scan.
         */
        private final BluetoothAdapter.LeScanCallback mLeScanCallback
                = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice aDevice, int aRssi, byte[] aScanRecord) {
                if ((aDevice != null) && (aScanRecord != null)) {
                    onLeScanAndCallback(aDevice, aRssi, aScanRecord);
                }
            }
        };

        @Override
        public void startScan() {
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        }

        @Override
        public void stopScan() {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    private interface IScanner {
        void startScan();

        void stopScan();
    }

    /**
     * コールバック。
     */
    interface IScanCallback {
        /**
         * aEnableDevice is true when the device name passed isEnabledDeviceName; devices failing
         * that check are still reported.
         */
        void onLeScan(
                BluetoothDevice aDevice, int aRssi, byte[] aScanRecord, boolean aEnableDevice);
    }

    /**
     * スキャンの状態。
     */
    private enum ScanState {
        /** ScanCommand */
        SCAN,
        /** START_SCAN intent */
        BROADCAST,
        /** ScanCommandもSTART_SCAN を行わない状態. */
        STOP
    }
}
