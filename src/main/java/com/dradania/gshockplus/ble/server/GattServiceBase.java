package com.dradania.gshockplus.ble.server;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;

import com.dradania.gshockplus.ble.common.BleConstants.GattUuid;
import com.dradania.gshockplus.util.Log;

import java.util.Arrays;

/**
 * GattServiceの実装に必要な共通処理をまとめた抽象クラス
 */
abstract class GattServiceBase {

    protected final int NOTIFICATION_MARGIN = 100;
    protected final int INDICATION_MARGIN = 300;

	private final BluetoothGattServer mBluetoothGattServer;

	/**
	 * コンストラクター
	 * @param aBluetoothGattServer BluetoothGattServerのインスタンス
	 */
	public GattServiceBase(final BluetoothGattServer aBluetoothGattServer) {
        // A subclass instance is bound to this one server for its lifetime. After the server is
        // closed the instance is discarded and never rebound.
        mBluetoothGattServer = aBluetoothGattServer;
	}

    /**
     * 該当するBLE GATTサービスの登録をリクエストする
     */
    abstract void requestRegisterService();

	/**
	 * 終了処理
	 */
	protected void close() {
	    // 必要なければ処理を実装する必要はなし
	}

    /**
     * onCharacteristicReadRequest()ハンドラ
     * @param aServiceUuid 対象サービスUUID
     * @param aCharacteristicUuid 対象Characteristic UUID
     * @param aDevice リクエスト送信元デバイス
     * @param aRequestId リクエストID
     * @return 処理を実行した場合にはtrueを返却する。
     */
    boolean onCharacteristicReadRequest(
            final GattUuid aServiceUuid, final GattUuid aCharacteristicUuid,
            BluetoothDevice aDevice, int aRequestId) {
        // Returning false by default means unhandled requests fall through to the next service,
        // and finally to the not-supported response.
        return false;
    }

    /**
     * onCharacteristicWriteRequest()ハンドラ
     * @param aServiceUuid 対象サービスUUID
     * @param aCharacteristicUuid 対象Characteristic UUID
     * @param aDevice リクエスト送信元デバイス
     * @param aRequestId リクエストID
     * @param aResponseNeeded レスポンスが必要な性質のリクエストかどうか。
     * @param aOffset オフセット
     * @param aValue リクエストの中身
     * @return 処理を実行した場合にはtrueを返却する。
     */
    boolean onCharacteristicWriteRequest(
            final GattUuid aServiceUuid, final GattUuid aCharacteristicUuid,
            BluetoothDevice aDevice, int aRequestId,
            boolean aResponseNeeded, int aOffset, byte[] aValue) {
        return false;
    }

    /**
     * onDescriptorReadRequest()ハンドラ
     * @param aServiceUuid 対象サービスUUID
     * @param aCharacteristicUuid 対象Characteristic UUID
     * @param aDescriptorUuid 対象Descriptor UUID
     * @param aDevice リクエスト送信元デバイス
     * @param aRequestId リクエストID
     * @return 処理を実行した場合にはtrueを返却する。
     */
    boolean onDescriptorReadRequest(
            final GattUuid aServiceUuid, final GattUuid aCharacteristicUuid,
            final GattUuid aDescriptorUuid, BluetoothDevice aDevice, int aRequestId) {
        return false;
    }

    /**
     * onDescriptorWriteRequest()ハンドラ
     * @param aServiceUuid 対象サービスUUID
     * @param aCharacteristicUuid 対象Characteristic UUID
     * @param aDescriptorUuid 対象Descriptor UUID
     * @param aDevice リクエスト送信元デバイス
     * @param aRequestId リクエストID
     * @param aResponseNeeded レスポンスが必要な性質のリクエストかどうか。
     * @param aOffset オフセット
     * @param aValue リクエストの中身
     * @return 処理を実行した場合にはtrueを返却する。
     */
    boolean onDescriptorWriteRequest(
            final GattUuid aServiceUuid, final GattUuid aCharacteristicUuid,
            final GattUuid aDescriptorUuid, BluetoothDevice aDevice,
            int aRequestId, boolean aResponseNeeded, int aOffset, byte[] aValue) {
        return false;
    }

    /**
     * BLE GATTサービスを登録する
     * @param aService サービス
     */
	protected final void addService(final BluetoothGattService aService) {
        // The platform registers services asynchronously. This call only starts registration.
        mBluetoothGattServer.addService(aService);
	}

    /**
     * サービスを取得する
     * @param aUuid サービスUUID
     * @return BluetoothGattService
     */
    protected final BluetoothGattService getService(final GattUuid aUuid) {
        // Returns null if the service has not been added to this server.
        return mBluetoothGattServer.getService(aUuid.getUuid());
    }

	/**
	 * Read/Writeの応答を送信する。
	 * @param aDevice 送信先デバイス
	 * @param aRequestId リクエストID
	 * @param aStatus ステータス
	 * @param aOffset オフセット
	 * @param aResponseValue 応答値
	 */
	protected final void sendResponse(BluetoothDevice aDevice, int aRequestId,
			int aStatus, int aOffset, byte[] aResponseValue) {
	    Log.d(Log.Tag.BLUETOOTH, "sendResponse() requestId=" + aRequestId + ", status=" + aStatus + ", offset=" + aOffset + ", responseValue=" + Arrays.toString(aResponseValue));
		// A handler that returns true from a request method must call this itself, since the
		// dispatcher sends nothing for claimed requests.
		mBluetoothGattServer.sendResponse(aDevice, aRequestId, aStatus, aOffset, aResponseValue);
	}


	/**
	 * キャラクタリスティックをIndication/Notificationで通知します。
	 *
	 * @param aDevice indication/notificationを送信するデバイス.
	 * @param aCharacteristic indication/notification対象のキャラクタリスティック
	 * @param aIndication true is indication, false is notification
	 *
	 * @return 成否、trueはリクエストが正常に送信されたのと、falseはリクエストの送信失敗
	 */
	protected final boolean notifyCharacteristicChanged(BluetoothDevice aDevice, BluetoothGattCharacteristic aCharacteristic, boolean aIndication) {
	    Log.d(Log.Tag.BLUETOOTH, "notifyCharacteristicChanged() UUID=" + aCharacteristic.getUuid() + ", indication=" + aIndication + ", value=" + Arrays.toString(aCharacteristic.getValue()));
	    // The result only reports whether the send was queued, not whether the remote received it.
	    // The value sent is whatever is currently set on the characteristic.
	    return mBluetoothGattServer.notifyCharacteristicChanged(aDevice, aCharacteristic, aIndication);
	}
}
