/*
 * Runs the app's Android GATT server and routes remote read and write requests to the GATT
 * services chosen in the app config. onCreate opens the server at once if Bluetooth is on, and
 * later STATE_ON events reopen it after a configured delay; each open first closes the old server
 * and services, then registers a fresh set. Each incoming characteristic or descriptor request
 * goes to the services one at a time until one returns true, and a request nobody takes gets a
 * GATT_REQUEST_NOT_SUPPORTED reply. The server reference and the service map are shared with the
 * Bluetooth callback threads and guarded by mGattServerServiceLock. onCreate must run before any
 * other call, and onDestroy undoes it.
 */
package com.dradania.gshockplus.ble.server;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;

import com.dradania.gshockplus.application.GshockplusApplicationBase;
import com.dradania.gshockplus.application.WatchInfo;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.ble.common.BleConstants.GattUuid;
import com.dradania.gshockplus.ble.common.IOnConnectionStateChangeListener;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * GATT Serviceの実装をまとめたクラス
 */
public class GattServerService {

    /** Gatt Serviceの種類別名 */
    public enum GattService {
        // キーコマンダーサービス
        KEY_COMMANDER_SERVICE,
        // ウォッチフィーチャーサービス
        WATCH_FEATURES_SERVICE,
    }

    // GATTサーバーを開く処理のスケジュール名
    private static final String EXECUTOR_OPEN_GATT_SERVER = "private/open_gatt_server";

    // GattClientService
    private final GattClientService mGattClientService;

    // BluetoothAdapterインスタンス
    private BluetoothAdapter mBluetoothAdapter = null;

    // BluetoothGattServerインスタンス
    private BluetoothGattServer mBluetoothGattServer = null;

    // BluetoothGattServiceのHandler
    private Handler mServiceHandler;

    // 接続または切断応答用リスナー
    private final IOnConnectionStateChangeListener mOnConnectionStateChangeListener = new IOnConnectionStateChangeListener() {

        // Advertise state changes are ignored; only connection and adapter state changes affect
        // the server.
        @Override
        public void onChangedAdvertiseState(WatchInfo aWatchInfo) {
        }


        // Only DISCONNECTED reported by the client side matters: the server-side link to the same
        // device is then cancelled too. Other states, or a server that is not open, do nothing.
        @Override
        public void onConnectionStateChange(BluetoothDevice aDevice, int aStatus, GattClientService.ConnectionState aConnectState, int aWfsBlefKindsOfConnection) {
            // デバイスが切断された場合にはサーバーから接続を切断
            if (mBluetoothGattServer != null && aConnectState == GattClientService.ConnectionState.DISCONNECTED) {
                Log.d(Log.Tag.BLUETOOTH, "disconnect from server.");
                mBluetoothGattServer.cancelConnection(aDevice);
            }
        }

        @Override
        public void onBluetoothStateChange(int aState) {
            // STATE_ON schedules the open instead of running it at once; the delay comes from the
            // config field mOpenGattServerDelay.
            if (aState == BluetoothAdapter.STATE_ON) {
                final GshockplusApplicationBase app =
                    (GshockplusApplicationBase) mGattClientService.getApplication();

                // The task is scheduled under the EXECUTOR_OPEN_GATT_SERVER name so that a later
                // STATE_OFF can cancel it by the same name.
                mGattClientService.schedule(EXECUTOR_OPEN_GATT_SERVER, new Runnable() {

                    @Override
                    public void run() {
                        // ブルートゥースが有効な場合にはサーバーを開く(BluetoothAdapterの状態を再度チェックする)
                        if (mBluetoothAdapter.isEnabled()) {
                            // The adapter may have been turned off during the delay, hence the
                            // isEnabled check right before opening.
                            readyGattServer();
                        }
                    }
                }, app.getConfig().mOpenGattServerDelay);
            }
            else if (aState == BluetoothAdapter.STATE_OFF) {
                // Drops a pending open that has not run yet, so a quick ON then OFF never opens a
                // server. A server that is already open is not closed here.
                mGattClientService.cancel(EXECUTOR_OPEN_GATT_SERVER);
            }
        }
    };

    /** GATT Serviceのオブジェクトのコンテナ */
    private final Map<GattService, GattServiceBase> mGattServicesMap;

    /** GATT Service格納用オブジェクトのロックオブジェクト */
    private final Object mGattServerServiceLock = new Object();

    /**
     * コンストラクター
     * @param aGattClientService GattClientService
     */
	public GattServerService(final GattClientService aGattClientService) {
		mGattClientService = aGattClientService;
		// Stays empty until readyGattServer fills it; it is cleared again on every close.
		mGattServicesMap = new HashMap<GattService, GattServiceBase>();
    }

	/**
	 * 開始処理
	 */
	public void onCreate() {
		Log.d(Log.Tag.BLUETOOTH, "onCreate() GattServerService");

		// If no adapter is available, the rest is skipped: no handler, no listener and no server,
		// so both service getters return null.
		mBluetoothAdapter = GshockplusUtil.getBluetoothAdapter(mGattClientService);

		if (mBluetoothAdapter != null) {
			// A Handler built with no Looper argument binds to the calling thread's Looper, so
			// onCreate must run on a thread that has one. The services created later all share
			// this handler.
			mServiceHandler = new Handler();
			mGattClientService.addOnConnectionStateChangeListener(mOnConnectionStateChangeListener);

			// ブルートゥースが有効な場合
			if (mBluetoothAdapter.isEnabled()) {
			    // BluetoothGattServerを取得する
			    readyGattServer();
			}
	    }
	}

	/**
	 * 終了処理
	 */
	public void onDestroy() {
		Log.d(Log.Tag.BLUETOOTH, "onDestroy() GattServerService");

		// Removing the listener first stops further adapter and connection events from reopening
		// or cancelling anything while the server is torn down.
		mGattClientService.removeOnConnectionStateChangeListener(mOnConnectionStateChangeListener);
		closeServices();
	}

	/**
	 * 保持しているService/ServerAPIのObjectを解放します。
	 */
	private void closeServices() {
	    // Java monitors are reentrant, so readyGattServer can call this while it already holds the
	    // same lock.
	    synchronized (mGattServerServiceLock) {
    	    Log.d(Log.Tag.BLUETOOTH, "closeServices()");

            // GATT Serviceを閉じる
            for (Entry<GattService, GattServiceBase> entry : mGattServicesMap.entrySet()) {
                // Services are closed before the server is closed, while the server they were
                // built with is still open.
                entry.getValue().close();
            }
            mGattServicesMap.clear();

            // サーバーが存在すれば実行する
            if (mBluetoothGattServer != null) {
                // GATTサービスを全て削除する
                mBluetoothGattServer.clearServices();

                // サーバーを閉じる
                mBluetoothGattServer.close();
                // Nulling the field tells the fallback replies in the callbacks and the disconnect
                // listener that no server exists.
                mBluetoothGattServer = null;
            }
	    }
	}

    /**
     * GATTサーバーの準備処理を実行する。<br>
     * 既存のサービスとサーバーは閉じてから開き直す。
     */
    private void readyGattServer() {
        synchronized (mGattServerServiceLock) {
            // Closing first means repeated STATE_ON events replace the server and its services
            // instead of stacking a second server.
            closeServices();

            Log.d(Log.Tag.BLUETOOTH, "readyGattServer()");

            // BluetoothGattServerを取得する
            final BluetoothManager bluetoothManager = (BluetoothManager) mGattClientService.getSystemService(Context.BLUETOOTH_SERVICE);
            // openGattServer can return null. The map was just cleared, so in that case no
            // services exist and the getters return null.
            mBluetoothGattServer = bluetoothManager.openGattServer(mGattClientService, mGattServerCallbacks);

            if (mBluetoothGattServer == null) {
                Log.w(Log.Tag.BLUETOOTH, "BluetoothGattServer is null.");
            }
            else {
                Log.d(Log.Tag.BLUETOOTH, "open Gatt Server.");

                final GshockplusApplicationBase app =
                        (GshockplusApplicationBase) mGattClientService.getApplication();

                // 使用するGATT Serviceのインスタンスを生成する
                if (app.getConfig().mUseGattService != null) {
                    // mUseGattService is an array of GattService values. If it is null, the server
                    // stays open with no services, and every request gets the not-supported reply.
                    final List<GattService> useServices = Arrays.asList(app.getConfig().mUseGattService);

                    // キーコマンダーサービス
                    if (useServices.contains(GattService.KEY_COMMANDER_SERVICE)) {
                        // Each service gets the new server, this instance and the shared handler;
                        // requests for it are routed through the map entry.
                        mGattServicesMap.put(GattService.KEY_COMMANDER_SERVICE,
                                new KeyCommanderService(mBluetoothGattServer, this, mServiceHandler));
                    }
                    // ウォッチフィーチャーサービス
                    if (useServices.contains(GattService.WATCH_FEATURES_SERVICE)) {
                        mGattServicesMap.put(GattService.WATCH_FEATURES_SERVICE,
                                new WatchFeaturesService(mBluetoothGattServer, this, mServiceHandler));
                    }
                }

                // GATT Serviceの登録をリクエストする
                for (Entry<GattService, GattServiceBase> entry : mGattServicesMap.entrySet()) {
                    // Registration is requested only after every configured service exists. The
                    // map is a HashMap, so the order in which services register is not fixed.
                    entry.getValue().requestRegisterService();
                }
            }
        }
    }

    // GATTサーバーからのコールバック
    private final BluetoothGattServerCallback mGattServerCallbacks = new BluetoothGattServerCallback() {

        // Server-side connection changes are only logged; disconnects are handled through the
        // client-side listener above.
        @Override
        public void onConnectionStateChange(BluetoothDevice aDevice, int aStatus, int aNewState) {
            Log.d(Log.Tag.BLUETOOTH,"onConnectionStateChange - server device=" + aDevice + ", status=" + aStatus + ", newState=" + aNewState);
        }

        @SuppressWarnings("null")
        @Override
        public void onCharacteristicReadRequest(BluetoothDevice aDevice, int aRequestId, int aOffset, BluetoothGattCharacteristic aCharacteristic) {
            // Builds the lookup key from the owning service UUID plus the characteristic UUID,
            // both mapped to GattUuid values.
            Log.d(Log.Tag.BLUETOOTH, "onCharacteristicReadRequest UUID=" + aCharacteristic.getUuid());

            boolean handled = false;

            final BluetoothGattService service = aCharacteristic.getService();
            final GattUuid serviceUuid = GattUuid.getGattUuidFromUuid(service.getUuid());
            final GattUuid characteristicUuid = GattUuid.getGattUuidFromUuid(aCharacteristic.getUuid());

            Map<GattService, GattServiceBase> servicesMap;
            synchronized (mGattServerServiceLock) {
                // A copy is taken under the lock so the handlers run without holding it, and a
                // reopen on another thread cannot change the map during the loop.
                servicesMap = new HashMap<GattService, GattServiceBase>(mGattServicesMap);
            }

            // Characteristics毎の処理に振り分け
            for (Entry<GattService, GattServiceBase> entry : servicesMap.entrySet()) {
                // The first service that returns true owns the request and has sent its own reply;
                // the rest are skipped. If two services both claimed the same UUIDs, the winner
                // would depend on HashMap order.
                if (entry.getValue().onCharacteristicReadRequest(
                        serviceUuid, characteristicUuid, aDevice, aRequestId)) {
                    handled = true;
                    break;
                }
            }

            if (!handled) {
                // ここまでに処理が可能なものがなければ未知のReadリクエストだった場合の処理
                Log.w(Log.Tag.BLUETOOTH, "unknown characteristic read request. UUID=" + aCharacteristic.getUuid());

                BluetoothGattServer gattServer;
                synchronized (mGattServerServiceLock) {
                    // The server is read under the lock because closeServices may set it to null
                    // at the same time.
                    gattServer = mBluetoothGattServer;
                }

                if (gattServer != null) {
                    // A read must always get a reply, so an unknown read is answered with offset 0
                    // and an empty payload.
                    gattServer.sendResponse(aDevice, aRequestId,
                            BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED, 0, new byte[0]);
                }
            }
        }


        @SuppressWarnings("null")
        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice aDevice, int aRequestId, BluetoothGattCharacteristic aCharacteristic, boolean aPreparedWrite, boolean aResponseNeeded, int aOffset, byte[] aValue) {
            Log.d(Log.Tag.BLUETOOTH, "onCharacteristicWriteRequest UUID=" + aCharacteristic.getUuid() + ", responseNeeded=" + aResponseNeeded + ", value=" + Arrays.toString(aValue));

            boolean handled = false;

            final BluetoothGattService service = aCharacteristic.getService();
            final GattUuid serviceUuid = GattUuid.getGattUuidFromUuid(service.getUuid());
            final GattUuid characteristicUuid = GattUuid.getGattUuidFromUuid(aCharacteristic.getUuid());

            Map<GattService, GattServiceBase> servicesMap;
            synchronized (mGattServerServiceLock) {
                servicesMap = new HashMap<GattService, GattServiceBase>(mGattServicesMap);
            }

            // Characteristics毎の処理に振り分け
            for (Entry<GattService, GattServiceBase> entry : servicesMap.entrySet()) {
                if (entry.getValue().onCharacteristicWriteRequest(serviceUuid, characteristicUuid,
                        aDevice, aRequestId, aResponseNeeded, aOffset, aValue)) {
                    handled = true;
                    break;
                }
            }

            if (!handled) {
                // ここまでに処理が可能なものがなければ未知のWriteリクエストだった場合の処理
                Log.w(Log.Tag.BLUETOOTH, "unknown characteristic write request. UUID=" + aCharacteristic.getUuid());

                // Writes without response, such as write commands, expect no reply, so none is
                // sent for them.
                if (aResponseNeeded) {

                    BluetoothGattServer gattServer;
                    synchronized (mGattServerServiceLock) {
                        gattServer = mBluetoothGattServer;
                    }

                    if (gattServer != null) {
                        // The reply echoes the request's offset and value back with the
                        // not-supported status.
                        gattServer.sendResponse(aDevice, aRequestId,
                                BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED, aOffset, aValue);
                    }
                }
            }
        }

        @SuppressWarnings("null")
        @Override
        public void onDescriptorReadRequest(BluetoothDevice aDevice, int aRequestId, int aOffset, BluetoothGattDescriptor aDescriptor) {
            Log.d(Log.Tag.BLUETOOTH, "onDescriptorReadRequest UUID=" + aDescriptor.getUuid());
            boolean handled = false;

            // A descriptor is keyed by three levels: its characteristic and that characteristic's
            // service are walked up from the descriptor.
            final BluetoothGattCharacteristic characteristic = aDescriptor.getCharacteristic();
            final BluetoothGattService service = characteristic.getService();
            final GattUuid serviceUuid = GattUuid.getGattUuidFromUuid(service.getUuid());
            final GattUuid characteristicUuid = GattUuid.getGattUuidFromUuid(characteristic.getUuid());
            final GattUuid descriptorUuid = GattUuid.getGattUuidFromUuid(aDescriptor.getUuid());

            Map<GattService, GattServiceBase> servicesMap;
            synchronized (mGattServerServiceLock) {
                servicesMap = new HashMap<GattService, GattServiceBase>(mGattServicesMap);
            }

            // Characteristics毎の処理に振り分け
            for (Entry<GattService, GattServiceBase> entry : servicesMap.entrySet()) {
                if (entry.getValue().onDescriptorReadRequest(serviceUuid, characteristicUuid,
                        descriptorUuid, aDevice, aRequestId)) {

                    handled = true;
                    break;
                }
            }

            // Same fallback as for characteristic reads: offset 0 and an empty payload with the
            // not-supported status.
            if (!handled) {
                // ここまでに処理が可能なものがなければ未知のReadリクエストだった場合の処理
                Log.w(Log.Tag.BLUETOOTH, "unknown descriptor read request. UUID=" + aDescriptor.getUuid());

                BluetoothGattServer gattServer;
                synchronized (mGattServerServiceLock) {
                    gattServer = mBluetoothGattServer;
                }

                if (gattServer != null) {
                    gattServer.sendResponse(aDevice, aRequestId,
                            BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED, 0, new byte[0]);
                }
            }
        }

        @SuppressWarnings("null")
        @Override
        public void onDescriptorWriteRequest(BluetoothDevice aDevice, int aRequestId, BluetoothGattDescriptor aDescriptor, boolean aPreparedWrite, boolean aResponseNeeded, int aOffset, byte[] aValue) {
            Log.d(Log.Tag.BLUETOOTH, "onDescriptorWriteRequest UUID=" + aDescriptor.getUuid() + ", responseNeeded=" + aResponseNeeded + ", value=" + Arrays.toString(aValue));
            boolean handled = false;

            final BluetoothGattCharacteristic characteristic = aDescriptor.getCharacteristic();
            final BluetoothGattService service = characteristic.getService();
            final GattUuid serviceUuid = GattUuid.getGattUuidFromUuid(service.getUuid());
            final GattUuid characteristicUuid = GattUuid.getGattUuidFromUuid(characteristic.getUuid());
            final GattUuid descriptorUuid = GattUuid.getGattUuidFromUuid(aDescriptor.getUuid());

            Map<GattService, GattServiceBase> servicesMap;
            synchronized (mGattServerServiceLock) {
                servicesMap = new HashMap<GattService, GattServiceBase>(mGattServicesMap);
            }

            // Characteristics毎の処理に振り分け
            for (Entry<GattService, GattServiceBase> entry : servicesMap.entrySet()) {

                if (entry.getValue().onDescriptorWriteRequest(serviceUuid, characteristicUuid,
                        descriptorUuid, aDevice, aRequestId, aResponseNeeded, aOffset, aValue)) {

                    handled = true;
                    break;
                }
            }

            if (!handled) {
                // ここまでに処理が可能なものがなければ未知のWriteリクエストだった場合の処理
                Log.w(Log.Tag.BLUETOOTH, "unknown descriptor write request. UUID=" + aDescriptor.getUuid());

                // As with characteristic writes, a reply is sent only when the remote side asked
                // for one.
                if (aResponseNeeded) {
                    BluetoothGattServer gattServer;
                    synchronized (mGattServerServiceLock) {
                        gattServer = mBluetoothGattServer;
                    }

                    if (gattServer != null) {
                        gattServer.sendResponse(aDevice, aRequestId, BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED, aOffset, aValue);
                    }
                }
            }
        }
    };

	/**
	 * The service objects receive this instance at construction and can reach the client service
	 * through it.
	 */
	public GattClientService getGattClientService() {
	    return mGattClientService;
	}

    /**
     * KeyCommanderServiceのオブジェクトを返却する。
     * @return KeyCommanderServiceのオブジェクト
     */
    public KeyCommanderService getKeyCommanderService() {

        // Returns null when the service is not listed in the config, when the server failed to
        // open, or after close. The cast holds because only a KeyCommanderService is ever stored
        // under this key.
        synchronized (mGattServerServiceLock) {
            final GattServiceBase service = mGattServicesMap.get(GattService.KEY_COMMANDER_SERVICE);
            return (KeyCommanderService) service;
        }
    }

    /**
     * WatchFeaturesServiceのオブジェクトを返却する。
     * @return WatchFeaturesServiceのオブジェクト
     */
    public WatchFeaturesService getWatchFeaturesService() {

        // Same null cases as getKeyCommanderService; only a WatchFeaturesService is ever stored
        // under this key.
        synchronized (mGattServerServiceLock) {
            final GattServiceBase service = mGattServicesMap.get(GattService.WATCH_FEATURES_SERVICE);
            return (WatchFeaturesService) service;
        }
    }
}
