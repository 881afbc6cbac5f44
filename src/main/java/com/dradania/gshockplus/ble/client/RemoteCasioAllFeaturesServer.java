/*
 * Carries reads and writes of many watch characteristics over one "all features" channel of the
 * watch features service, where a one-byte class code selects the target. readRequest and
 * writeRequest queue tasks on a single-thread executor. Each task closes a ConditionVariable,
 * records the waiting type and class, sends the request, and blocks for up to 10 seconds until a
 * listener callback opens the gate. The callbacks match replies against that waiting state and
 * route results through notifyReadResult, notifyWriteResult or notifyCharacteristicChanged. These
 * map the class to a service and characteristic UUID, update the remote value cache on success,
 * and call that service's callbacks. Alarm settings 1 and 2 are merged into one value, and close()
 * detaches the listener, stops the executor and releases any blocked task.
 */
package com.dradania.gshockplus.ble.client;

import android.bluetooth.BluetoothGatt;
import android.os.ConditionVariable;
import android.text.format.DateUtils;

import com.dradania.gshockplus.ble.client.GattClientService.ConnectType;
import com.dradania.gshockplus.ble.client.RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase;
import com.dradania.gshockplus.ble.common.BleConstants.GattUuid;
import com.dradania.gshockplus.ble.common.IGshockplusServer;
import com.dradania.gshockplus.util.Log;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * CASIO AllFeatures信派対応.<br>
 */
public class RemoteCasioAllFeaturesServer implements IGshockplusServer {

    /** CASIO IO AllFeature class 定義 */
    public static final byte CLASS_LINK_LOSS_SERVICE_ALERT_LEVEL = 0;
    public static final byte CLASS_IMMEDIATE_ALERT_SERVICE_ALERT_LEVEL = 1;
    public static final byte CLASS_C_PHONE_ALERT_STATUS_RINGER_CP = 3;
    public static final byte CLASS_C_ALERT_NOTIFICATION_NEW_ALERT = 7;
    public static final byte CLASS_C_TIME_CURRENT_TIME = 9;
    public static final byte CLASS_C_FIND_ME_ALERT_LEVEL = 10;
    public static final byte CLASS_C_VIRTUAL_SERVER_FEATURES_VIRTUAL_SERVER_FEATURES = 11;
    public static final byte CLASS_C_VIRTUAL_SERVER_FEATURES_C_A_NOT_W_REQ_NOT = 12;
    public static final byte CLASS_C_VIRTUAL_SERVER_FEATURES_C_A_NOT_W_COM_SET_NOT = 13;
    public static final byte CLASS_MORE_ALERT_NOTIFICATION_MORE_ALERT = 14;
    public static final byte CLASS_MORE_ALERT_NOTIFICATION_MORE_ALERT_FOR_LONG = 15;
    public static final byte CLASS_WATCH_FEATURE_SERVICE_BLE_FEATURE = 16;
    public static final byte CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_BLE = 17;
    public static final byte CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_BASIC = 19;
    /**
     * Classes 21 and 22 both map to the single alarm-setting characteristic in getClassTargetInfo,
     * so their results are combined before being forwarded.
     */
    public static final byte CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_ALM_1 = 21;
    public static final byte CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_ALM_2 = 22;
    public static final byte CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_TMR = 24;
    public static final byte CLASS_WATCH_FEATURE_SERVICE_DESTINATION_OF_KEY_COMMANDER = 25;
    public static final byte CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_HANDSET = 26;
    public static final byte CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_STW = 28;
    public static final byte CLASS_WATCH_FEATURE_SERVICE_DST_WATCH_STATE = 29;
    public static final byte CLASS_WATCH_FEATURE_SERVICE_DST_SETTING = 30;
    public static final byte CLASS_WATCH_FEATURE_SERVICE_CITY_NAME = 31;
    public static final byte CLASS_WATCH_FEATURE_SERVICE_DST_VERSION = 32;
    public static final byte CLASS_WATCH_FEATURE_SERVICE_DST_TRANSACTION = 33;
    public static final byte CLASS_WATCH_FEATURE_SERVICE_APP_INFORMATION = 34;
    public static final byte CLASS_WATCH_FEATURE_SERVICE_WATCH_NAME = 35;

    /**
     * Serves two roles: the "nothing waiting" value of mWaitingClass, and the class code of an
     * error notification whose first byte carries the status.
     */
    public static final byte CLASS_FAILED = (byte)-1;

    /** Condition Variableのタイムアウト時間(10秒) */
    private static final long WAITING_TIMEOUT = DateUtils.SECOND_IN_MILLIS * 10;

    /** AllFeatureServiceのリスナ */
    private RemoteWatchFeatureServiceListenerBase mWatchFeatureServiceListener = new RemoteWatchFeatureServiceListenerBase() {
        // A successful read request gets its value later through onChangedAllFeatures, so only
        // failures are handled here. The read gate is opened only if a READ for the current
        // waiting class is still pending.
        @Override
        public void onWriteReadRequestForAllFeatures(int status) {
            // 信派対応: 正常に処理された場合、key擬似通知を受けるため処理しない.
            // 異常の場合のみ処理.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                // Snapshot taken before opening the gate, because once the worker thread is
                // released it resets mWaitingClass to CLASS_FAILED.
                byte aClass = mWaitingClass;
                openWaitingOfType(WaitingType.READ, aClass);
                // With a non-success status, notifyReadResult skips the alarm merge and the cache
                // update and only forwards the failure.
                notifyReadResult(aClass, status, null);
            }
        }

        // Example while waiting on a READ for class 17: a notification for class 17 completes the
        // read with success, class 3 is forwarded as a change notification, and class -1 ends the
        // read as a failure whose status comes from value[0].
        @Override
        public void onChangedAllFeatures(byte aClass, byte[] aValue) {
            Log.d(Log.Tag.BLUETOOTH, "onChangedAllFeatures() class=" + aClass
                    + ", value=" + Arrays.toString(aValue));
            // Captured before openWaitingOfType for the same reason as in the read-request
            // callback: the worker resets the slot once released.
            byte waitingClass = mWaitingClass;
            // Opens the gate only when the incoming class equals the waiting class, so unrelated
            // notifications do not end a pending read.
            openWaitingOfType(WaitingType.READ, aClass);
            // An error notification only counts when a request is actually waiting. If nothing is
            // waiting, the else branch sees -1 == -1, and getClassTargetInfo(-1) returns null, so
            // the notification is dropped.
            if ((aClass == CLASS_FAILED) && (waitingClass != CLASS_FAILED)) {
                // Error通知はReadRequestのときだけとみなす.
                openWaitingOfType(WaitingType.READ, waitingClass);
                // Used when the error notification carries no payload.
                int status = BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED;
                if (aValue != null) {
                    if (aValue.length > 0) {
                        // Masking turns the signed byte into 0..255, so for example byte -128
                        // becomes status 128 rather than a negative int.
                        status = aValue[0] & 0xff; // [0]にnumber(IOステータス)が設定されている
                    }
                }
                notifyReadResult(waitingClass, status, null);
            } else {
                // When no request is waiting, waitingClass is CLASS_FAILED, so any real class
                // lands in notifyCharacteristicChanged.
                if (waitingClass == aClass) {
                    notifyReadResult(waitingClass, BluetoothGatt.GATT_SUCCESS, aValue);
                } else {
                    notifyCharacteristicChanged(aClass, aValue);
                }
            }
        }

        // Unlike the read path, this opens the gate for any pending WRITE regardless of class, and
        // reports the result under the class that was waiting.
        @Override
        public void onWriteAllFeatures(int status, byte[] value) {
            byte aClass = mWaitingClass;
            openWaitingOfType(WaitingType.WRITE);
            notifyWriteResult(aClass, status, value);
        }
    };

    /** condition val. */
    private final ConditionVariable mConditionVariable = new ConditionVariable(true);

    /** callerの待ち種別 */
    private volatile WaitingType mWaitingType = null;
    /** callerの待ちclass */
    private volatile byte mWaitingClass = CLASS_FAILED;

    /** GattClientService 参照 */
    private final GattClientService mGattClientService;

    /** Remote value cache */
    private final RemoteValueCache mRemoteValueCache;

    /** CasioAllFeatureServiceへの参照 */
    private final RemoteCasioWatchFeaturesService mWatchFeaturesService;

    /** Queuing excetutor */
    private final ExecutorService mQueuingExecutor;

    /** WF Service setting for ALM1キャッシュ */
    private byte[] mWatchFeatureServiceSettingForAlm1Cache = null;

    /**
     * Constructor.
     *
     * @param aGattClientService {@link GattClientService}
     */
    public RemoteCasioAllFeaturesServer(GattClientService aGattClientService) {

        mGattClientService = aGattClientService;

        // Successful read and write results are stored in this cache under the mapped service and
        // characteristic UUIDs.
        mRemoteValueCache = aGattClientService.getRemoteValueCache();
        mWatchFeaturesService = aGattClientService.getCasioWatchFeaturesService();
        if (mWatchFeaturesService != null) {
            // Callbacks reach this object only through this registration, so without a watch
            // features service no result ever opens the gate and every request times out.
            mWatchFeaturesService.addListener(mWatchFeatureServiceListener);
        }

        // One worker thread keeps at most one request in flight, which the single waiting slot
        // (mWaitingType and mWaitingClass) needs. A second concurrent request would overwrite the
        // slot and mismatch replies.
        mQueuingExecutor = Executors.newSingleThreadExecutor();
    }

    /**
     * No setup is needed after configuration; requests can be issued as soon as the object exists.
     */
    @Override
    public void onFinishedConfiguration(ConnectType aConnectType) {
        // empty.
    }

    @Override
    public void close() {
        // Listenerを解除.
        if (mWatchFeaturesService != null) {
            // After removal, late replies from the watch no longer reach the gate or the services.
            mWatchFeaturesService.removeListener(mWatchFeatureServiceListener);
        }

        // Queued tasks that have not started are dropped, and later readRequest or writeRequest
        // calls return early on the isShutdown check.
        mQueuingExecutor.shutdownNow();
        // Releases a task blocked in block() at once, instead of after up to 10 seconds. Because
        // block then returns true, no timeout result is reported for it.
        mConditionVariable.open();
    }

    /**
     * Read request. <br>
     * AllFeatures Read request用メソッド.
     *
     * @param aClass 対象class
     */
    public void readRequest(final byte aClass) {

        // Returns immediately. The value arrives later through the mapped service's
        // onCharacteristicRead, or as a GATT_REQUEST_NOT_SUPPORTED failure after 10 seconds
        // without a reply.
        try {
            // Catching RejectedExecutionException below covers a shutdown that happens between
            // this check and execute.
            if (mQueuingExecutor.isShutdown()) {
                Log.d(Log.Tag.BLUETOOTH, "readRequest() executor is shutdown. class=" + aClass);
                return;
            }

            mQueuingExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // Closing before sending matters because a reply that arrives before block()
                    // has still opened the gate and is not lost. Closing after the send could undo
                    // that open and force a full timeout.
                    mConditionVariable.close();
                    // Type and class must be set before the request goes out, so the listener
                    // callbacks can match the reply to this task.
                    mWaitingType = WaitingType.READ;
                    mWaitingClass = aClass;

                    mWatchFeaturesService.writeReadRequestForAllFeatures(aClass);

                    // Returns true when a callback or close() opened the gate, and false after 10
                    // 000 ms without one.
                    boolean opened = mConditionVariable.block(WAITING_TIMEOUT);
                    if (!opened) {
                        // 時間切れ
                        Log.w(Log.Tag.BLUETOOTH, "timeout readRequest. class=" + aClass);
                        // A timeout is reported to the service as a GATT_REQUEST_NOT_SUPPORTED
                        // read with no value.
                        notifyReadResult(aClass, BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED, null);
                    }

                    // Clearing the slot makes late replies for this class fall through to
                    // notifyCharacteristicChanged instead of completing a request.
                    mWaitingType = null;
                    mWaitingClass = CLASS_FAILED;
                }
            });
        } catch (RejectedExecutionException e) {
            Log.w(Log.Tag.BLUETOOTH, "catch:", e);
        }
    }

    /**
     * Write request. <br>
     * AllFeatures Write request用メソッド.
     *
     * @param aClass 対象class
     */
    public void writeRequest(final byte aClass, final byte[] aValue) {

        // Works like readRequest. The result reaches the mapped service's onCharacteristicWrite,
        // either after the watch answers or after a 10-second timeout.
        try {
            if (mQueuingExecutor.isShutdown()) {
                Log.d(Log.Tag.BLUETOOTH, "writeRequest() executor is shutdown. class=" + aClass);
                return;
            }

            mQueuingExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // Same ordering as in readRequest: close the gate, record the waiting state,
                    // then send.
                    mConditionVariable.close();
                    mWaitingType = WaitingType.WRITE;
                    mWaitingClass = aClass;

                    mWatchFeaturesService.writeAllFeatures(aClass, aValue);

                    // onWriteAllFeatures or close() opens the gate; otherwise this waits the full
                    // 10 000 ms.
                    boolean opened = mConditionVariable.block(WAITING_TIMEOUT);
                    if (!opened) {
                        // 時間切れ
                        Log.w(Log.Tag.BLUETOOTH, "timeout writeRequest. class=" + aClass);
                        // On timeout the value is null and the status is not success, so the alarm
                        // merge and the cache update are skipped.
                        notifyWriteResult(aClass, BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED, null);
                    }

                    // Reset so that a write reply arriving after the timeout no longer matches any
                    // pending WRITE.
                    mWaitingType = null;
                    mWaitingClass = CLASS_FAILED;
                }
            });
        } catch (RejectedExecutionException e) {
            Log.w(Log.Tag.BLUETOOTH, "catch:", e);
        }
    }


    /**
     * Condition Variableをthisタイプ状態でopenする.
     *
     * @param aType 待ち種別タイプ
     */
    private void openWaitingOfType(WaitingType aType) {
        // Matches only the waiting type. It is used for write completions, which do not identify
        // their class.
        if (mWaitingType == aType) {
            mConditionVariable.open();
        }
    }

    /**
     * Condition Variableをaclass)指定分+thisタイプ状態でopenする.
     *
     * @param aType 待ち種別タイプ
     * @param aClass 待ちclass
     */
    private void openWaitingOfType(WaitingType aType, byte aClass) {
        // Needs both type and class to match. For example, a READ waiting on 17 is not released by
        // a notification for 16.
        if ((mWaitingType == aType) && (mWaitingClass == aClass)) {
            mConditionVariable.open();
        }
    }

    /**
     * Readリクエストの結果を呼び出し元へ通知する.
     * @param aClass caller待ちclass
     * @param aStatus ステータス
     * @param aValue 値
     */
    private void notifyReadResult(byte aClass, int aStatus, byte[] aValue) {

        // 信派の仕様: setting for ALM2はsetting for ALM1とALM2を両方とったデータとして返す.
        if ((aStatus == BluetoothGatt.GATT_SUCCESS)
                && (mWatchFeaturesService != null)
                && mWatchFeaturesService.isUseSettingForALM2()) {
            // The ALM1 result is neither cached nor forwarded; only its first 4 bytes are kept.
            // Arrays.copyOf pads with zeros when the value is shorter, so a 2-byte value becomes
            // [b0, b1, 0, 0].
            if (aClass == CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_ALM_1) {
                // ALM1は先頭4バイト.
                mWatchFeatureServiceSettingForAlm1Cache = Arrays.copyOf(aValue, 4);
                return; // ALM2が返ってくるまでスキップ
            } else if (aClass == CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_ALM_2) {
                // An ALM2 result with no ALM1 held first is turned into a
                // GATT_REQUEST_NOT_SUPPORTED failure.
                if (mWatchFeatureServiceSettingForAlm1Cache == null) {
                    Log.w(Log.Tag.BLUETOOTH, "read Setting for ALM 2. ALM 1 value is null.");
                    aStatus = BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED;
                } else {
                    int alm1Len = mWatchFeatureServiceSettingForAlm1Cache.length;
                    // Example: a 4-byte ALM1 cache plus a 4-byte ALM2 value gives 8 bytes, ALM1
                    // first and ALM2 after it. That combined array is what is cached and
                    // forwarded.
                    byte[] combined = new byte[alm1Len + aValue.length];
                    System.arraycopy(mWatchFeatureServiceSettingForAlm1Cache, 0, combined, 0, alm1Len);
                    System.arraycopy(aValue, 0, combined, alm1Len, aValue.length);
                    aValue = combined;
                    // Cleared so that each later ALM2 result needs a fresh ALM1 result before it
                    // can be combined.
                    mWatchFeatureServiceSettingForAlm1Cache = null;
                }
            }
        }

        // Null for an unknown class or when the mapped service getter returns null; the result is
        // then silently dropped.
        ClassTargetInfo target = getClassTargetInfo(aClass);
        if (target != null) { // NULLの場合はよくわからないUUID
            if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                // Only successful results update the cache, so a failed read leaves the previous
                // cached value in place.
                mRemoteValueCache.put(target.mServiceUuid, target.mCharacteristicUuid, aValue);
            }
            // Forwarded for failures as well, so the service always learns how its read ended.
            target.mRemoteGattService.onCharacteristicRead(target.mServiceUuid, target.mCharacteristicUuid, aStatus, aValue);
        }
    }

    /**
     * Writeリクエストの結果を呼び出し元へ通知する.
     * @param aClass caller待ちclass
     * @param aStatus ステータス
     * @param aValue 値
     */
    private void notifyWriteResult(byte aClass, int aStatus, byte[] aValue) {

        // 信派の仕様: setting for ALM2はsetting for ALM1とALM2を両方とったデータとして返す.
        if ((aStatus == BluetoothGatt.GATT_SUCCESS)
                && (mWatchFeaturesService != null)
                && mWatchFeaturesService.isUseSettingForALM2()) {
            // Follows the same alarm rule as reads. Here aValue is the data the watch returned
            // with the write completion.
            if (aClass == CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_ALM_1) {
                // ALM1は先頭4バイト.
                mWatchFeatureServiceSettingForAlm1Cache = Arrays.copyOf(aValue, 4);
                return; // ALM2が返ってくるまでスキップ
            } else if (aClass == CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_ALM_2) {
                if (mWatchFeatureServiceSettingForAlm1Cache == null) {
                    Log.w(Log.Tag.BLUETOOTH, "write Setting for ALM 2. ALM 1 value is null.");
                    aStatus = BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED;
                } else {
                    int alm1Len = mWatchFeatureServiceSettingForAlm1Cache.length;
                    byte[] combined = new byte[alm1Len + aValue.length];
                    System.arraycopy(mWatchFeatureServiceSettingForAlm1Cache, 0, combined, 0, alm1Len);
                    System.arraycopy(aValue, 0, combined, alm1Len, aValue.length);
                    aValue = combined;
                    mWatchFeatureServiceSettingForAlm1Cache = null;
                }
            }
        }

        // A write for an unmapped class is only dropped; the pending task has already been
        // released by onWriteAllFeatures.
        ClassTargetInfo target = getClassTargetInfo(aClass);
        if (target != null) { // NULLの場合はよくわからないUUID
            if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                // The cache records the value reported with the completion, which is the merged
                // 8-byte value for alarm settings.
                mRemoteValueCache.put(target.mServiceUuid, target.mCharacteristicUuid, aValue);
            }
            // The service receives only the status; the written value is available to it through
            // the cache.
            target.mRemoteGattService.onCharacteristicWrite(target.mServiceUuid, target.mCharacteristicUuid, aStatus);
        }
    }

    /**
     * リモートからの通知を呼び出し元へ通知する.
     * @param aClass caller待ちclass
     * @param aValue 値
     */
    public void notifyCharacteristicChanged(byte aClass, byte[] aValue) {
        // Unsolicited notifications go straight to the service without an alarm merge or a cache
        // update.
        ClassTargetInfo target = getClassTargetInfo(aClass);
        if (target != null) { // NULLの場合はよくわからないUUID
            target.mRemoteGattService.onCharacteristicChanged(target.mServiceUuid, target.mCharacteristicUuid, aValue);
        }
    }

    /**
     * Class別対象情報取得
     * @param aClass Class
     * @return クラス対象情報
     */
    private ClassTargetInfo getClassTargetInfo(byte aClass) {

        // Each known class sets all three values together, so a non-null service always comes with
        // both UUIDs.
        RemoteGattServiceBase service = null;
        GattUuid serviceUuid = null;
        GattUuid characteristicUuid = null;

        // 信派対応: ClassからRemoteGattServiceや characteristic UUID が取得できるデータを
        // 一時的にRemoteCasioAllFeaturesServerに持つ
        switch (aClass) {
        case CLASS_LINK_LOSS_SERVICE_ALERT_LEVEL:
            service = mGattClientService.getLinkLossService();
            serviceUuid = GattUuid.LINK_LOSS_SERVICE;
            characteristicUuid = GattUuid.ALERT_LEVEL;
            break;
        case CLASS_IMMEDIATE_ALERT_SERVICE_ALERT_LEVEL:
            service = mGattClientService.getImmediateAlertService();
            serviceUuid = GattUuid.IMMEDIATE_ALERT_SERVICE;
            characteristicUuid = GattUuid.ALERT_LEVEL;
            break;
        case CLASS_C_PHONE_ALERT_STATUS_RINGER_CP:
            service = mGattClientService.getCasioPhoneAlertStatusService();
            serviceUuid = GattUuid.CASIO_PHONE_ALERT_STATUS_SERVICE;
            characteristicUuid = GattUuid.RINGER_CONTROL_POINT;
            break;
        case CLASS_C_ALERT_NOTIFICATION_NEW_ALERT:
            service = mGattClientService.getCasioAlertNotificationService();
            serviceUuid = GattUuid.CASIO_ALERT_NOTIFICATION_SERVICE;
            characteristicUuid = GattUuid.NEW_ALERT;
            break;
        case CLASS_C_TIME_CURRENT_TIME:
            service = mGattClientService.getCasioCurrentTimeService();
            serviceUuid = GattUuid.CASIO_CURRENT_TIME_SERVICE;
            characteristicUuid = GattUuid.CURRENT_TIME;
            break;
        case CLASS_C_FIND_ME_ALERT_LEVEL:
            service = mGattClientService.getCasioImmediateAlertService();
            serviceUuid = GattUuid.CASIO_IMMEDIATE_ALERT_SERVICE;
            characteristicUuid = GattUuid.ALERT_LEVEL;
            break;
        case CLASS_C_VIRTUAL_SERVER_FEATURES_VIRTUAL_SERVER_FEATURES:
            service = mGattClientService.getCasioVirtualServerService();
            serviceUuid = GattUuid.CASIO_VIRTUAL_SERVER_SERVICE;
            characteristicUuid = GattUuid.CASIO_VIRTUAL_SERVER_FEATURE;
            break;
        case CLASS_C_VIRTUAL_SERVER_FEATURES_C_A_NOT_W_REQ_NOT:
            service = mGattClientService.getCasioVirtualServerService();
            serviceUuid = GattUuid.CASIO_VIRTUAL_SERVER_SERVICE;
            characteristicUuid = GattUuid.CASIO_A_NOT_W_REQ_NOT;
            break;
        case CLASS_C_VIRTUAL_SERVER_FEATURES_C_A_NOT_W_COM_SET_NOT:
            service = mGattClientService.getCasioVirtualServerService();
            serviceUuid = GattUuid.CASIO_VIRTUAL_SERVER_SERVICE;
            characteristicUuid = GattUuid.CASIO_A_NOT_COM_SET_NOT;
            break;
        case CLASS_MORE_ALERT_NOTIFICATION_MORE_ALERT:
            service = mGattClientService.getMoreAlertNotificationService();
            serviceUuid = GattUuid.MORE_ALERT_NOTIFICATION_SERVICE;
            characteristicUuid = GattUuid.MORE_ALERT;
            break;
        case CLASS_MORE_ALERT_NOTIFICATION_MORE_ALERT_FOR_LONG:
            service = mGattClientService.getMoreAlertNotificationService();
            serviceUuid = GattUuid.MORE_ALERT_NOTIFICATION_SERVICE;
            characteristicUuid = GattUuid.MORE_ALERT_FOR_LONG;
            break;
        case CLASS_WATCH_FEATURE_SERVICE_BLE_FEATURE:
            service = mGattClientService.getCasioWatchFeaturesService();
            serviceUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
            characteristicUuid = GattUuid.CASIO_BLE_FEATURES;
            break;
        case CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_BLE:
            service = mGattClientService.getCasioWatchFeaturesService();
            serviceUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
            characteristicUuid = GattUuid.CASIO_SETTING_FOR_BLE;
            break;
        case CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_BASIC:
            service = mGattClientService.getCasioWatchFeaturesService();
            serviceUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
            characteristicUuid = GattUuid.CASIO_SETTING_FOR_BASIC;
            break;
        // Both alarm classes resolve to the same characteristic, which is why their results are
        // merged before reaching the service.
        case CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_ALM_1:
        case CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_ALM_2:
            service = mGattClientService.getCasioWatchFeaturesService();
            serviceUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
            characteristicUuid = GattUuid.CASIO_SETTING_FOR_ALM;
            break;
        case CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_TMR:
            service = mGattClientService.getCasioWatchFeaturesService();
            serviceUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
            characteristicUuid = GattUuid.CASIO_SETTING_FOR_TMR;
            break;
        case CLASS_WATCH_FEATURE_SERVICE_DESTINATION_OF_KEY_COMMANDER:
            service = mGattClientService.getCasioWatchFeaturesService();
            serviceUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
            characteristicUuid = GattUuid.CASIO_DESTINATION_OF_KEY_COMMANDER;
            break;
        case CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_HANDSET:
            service = mGattClientService.getCasioWatchFeaturesService();
            serviceUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
            characteristicUuid = GattUuid.CASIO_SETTING_FOR_HAND_SET;
            break;
        case CLASS_WATCH_FEATURE_SERVICE_SETTING_FOR_STW:
            service = mGattClientService.getCasioWatchFeaturesService();
            serviceUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
            characteristicUuid = GattUuid.CASIO_SETTING_FOR_STW;
            break;
        case CLASS_WATCH_FEATURE_SERVICE_DST_WATCH_STATE:
            service = mGattClientService.getCasioWatchFeaturesService();
            serviceUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
            characteristicUuid = GattUuid.CASIO_DST_WATCH_STATE;
            break;
        case CLASS_WATCH_FEATURE_SERVICE_DST_SETTING:
            service = mGattClientService.getCasioWatchFeaturesService();
            serviceUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
            characteristicUuid = GattUuid.CASIO_DST_SETTING;
            break;
        case CLASS_WATCH_FEATURE_SERVICE_CITY_NAME:
            service = mGattClientService.getCasioWatchFeaturesService();
            serviceUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
            characteristicUuid = GattUuid.CASIO_CITY_NAME;
            break;
        case CLASS_WATCH_FEATURE_SERVICE_DST_VERSION:
            service = mGattClientService.getCasioWatchFeaturesService();
            serviceUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
            characteristicUuid = GattUuid.CASIO_DST_VERSION;
            break;
        case CLASS_WATCH_FEATURE_SERVICE_DST_TRANSACTION:
            service = mGattClientService.getCasioWatchFeaturesService();
            serviceUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
            characteristicUuid = GattUuid.CASIO_DST_TRANSACTION;
            break;
        case CLASS_WATCH_FEATURE_SERVICE_APP_INFORMATION:
            service = mGattClientService.getCasioWatchFeaturesService();
            serviceUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
            characteristicUuid = GattUuid.CASIO_APP_INFORMATION;
            break;
        case CLASS_WATCH_FEATURE_SERVICE_WATCH_NAME:
            service = mGattClientService.getCasioWatchFeaturesService();
            serviceUuid = GattUuid.CASIO_WATCH_FEATURES_SERVICE;
            characteristicUuid = GattUuid.CASIO_WATCH_NAME;
            break;
        // Unknown codes, including CLASS_FAILED and unused values such as 2 or 18, leave service
        // null.
        default:
            // Unknown clsss
            break;
        }

        // Also null when the getter returns null, for example when that service is absent, so
        // callers skip the notification.
        if (service == null) {
            return null;
        }

        // A new immutable holder is built on every call, so nothing is shared between
        // notifications.
        return new ClassTargetInfo(service, serviceUuid, characteristicUuid);
    }

    /**
     * 待ち種別タイプ
     */
    private enum WaitingType {
        /** Read操作 */
        READ,
        /** Write操作 */
        WRITE;
    }

    /**
     * AllFeatures clsss(対象Service、対象Characteristic)情報
     */
    private static class ClassTargetInfo {
        /**
         * Holds the service to notify plus the UUID pair used both as the cache key and as the
         * callback arguments.
         */
        public final RemoteGattServiceBase mRemoteGattService;
        public final GattUuid mServiceUuid;
        public final GattUuid mCharacteristicUuid;

        public ClassTargetInfo(RemoteGattServiceBase aRemoteGattService,
                GattUuid aServiceUuid, GattUuid aCharacteristicUuid) {
            mRemoteGattService = aRemoteGattService;
            mServiceUuid = aServiceUuid;
            mCharacteristicUuid = aCharacteristicUuid;
        }
    }

}
