/*
 * Client-side wrapper for the remote virtual server service. It writes a feature bitmask that says
 * which related services the remote GATT database exposes. It turns the notifications of two
 * characteristics on or off through their CCC descriptors, and it decodes incoming request
 * notifications. Writes go out through the base class helpers, and their asynchronous results come
 * back through the onCharacteristicWrite and onDescriptorWrite overrides, while notifications
 * arrive through onCharacteristicChanged. Each result goes to every registered listener; when a
 * request cannot be issued at all, the same listener callback fires at once with
 * GATT_REQUEST_NOT_SUPPORTED and a false found flag.
 */
package com.dradania.gshockplus.ble.client;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.dradania.gshockplus.ble.common.BleConstants;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Remoteデバイス上のCasio Virtual Server Serviceを抽象化
 */
public class RemoteCasioVirtualServerService extends RemoteGattServiceBase {

    /**
     * Callbacks for the results of this class's writes and for decoded notifications. A status is
     * GATT_SUCCESS or an error code, and the boolean is false only when the request was never sent
     * because its target was not found.
     */
    public interface IRemoteCasioVirtualServerServiceListener {

        void onWriteCasioVirtualServerFeature(int aStatus);

        void onWriteCasioANotWReqNotCcc(int aStatus, boolean aFindDescriptor);

        void onWriteCasioANotComSetNotCcc(int aStatus, boolean aFindDescriptor);

        /**
         * aServiceId is the little-endian 16-bit value taken from the first two bytes of the
         * notification, and aRequestType is the raw third byte, for example
         * REQUEST_TYPE_CURRENT_TIME.
         */
        void onChangedCasioANotWReqNot(int aServiceId, byte aRequestType);
    }

    /**
     * Bits of the first byte written to the feature characteristic, one per related service found
     * on the remote device; writeCasioVirtualServerFeature ORs them together.
     */
    private static final byte CASIO_VIRTUAL_SERVER_FEATURE_FLAG_CCTS = 0x01;        // BIT0
    private static final byte CASIO_VIRTUAL_SERVER_FEATURE_FLAG_CANS = 0x02;        // BIT1
    private static final byte CASIO_VIRTUAL_SERVER_FEATURE_FLAG_CPASS = 0x04;        // BIT2
    private static final byte CASIO_VIRTUAL_SERVER_FEATURE_FLAG_CIAS = 0x08;        // BIT3

    /** Alertの種類識別用ID（Destination Service ID）：待受け時刻設定通知サービス */
    public static final int SERVICE_ID_CASIO_ALERT_NOTIFICATION_SERVICE = 0;
    /** Alertの種類識別用ID（Destination Service ID）：一般時刻サービス */
    public static final int SERVICE_ID_CASIO_CURRENT_TIME_SERVICE = 2;
    /** Alertの種類識別用ID（Destination Service ID）：仮想サービス */
    public static final int SERVICE_ID_CASIO_VIRTUAL_SERVICE = 7;
    /** Alertの種類識別用ID（Destination Service ID）：Daylight Saving Time */
    public static final int SERVICE_ID_CASIO_DST = 8;
    /** 「時刻合わせ要求通知」：電波受信（一般時刻）要求 */
    public static final byte REQUEST_TYPE_CURRENT_TIME = 0x01;
    /** 「時刻合わせ要求通知」：国内時刻受信要求 */
    public static final byte REQUEST_TYPE_LOCAL_TIME = 0x02;

    /**「時刻合わせ要求通知」のvalueサイズ */
    private static final int CASIO_A_NOT_W_REQ_NOT_VALUE_SIZE = 3;

    /**「時刻合わせ要求通知」のデータフォーマットのサービスID情報(インデックス)：先頭バイト（LSB) */
    private static final int CASIO_A_NOT_W_REQ_NOT_SERVICE_ID_FIEST_INDEX = 0;
    /**「時刻合わせ要求通知」のデータフォーマットのサービスID情報(インデックス)：2バイト目 */
    private static final int CASIO_A_NOT_W_REQ_NOT_SERVICE_ID_SECOND_INDEX = 1;
    /**「時刻合わせ要求通知」のデータフォーマットのサービスID情報(シフト量)：先頭バイト */
    private static final int CASIO_A_NOT_W_REQ_NOT_SERVICE_ID_FIEST_BIT_SHIFT = 0;
    /**「時刻合わせ要求通知」のデータフォーマットのサービスID情報(シフト量)：2バイト目 */
    private static final int CASIO_A_NOT_W_REQ_NOT_SERVICE_ID_SECOND_BIT_SHIFT = 8;
    /**「時刻合わせ要求通知」のデータフォーマットのサービスID情報(マスク) */
    private static final int CASIO_A_NOT_W_REQ_NOT_SERVICE_ID_BIT_MASK = 0xFF;
    /**「時刻合わせ要求通知」のデータフォーマットのリクエストタイプ情報 */
    private static final int CASIO_A_NOT_W_REQ_NOT_REQUEST_TYPE = 2;

    /**
     * Copy-on-write list, so listeners can be added or removed from any thread, even inside a
     * callback, without disturbing a notification loop that is already running.
     */
    private final List<IRemoteCasioVirtualServerServiceListener> mListeners =
            new CopyOnWriteArrayList<IRemoteCasioVirtualServerServiceListener>();

    public RemoteCasioVirtualServerService(BluetoothGattWrapper aBluetoothGatt,
                                           GshockplusUtil.DeviceType aDeviceType) {
        super(aBluetoothGatt, aDeviceType, BleConstants.GattUuid.CASIO_VIRTUAL_SERVER_SERVICE);
    }

    /**
     * Only notifications of the request characteristic within this service are handled; for any
     * other pair of UUIDs the method returns false and calls nothing.
     */
    @Override
    /* package */ boolean onCharacteristicChanged(
            BleConstants.GattUuid aServiceUuid,
            BleConstants.GattUuid aCharacteristicUuid,
            byte[] aValue) {
        boolean ret = false;
        if ((aServiceUuid == BleConstants.GattUuid.CASIO_VIRTUAL_SERVER_SERVICE)
                && (aCharacteristicUuid == BleConstants.GattUuid.CASIO_A_NOT_W_REQ_NOT)) {
            onCasioANotWReqNotChanged(aValue);
            ret = true;
        }
        return ret;
    }

    /**
     * A completed write of the feature characteristic is passed to listeners with the status from
     * the stack; completions of other characteristics are left unhandled by returning false.
     */
    @Override
    /* package */ boolean onCharacteristicWrite(
            BleConstants.GattUuid aServiceUuid,
            BleConstants.GattUuid aCharacteristicUuid,
            int aStatus) {
        boolean ret = false;
        if ((aServiceUuid == BleConstants.GattUuid.CASIO_VIRTUAL_SERVER_SERVICE)
                && (aCharacteristicUuid == BleConstants.GattUuid.CASIO_VIRTUAL_SERVER_FEATURE)) {
            notifyOnWriteCasioVirtualServerFeature(aStatus);
            ret = true;
        }
        return ret;
    }

    /**
     * Maps each CCC write completion back to the listener callback of the characteristic that owns
     * the descriptor; the found flag is true because the write was actually sent.
     */
    @Override
    /* package */ boolean onDescriptorWrite(
            BleConstants.GattUuid aServiceUuid,
            BleConstants.GattUuid aCharacteristicUuid,
            BleConstants.GattUuid aDescriptorUuid,
            int aStatus) {
        boolean ret = false;
        if ((aServiceUuid == BleConstants.GattUuid.CASIO_VIRTUAL_SERVER_SERVICE)
                && (aCharacteristicUuid == BleConstants.GattUuid.CASIO_A_NOT_W_REQ_NOT)
                && (aDescriptorUuid == BleConstants.GattUuid.CCC)) {
            notifyOnWriteCasioANotWReqNotCcc(aStatus, true);
            ret = true;
        } else if ((aServiceUuid == BleConstants.GattUuid.CASIO_VIRTUAL_SERVER_SERVICE)
                && (aCharacteristicUuid == BleConstants.GattUuid.CASIO_A_NOT_COM_SET_NOT)
                && (aDescriptorUuid == BleConstants.GattUuid.CCC)) {
            notifyOnWriteCasioANotComSetNotCcc(aStatus, true);
            ret = true;
        }
        return ret;
    }

    /**
     * Listenerの追加
     * 
     * @param aListener Listener
     */
    public void addListener(IRemoteCasioVirtualServerServiceListener aListener) {
        mListeners.add(aListener);
    }

    /**
     * Listenerの削除
     * 
     * @param aListener Listener
     */
    public void removeListener(IRemoteCasioVirtualServerServiceListener aListener) {
        mListeners.remove(aListener);
    }

    /**
     * 「Casio Virtual Server Feature」への書き込み結果通知
     * 
     * @param aStatus {@link BluetoothGatt#GATT_SUCCESS} or Error
     */
    private void notifyOnWriteCasioVirtualServerFeature(
            int aStatus) {

        // Listeners are iterated from a fresh copy, so a listener that removes itself or adds
        // another during its callback changes only later notifications.
        final List<IRemoteCasioVirtualServerServiceListener> listeners =
                new ArrayList<RemoteCasioVirtualServerService.IRemoteCasioVirtualServerServiceListener>(
                        mListeners);
        for (IRemoteCasioVirtualServerServiceListener listener : listeners) {
            listener.onWriteCasioVirtualServerFeature(aStatus);
        }
    }

    /**
     * 「Casio A Not W Req Not」のCCCへの書き込み通知
     * 
     * @param aStatus {@link BluetoothGatt#GATT_SUCCESS} or Error
     * @param aFindDescriptor Descriptorが見つかったかどうか
     */
    private void notifyOnWriteCasioANotWReqNotCcc(
            int aStatus, boolean aFindDescriptor) {

        final List<IRemoteCasioVirtualServerServiceListener> listeners =
                new ArrayList<RemoteCasioVirtualServerService.IRemoteCasioVirtualServerServiceListener>(
                        mListeners);
        for (IRemoteCasioVirtualServerServiceListener listener : listeners) {
            listener.onWriteCasioANotWReqNotCcc(aStatus, aFindDescriptor);
        }
    }

    /**
     * 「Casio A Not Com Set Not」のCCCへの書き込み通知
     * 
     * @param aStatus {@link BluetoothGatt#GATT_SUCCESS} or Error
     * @param aFindDescriptor Descriptorが見つかったかどうか
     */
    private void notifyOnWriteCasioANotComSetNotCcc(
            int aStatus, boolean aFindDescriptor) {

        final List<IRemoteCasioVirtualServerServiceListener> listeners =
                new ArrayList<RemoteCasioVirtualServerService.IRemoteCasioVirtualServerServiceListener>(
                        mListeners);
        for (IRemoteCasioVirtualServerServiceListener listener : listeners) {
            listener.onWriteCasioANotComSetNotCcc(aStatus, aFindDescriptor);
        }
    }

    /**
     * 「Casio A Not W Req Not」のNotification通知
     * 
     * @param aServiceId Destination Service ID
     * @param aRequestType Request Type
     */
    private void notifyOnChangedCasioANotWReqNot(
            int aServiceId, byte aRequestType) {

        final List<IRemoteCasioVirtualServerServiceListener> listeners =
                new ArrayList<RemoteCasioVirtualServerService.IRemoteCasioVirtualServerServiceListener>(
                        mListeners);
        for (IRemoteCasioVirtualServerServiceListener listener : listeners) {
            listener.onChangedCasioANotWReqNot(aServiceId, aRequestType);
        }
    }

    /**
     * CharacteristicがもつValueのパース（{@link BleConstants.GattUuid#CASIO_A_NOT_W_REQ_NOT}）
     * 
     * @param aValue Value
     */
    private void onCasioANotWReqNotChanged(byte[] aValue) {

        Log.d(Log.Tag.BLUETOOTH, "onCasioANotWReqNotChanged() value=" + Arrays.toString(aValue));
        // Values shorter than three bytes (two service id bytes plus the request type) are dropped
        // without notifying any listener, and bytes after the third are ignored.
        if (aValue.length >= CASIO_A_NOT_W_REQ_NOT_VALUE_SIZE) {
            // Masking with 0xFF undoes the sign extension of Java's signed bytes before the
            // little-endian combine. For {0x80, 0x01, 0x02} the first byte gives 128 instead of
            // -128 and the second gives 1 << 8 = 256, so serviceId is 384 and requestType is 0x02.
            int serviceId =
                    ((aValue[CASIO_A_NOT_W_REQ_NOT_SERVICE_ID_FIEST_INDEX]
                    & CASIO_A_NOT_W_REQ_NOT_SERVICE_ID_BIT_MASK)
                    << CASIO_A_NOT_W_REQ_NOT_SERVICE_ID_FIEST_BIT_SHIFT)
                    + ((aValue[CASIO_A_NOT_W_REQ_NOT_SERVICE_ID_SECOND_INDEX]
                    & CASIO_A_NOT_W_REQ_NOT_SERVICE_ID_BIT_MASK)
                    << CASIO_A_NOT_W_REQ_NOT_SERVICE_ID_SECOND_BIT_SHIFT);

            byte requestType = aValue[CASIO_A_NOT_W_REQ_NOT_REQUEST_TYPE];

            notifyOnChangedCasioANotWReqNot(serviceId, requestType);
        }
    }

    /**
     * {@link IRemoteCasioVirtualServerServiceListener#onWriteCasioANotWReqNotCcc} の結果通知がある Descriptor
     * の書き込み（{@link BleConstants.GattUuid#CASIO_A_NOT_W_REQ_NOT}のCCC）
     * 
     * @param aEnable 有効・無効
     */
    public void writeEnabledCasioANotWReqNotNotification(boolean aEnable) {

        // The enable or disable value from BleConstants is written to the CCC descriptor to switch
        // the remote notifications on or off.
        final byte[] value = aEnable ? BleConstants.ENABLE_NOTIFICATION_VALUE
                : BleConstants.DISABLE_NOTIFICATION_VALUE;

        // True only means that the characteristic and descriptor were found and the write was
        // issued; the outcome arrives later through onDescriptorWrite.
        boolean success = writeDescriptor(
                BleConstants.GattUuid.CASIO_A_NOT_W_REQ_NOT,
                BleConstants.GattUuid.CCC, value);
        Log.d(Log.Tag.BLUETOOTH, "writeEnabledCasioANotWReqNotNotification() success=" + success);
        if (!success) {
            // When the characteristic or descriptor is missing nothing was sent, so no completion
            // can follow, and the listener is told right away with GATT_REQUEST_NOT_SUPPORTED and
            // found=false.
            notifyOnWriteCasioANotWReqNotCcc(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED, false);
        }
    }

    /**
     * {@link IRemoteCasioVirtualServerServiceListener#onWriteCasioANotComSetNotCcc} の結果通知がある
     * Descriptorの書き込み（{@link BleConstants.GattUuid#CASIO_A_NOT_COM_SET_NOT}のCCC）
     * 
     * @param aEnable 有効・無効
     */
    public void writeEnabledCasioANotComSetNotNotification(boolean aEnable) {

        final byte[] value = aEnable ? BleConstants.ENABLE_NOTIFICATION_VALUE
                : BleConstants.DISABLE_NOTIFICATION_VALUE;

        // Same issue-then-callback contract as the request notification toggle, but for the CCC of
        // the other characteristic.
        boolean success = writeDescriptor(
                BleConstants.GattUuid.CASIO_A_NOT_COM_SET_NOT,
                BleConstants.GattUuid.CCC, value);
        Log.d(Log.Tag.BLUETOOTH, "writeEnabledCasioANotComSetNotNotification() success=" + success);
        if (!success) {
            notifyOnWriteCasioANotComSetNotCcc(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED, false);
        }
    }

    /**
     * {@link IRemoteCasioVirtualServerServiceListener#onWriteCasioVirtualServerFeature} の結果通知がある
     * Characteristicの書き込み（{@link BleConstants.GattUuid#CASIO_VIRTUAL_SERVER_FEATURE}）
     */
    public void writeCasioVirtualServerFeature() {

        // Starts at zero so that any service not found leaves its bit cleared. With only the
        // current time and immediate alert services present, the flag becomes 0x01 | 0x08 = 0x09.
        byte casioVirtualServerFeatureFlag = 0;

        // getService looks through the whole remote GATT database, not only this service, so each
        // lookup tests whether that other service was discovered.
        boolean hasCasioCurrentTimeService =
                (getService(BleConstants.GattUuid.CASIO_CURRENT_TIME_SERVICE) != null);
        if (hasCasioCurrentTimeService) {
            casioVirtualServerFeatureFlag |= CASIO_VIRTUAL_SERVER_FEATURE_FLAG_CCTS;
        }

        boolean hasCasioAlertNotificationService =
                (getService(BleConstants.GattUuid.CASIO_ALERT_NOTIFICATION_SERVICE) != null);
        if (hasCasioAlertNotificationService) {
            casioVirtualServerFeatureFlag |= CASIO_VIRTUAL_SERVER_FEATURE_FLAG_CANS;
        }

        boolean hasPhoneAlertStatusService =
                (getService(BleConstants.GattUuid.CASIO_PHONE_ALERT_STATUS_SERVICE) != null);
        if (hasPhoneAlertStatusService) {
            casioVirtualServerFeatureFlag |= CASIO_VIRTUAL_SERVER_FEATURE_FLAG_CPASS;
        }

        boolean hasCasioImmediateAlertService =
                (getService(BleConstants.GattUuid.CASIO_IMMEDIATE_ALERT_SERVICE) != null);
        if (hasCasioImmediateAlertService) {
            casioVirtualServerFeatureFlag |= CASIO_VIRTUAL_SERVER_FEATURE_FLAG_CIAS;
        }

        // Two-byte payload: the flag byte followed by a zero second byte.
        byte[] value = new byte[] {
                casioVirtualServerFeatureFlag, 0x00
        };
        // Passes the all-features class so that, when an all-features server is set, the base
        // class sends the value there instead of writing the characteristic directly. In that case
        // the call reports success even if the characteristic itself is absent.
        boolean success = writeCharacteristic(
                BleConstants.GattUuid.CASIO_VIRTUAL_SERVER_FEATURE, value, 
                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, RemoteCasioAllFeaturesServer.CLASS_C_VIRTUAL_SERVER_FEATURES_VIRTUAL_SERVER_FEATURES);
        Log.d(Log.Tag.BLUETOOTH, "writeCasioVirtualServerFeature() success=" + success);
        if (!success) {
            // A failure to issue the write is reported at once with GATT_REQUEST_NOT_SUPPORTED,
            // through the same callback that an issued write's completion uses.
            notifyOnWriteCasioVirtualServerFeature(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
        }
    }

}
