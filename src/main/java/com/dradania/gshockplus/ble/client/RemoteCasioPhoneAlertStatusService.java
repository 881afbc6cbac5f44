/*
 * Receives ringer-control-point values from the watch and passes the raw command byte to
 * registered listeners. It also switches those notifications on or off by writing the
 * characteristic's CCC descriptor. Descriptor-write results reach listeners either immediately,
 * with GATT_REQUEST_NOT_SUPPORTED when the write cannot be issued, or later with the GATT status
 * through onDescriptorWrite.
 */
package com.dradania.gshockplus.ble.client;

import android.bluetooth.BluetoothGatt;

import static com.dradania.gshockplus.ble.common.BleConstants.DISABLE_NOTIFICATION_VALUE;
import static com.dradania.gshockplus.ble.common.BleConstants.ENABLE_NOTIFICATION_VALUE;

import com.dradania.gshockplus.ble.common.BleConstants.GattUuid;
import com.dradania.gshockplus.util.GshockplusUtil.DeviceType;
import com.dradania.gshockplus.util.Log;
import com.dradania.gshockplus.util.Log.Tag;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * GATTクライアント操作のCasioフォンアラートステータスサービスクラス。
 */
public class RemoteCasioPhoneAlertStatusService extends RemoteGattServiceBase {

    /**
     * サイレントモードの設定コマンド
     */
    public final static byte RINGER_CONTROL_POINT_SILENT_MODE = 1;
    /**
     * ミュートの設定コマンド
     */
    public final static byte RINGER_CONTROL_POINT_MUTE_ONCE = 2;
    /**
     * サイレントモードの解除コマンド
     */
    public final static byte RINGER_CONTROL_POINT_CANCEL_SILENT_MODE = 3;

    /**
     * Copy-on-write list, so listeners can be added or removed while a notification loop is
     * iterating without ConcurrentModificationException.
     */
    private final List<IRemoteCasioPhoneAlertStatusServiceListener> mListeners =
            new CopyOnWriteArrayList<IRemoteCasioPhoneAlertStatusServiceListener>();

    public RemoteCasioPhoneAlertStatusService(
            final BluetoothGattWrapper aBluetoothGatt, final DeviceType aDeviceType) {
        super(aBluetoothGatt, aDeviceType, GattUuid.CASIO_PHONE_ALERT_STATUS_SERVICE);
    }

    /**
     * IRemoteCasioPhoneAlertStatusServiceListenerを追加する。
     * 
     * @param aListener リスナー
     */
    public void addListener(final IRemoteCasioPhoneAlertStatusServiceListener aListener) {
        mListeners.add(aListener);
    }

    /**
     * IRemoteCasioPhoneAlertStatusServiceListenerを削除する。
     * 
     * @param aListener リスナー
     */
    public void removeListener(final IRemoteCasioPhoneAlertStatusServiceListener aListener) {
        mListeners.remove(aListener);
    }

    @Override
    boolean onCharacteristicChanged(final GattUuid aServiceUuid, final GattUuid aCharacteristicUuid,
            final byte[] aValue) {
        // Returns true only for RINGER_CONTROL_POINT in this service; any other
        // service/characteristic pair returns false.
        boolean handled = false;

        if (aServiceUuid == GattUuid.CASIO_PHONE_ALERT_STATUS_SERVICE
                && aCharacteristicUuid == GattUuid.RINGER_CONTROL_POINT) {
            // Command bytes from the watch arrive here as characteristic changes and are forwarded
            // to listeners.
            onRingerControlPointWriteRequest(aValue);
            handled = true;
        }

        return handled;
    }

    @Override
    boolean onDescriptorWrite(final GattUuid aServiceUuid, final GattUuid aCharacteristicUuid,
            final GattUuid aDescriptorUuid, final int aStatus) {
        boolean handled = false;

        // Requires the service, characteristic and CCC descriptor to match, so descriptor writes
        // for other characteristics are not reported here.
        if (aServiceUuid == GattUuid.CASIO_PHONE_ALERT_STATUS_SERVICE
                && aCharacteristicUuid == GattUuid.RINGER_CONTROL_POINT
                && aDescriptorUuid == GattUuid.CCC) {
            // true distinguishes a status returned by the GATT callback from the immediate failure
            // in writeEnabledRingerControlPointNotification, which passes false.
            notifyOnWriteRingerControlPointCcc(aStatus, true);
            handled = true;
        }
        return handled;
    }

    private void notifyOnRingerControlPointWriteRequest(final byte aKey) {
        // Snapshot copy: a listener that registers or unregisters during its callback does not
        // alter this round of calls.
        List<IRemoteCasioPhoneAlertStatusServiceListener> listeners =
                new ArrayList<IRemoteCasioPhoneAlertStatusServiceListener>(mListeners);
        for (IRemoteCasioPhoneAlertStatusServiceListener listener : listeners) {
            listener.onChangedRingerControlPoint(aKey);
        }
    }

    private void onRingerControlPointWriteRequest(final byte[] aValue) {
        // An empty value is ignored, which also guards the aValue[0] read below.
        if (aValue.length == 0) {
            return;
        }

        // Only the first byte is forwarded, and it is not checked against the
        // RINGER_CONTROL_POINT_* constants. Values such as 0, or any other byte, reach listeners
        // unchanged.
        notifyOnRingerControlPointWriteRequest(aValue[0]);
    }

    private void notifyOnWriteRingerControlPointCcc(final int aStatus, final boolean aFindDescriptor) {
        List<IRemoteCasioPhoneAlertStatusServiceListener> listeners =
                new ArrayList<IRemoteCasioPhoneAlertStatusServiceListener>(mListeners);
        for (IRemoteCasioPhoneAlertStatusServiceListener listener : listeners) {
            listener.onWriteRingerControlPointCcc(aStatus, aFindDescriptor);
        }
    }

    /**
     * フォンアラートステータス特性棟の通知のイネーブルを設定するGATT操作をする。
     * 
     * @param aEnable　trueならイネーブル、falseはディセーブルにする。
     */
    public void writeEnabledRingerControlPointNotification(final boolean aEnable) {
        // The same descriptor write is used to enable and disable; only the value written differs.
        byte[] value = aEnable ? ENABLE_NOTIFICATION_VALUE : DISABLE_NOTIFICATION_VALUE;
        boolean success = writeDescriptor(GattUuid.RINGER_CONTROL_POINT, GattUuid.CCC, value);
        Log.d(Tag.BLUETOOTH, "writeEnabledRingerControlPointNotification() success=" + success);
        if (!success) {
            // A write that could not be issued is reported at once with GATT_REQUEST_NOT_SUPPORTED
            // and findDescriptor false, so listeners can tell it apart from a status returned
            // through onDescriptorWrite.
            notifyOnWriteRingerControlPointCcc(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED, false);
        }
    }

    /**
     * CaioフォンアラートステータスサービスのIRemote~を定義するインタフェース。
     */
    public static interface IRemoteCasioPhoneAlertStatusServiceListener {

        /**
         * リンガーコントールポイントWriteRequestコールバック。 
         * キー操作で通知場合の無通知値0x00を含む。
         * 
         * @param key キー
         */
        void onChangedRingerControlPoint(byte key);

        /**
         * リンガーコントールポントのイネーブル・ディセーブルのWriteDescriptor結果通知コールバック。
         * 
         * @param status ステータス
         * @param findDescriptor 該当のDescriptor
         */
        void onWriteRingerControlPointCcc(int status, boolean findDescriptor);
    }

}
