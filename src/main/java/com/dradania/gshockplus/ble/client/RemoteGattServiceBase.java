/*
 * Shared base for per-service client wrappers. Each instance is bound to one service UUID on a
 * single BluetoothGattWrapper, and its helpers look up that service's characteristics and
 * descriptors, fill in values and post read and write requests. The helpers return whether a
 * request was posted, not whether it succeeded. Completions come back later through the
 * package-level on* hooks, which return false here and are overridden by subclasses for the events
 * they claim. When an all-features server has been set, the overloads that take a class byte send
 * reads and writes to it instead of touching the characteristic.
 */
package com.dradania.gshockplus.ble.client;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.dradania.gshockplus.ble.common.BleConstants.GattUuid;
import com.dradania.gshockplus.util.GshockplusUtil.DeviceType;
import com.dradania.gshockplus.util.Log;

import java.util.Arrays;

/**
 * Remote GATTデバイス上のサービスを抽象化した基本クラス
 */
abstract class RemoteGattServiceBase {

    /** Characteristicコマンドwrite時の待ち時間 */
    protected final int WRITE_COMMAND_MARGIN = 100;
    /** BluetoothGatt */
    private final BluetoothGattWrapper mBluetoothGatt;
    /** 接続先のデバイスタイプ */
    private final DeviceType mDeviceType;
    /** アクセス先のService */
    private final GattUuid mServiceUuid;
    /** 全項目サービスクラス */
    private volatile RemoteCasioAllFeaturesServer mAllFeaturesServer = null;

    /**
     * コンストラクタ
     * 
     * @param aBluetoothGatt BluetoothGatt
     * @param aDeviceType 接続先のデバイスタイプ
     * @param aServiceUuid アクセス先のServiceのUUID
     */
    public RemoteGattServiceBase(BluetoothGattWrapper aBluetoothGatt, DeviceType aDeviceType,
            GattUuid aServiceUuid) {
        // The constructor only stores references and does no lookup; services are resolved each
        // time a helper is called.
        mBluetoothGatt = aBluetoothGatt;
        mDeviceType = aDeviceType;
        mServiceUuid = aServiceUuid;
    }

    /**
     * 接続先のデバイスタイプを取得
     * 
     * @return デバイスタイプ
     */
    protected final DeviceType getDeviceType() {
        return mDeviceType;
    }

    /**
     * 接続先のデバイスを取得
     * 
     * @return 接続先のデバイス
     */
    protected final BluetoothDevice getDevice() {
        return mBluetoothGatt.getDevice();
    }

    /**
     * 指定されたUUIDのサービスを取得
     * 
     * @param aUuid UUID
     * @return 指定されたUUIDのサービス。見つからない場合はnull。
     */
    protected final BluetoothGattService getService(GattUuid aUuid) {
        // Delegates to the wrapper with the raw UUID; unlike getCharacteristic, this can fetch any
        // service, not only the one this instance is bound to.
        return mBluetoothGatt.getService(aUuid.getUuid());
    }

    /**
     * 指定されたUUIDのキャラクタリスティックを取得
     * 
     * @param aCharacteristicUuid キャラクタリスティックのUUID
     * @return 指定されたUUIDのキャラクタリスティック。見つからない場合はnull。
     */
    protected final BluetoothGattCharacteristic getCharacteristic(GattUuid aCharacteristicUuid) {
        BluetoothGattCharacteristic ret = null;
        // Always searches the service given to the constructor, so a characteristic that exists
        // only under another service yields null; null is also returned when the service itself is
        // absent.
        BluetoothGattService service = getService(mServiceUuid);
        if (service != null) {
            ret = service.getCharacteristic(aCharacteristicUuid.getUuid());
        }
        return ret;
    }

    /**
     * 全項目サービスクラスを設定する
     * nullの指定 : 全項目サービスクラスを利用しない
     *
     * @param aAllFeaturesServer 設定する全項目サービスクラス
     */
    /* package */final void setAllFeaturesServer(RemoteCasioAllFeaturesServer aAllFeaturesServer) {
        // The field is volatile, so a server set or cleared on one thread is seen by later
        // requests on another; passing null switches the class-byte overloads back to direct GATT
        // access.
        mAllFeaturesServer = aAllFeaturesServer;
    }

    /**
     * 全項目サービスクラスを利用するかを返す。利用する（null以外）ならtrue
     *
     * @return true 全項目サービスクラスを利用する場合
     */
    protected final boolean isUsedAllFeatures() {
        return mAllFeaturesServer != null;
    }

    /**
     * 指定されたUUIDのServiceの指定されたUUIDのCharacteristicへ書き込み
     * 
     * @param aCharacteristicUuid 書き込み先のCharacteristicのUUID
     * @param aValue 書き込み値
     * @param aWriteType ライトタイプ
     * @return 発行されるかどうか true:正常 / false:異常
     */
    protected final boolean writeCharacteristic(GattUuid aCharacteristicUuid, byte[] aValue,
            int aWriteType) {

        Log.d(Log.Tag.BLUETOOTH, "post writeCharacteristic() UUID=" + aCharacteristicUuid
                + ", value=" + Arrays.toString(aValue) + ", writeType=" + aWriteType);
        boolean ret;
        BluetoothGattCharacteristic characteristic = getCharacteristic(aCharacteristicUuid);
        if (characteristic == null) {
            Log.w(Log.Tag.BLUETOOTH, "  characteristic is not found.");
            ret = false;
        } else {
            // The value and write type are stored on the characteristic object before the write is
            // posted, because the write request is made from that object.
            characteristic.setValue(aValue);

            characteristic.setWriteType(aWriteType);
            mBluetoothGatt.writeCharacteristic(characteristic);

            // True means only that the request was posted; the remote result is reported later
            // through onCharacteristicWrite.
            ret = true;
        }
        return ret;
    }

    /**
     * 指定されたUUIDのServiceの指定されたUUIDのCharacteristicへ指定されたタイプのコマンドを書き込み
     * 
     * @param aCharacteristicUuid 書き込み先のCharacteristicのUUID
     * @param aValue 書き込み値
     * @param aWaitingType Writeの待ち方
     * @param aWriteType ライトタイプ
     * @return 発行されるかどうか true:正常 / false:異常
     */
    protected final boolean writeCharacteristic(GattUuid aCharacteristicUuid, byte[] aValue,
            int aWriteType,  BluetoothGattWrapper.WaitingType aWaitingType) {

        // Same as the three-argument form, but it also hands the wrapper a WaitingType that
        // selects how the write is waited for.
        Log.d(Log.Tag.BLUETOOTH, "post writeCharacteristic() UUID=" + aCharacteristicUuid
                        + ", value=" + Arrays.toString(aValue) + ", writeType=" + aWriteType
                        + ", waitingType=" + aWaitingType);
        boolean ret;
        BluetoothGattCharacteristic characteristic = getCharacteristic(aCharacteristicUuid);
        if (characteristic == null) {
            Log.w(Log.Tag.BLUETOOTH, "  characteristic is not found.");
            ret = false;
        } else {
            characteristic.setValue(aValue);

            characteristic.setWriteType(aWriteType);
            mBluetoothGatt.writeCharacteristic(characteristic, aWaitingType);

            ret = true;
        }
        return ret;
    }

    /**
     * 全項目対応か否かにより処理を振り分け、指定されたUUIDのServiceの指定されたUUIDのCharacteristicへ書き込み
     * 
     * @param aCharacteristicUuid 書き込み先のCharacteristicのUUID
     * @param aValue 書き込み値
     * @param aWriteType ライトタイプ
     * @param aAllFeaturesClass 全項目対応クラス
     * @return 発行されるかどうか true:正常 / false:異常
     */
    protected final boolean writeCharacteristic(GattUuid aCharacteristicUuid, byte[] aValue,
            int aWriteType, byte aAllFeaturesClass) {

        boolean ret;
        // The class byte picks the item in the all-features server and is ignored on the direct
        // path; on the server path, the UUID and write type are used only for the log.
        if (mAllFeaturesServer == null) { // 非全項目対応
            ret = writeCharacteristic(aCharacteristicUuid, aValue, aWriteType);
        } else { // 全項目対応
            Log.d(Log.Tag.BLUETOOTH, "post writeCharacteristic() UUID=" + aCharacteristicUuid
                    + ", value=" + Arrays.toString(aValue) + ", writeType=" + aWriteType
                    + ", allFeaturesClass=" + aAllFeaturesClass);
            mAllFeaturesServer.writeRequest(aAllFeaturesClass, aValue);
            // Reports success without checking that the characteristic exists, since the request
            // goes through the all-features server instead.
            ret = true;
        }
        return ret;
    }

    /**
     * 指定されたUUIDのServiceの指定されたUUIDのCharacteristicから読み込み
     * 
     * @param aCharacteristicUuid 読み込み対象のCharacteristicのUUID
     * @return 発行されるかどうか true:正常 / false:異常
     */
    protected final boolean readCharacteristic(GattUuid aCharacteristicUuid) {

        Log.d(Log.Tag.BLUETOOTH, "post readCharacteristic() UUID=" + aCharacteristicUuid);
        boolean ret;
        BluetoothGattCharacteristic characteristic = getCharacteristic(aCharacteristicUuid);
        if (characteristic == null) {
            Log.w(Log.Tag.BLUETOOTH, "  characteristic is not found.");
            ret = false;
        } else {
            // The value read is not returned here; it arrives later through onCharacteristicRead.
            mBluetoothGatt.readCharacteristic(characteristic);
            ret = true;
        }
        return ret;
    }

    /**
     * 全項目対応か否かにより処理を振り分け、指定されたUUIDのServiceの指定されたUUIDのCharacteristicから読み込み
     * 
     * @param aCharacteristicUuid 読み込み対象のCharacteristicのUUID
     * @param aAllFeaturesClass 全項目対応クラス
     * @return 発行されるかどうか true:正常 / false:異常
     */
    protected final boolean readCharacteristic(GattUuid aCharacteristicUuid, byte aAllFeaturesClass) {

        boolean ret;
        // Same routing rule as the class-byte write: the server gets only the class byte, and the
        // UUID is used just for logging.
        if (mAllFeaturesServer == null) { // 非全項目対応
            ret = readCharacteristic(aCharacteristicUuid);
        } else { // 全項目対応
            Log.d(Log.Tag.BLUETOOTH, "post readCharacteristic() UUID=" + aCharacteristicUuid
                    + ", allFeaturesClass=" + aAllFeaturesClass);
            mAllFeaturesServer.readRequest(aAllFeaturesClass);
            ret = true;
        }
        return ret;
    }

    /**
     * 指定されたUUIDのServiceの指定されたUUIDのCharacteristicの指定されたUUIDのDescriptorへ書き込み
     * 
     * @param aCharacteristicUuid 書き込み先のCharacteristicのUUID
     * @param aDescriptorUuid 書き込み先のDescriptorのUUID
     * @param aValue 書き込み値
     * @return 発行されるかどうか true:正常 / false:異常
     */
    protected final boolean writeDescriptor(GattUuid aCharacteristicUuid, GattUuid aDescriptorUuid,
            byte[] aValue) {

        Log.d(Log.Tag.BLUETOOTH, "post writeDescriptor() CharUUID=" + aCharacteristicUuid
                + ", DescUUID=" + aDescriptorUuid + ", value=" + Arrays.toString(aValue));
        // Stays false on either lookup miss, so a caller cannot tell a missing characteristic from
        // a missing descriptor; each case logs its own warning.
        boolean ret = false;
        BluetoothGattCharacteristic characteristic = getCharacteristic(aCharacteristicUuid);
        if (characteristic == null) {
            Log.w(Log.Tag.BLUETOOTH, "  characteristic is not found.");
        } else {
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(aDescriptorUuid
                    .getUuid());
            if (descriptor == null) {
                Log.w(Log.Tag.BLUETOOTH, "  descriptor is not found.");
            } else {
                // As with characteristics, the value is set on the descriptor object before the
                // write is posted.
                descriptor.setValue(aValue);
                mBluetoothGatt.writeDescriptor(descriptor);
                ret = true;
            }
        }
        return ret;
    }

    /* package */boolean onCharacteristicChanged(GattUuid aServiceUuid,
            GattUuid aCharacteristicUuid, byte[] aValue) {
        // The default hooks decline every event; a subclass overrides only the hooks it needs and
        // returns true for the events it recognizes.
        return false;
    }

    /* package */boolean onCharacteristicWrite(GattUuid aServiceUuid,
            GattUuid aCharacteristicUuid, int aStatus) {
        return false;
    }

    /* package */boolean onCharacteristicRead(GattUuid aServiceUuid,
            GattUuid aCharacteristicUuid, int aStatus, byte[] aValue) {
        // Receives the status and value of a completed read, which is the counterpart of
        // readCharacteristic.
        return false;
    }

    /* package */boolean onDescriptorWrite(GattUuid aServiceUuid,
            GattUuid aCharacteristicUuid, GattUuid aDescriptorUuid, int aStatus) {
        return false;
    }

}
