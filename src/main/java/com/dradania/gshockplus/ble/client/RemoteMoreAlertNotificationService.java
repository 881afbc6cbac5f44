/*
 * Builds byte payloads for the two alert characteristics of a GATT service and writes them through
 * the base class. It also passes write results for the long-form characteristic on to registered
 * listeners. writeMoreAlert right-aligns a short string behind a dot and three zero header bytes.
 * writeMoreAlertForLong packs a pattern byte, a category, a number and a capped string. A write
 * result reaches listeners from onCharacteristicWrite, or at once with GATT_REQUEST_NOT_SUPPORTED
 * when the long write cannot be queued. The listener list is copy-on-write, so listeners may be
 * added or removed while a notification is running.
 */
package com.dradania.gshockplus.ble.client;

import android.bluetooth.BluetoothGatt;

import com.dradania.gshockplus.ble.common.BleConstants.GattUuid;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.GshockplusUtil.DeviceType;
import com.dradania.gshockplus.util.Log;
import com.dradania.gshockplus.util.Log.Tag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Client object to access GATT Server which has
 * More Alert Notification Service.
 *
 */
public class RemoteMoreAlertNotificationService extends RemoteGattServiceBase {

    /** 値が null のときの More Alert Value のデータ長。 */
    private static final int BYTE_LENGTH_MORE_ALERT_OTHRE_VALUE = 4;
    /** More Alert Value の最大文字数。 */
    private static final int BYTE_LENGTH_MORE_ALERT_VALUE = 6;
    /** More Alert For Long Value のデータ長オフセット(識別子分)。 */
    private static final int BYTE_LENGTH_MORE_ALERT_FOR_LONG_OTHER_INFORMATION = 3;

    /** More Alert For Long の情報文字列の最大バイト長。 */
    public static final int MAX_BYTE_LENGTH_MORE_ALERT_FOR_LONG_STRING_INFORMATION = 17;

    /** pattern time。 */
    private static final byte MORE_ALERT_FOR_LONG_ALERT_PATTERN_AND_TIME = 0x00;

    /** 曲名のカテゴリID。 */
    public static final byte MORE_ALERT_FOR_LONG_CATEGORY_ID_NAME_OF_A_SONG = 0x0A;

    /** パターンと時間のIndex。 */
    private static final int MORE_ALERT_FOR_LONG_ALERT_PATTERN_AND_TIME_INDEX = 0x00;

    /** カテゴリIDのIndex。 */
    private static final int MORE_ALERT_FOR_LONG_ALERT_CATEGORY_ID_INDEX = 0x01;

    /** 番号のIndex。 */
    private static final int MORE_ALERT_FOR_LONG_ALERT_NUMBER_INDEX = 0x02;

    /** 登録されたリスナー。 */
    private final List<IRemoteMoreAlertNotificationServiceListener> mListeners =
            new CopyOnWriteArrayList<IRemoteMoreAlertNotificationServiceListener>();

    /**
     * Creates.
     * @param aBluetoothGatt Once connection with GATT server is established,
     * this must be prepared.
     * @param aDeviceType device type
     */
    public RemoteMoreAlertNotificationService(BluetoothGattWrapper aBluetoothGatt
            , DeviceType aDeviceType) {
        // Binds this client to the More Alert Notification service UUID, which
        // onCharacteristicWrite checks again before it handles a callback.
        super(aBluetoothGatt, aDeviceType, GattUuid.MORE_ALERT_NOTIFICATION_SERVICE);
    }

    public void addListener(IRemoteMoreAlertNotificationServiceListener aListener) {
        mListeners.add(aListener);
    }

    public void removeListener(IRemoteMoreAlertNotificationServiceListener aListener) {
        mListeners.remove(aListener);
    }

    private void notifyOnWriteMoreAlertForLong(int aStatus) {
        // Iterates over a snapshot, so a listener that adds or removes listeners from inside its
        // callback does not change who is called in this round.
        List<IRemoteMoreAlertNotificationServiceListener> listeners =
                new ArrayList<IRemoteMoreAlertNotificationServiceListener>(mListeners);
        for (IRemoteMoreAlertNotificationServiceListener listener : listeners) {
            listener.onWriteMoreAlertForLong(aStatus);
        }
    }

    @Override
    boolean onCharacteristicWrite(GattUuid aServiceUuid, GattUuid aCharacteristicUuid
            , int aStatus) {

        boolean processed = false;
        // Only writes to MORE_ALERT_FOR_LONG are consumed and reported. A completed write to
        // MORE_ALERT returns false and reaches no listener here.
        if ((aServiceUuid == GattUuid.MORE_ALERT_NOTIFICATION_SERVICE)
                && (aCharacteristicUuid == GattUuid.MORE_ALERT_FOR_LONG)) {
            notifyOnWriteMoreAlertForLong(aStatus);
            processed = true;
        }
        return processed;
    }

    /**
     * More Alert Characteristic へ書き込む
     * @param aValue 書き込む値。
     */
    public void writeMoreAlert(String aValue) {
        boolean success = false;
        int length = 0;
        byte[] data = null;
        // A null value sends four zero bytes instead of a string.
        if (aValue == null) {
            data = new byte[BYTE_LENGTH_MORE_ALERT_OTHRE_VALUE];
            Arrays.fill(data, (byte) 0x00);
        } else {
            length = aValue.length();

            // The limit counts Java chars, not encoded bytes. A longer value is logged and
            // dropped, and nothing is written or reported.
            if (length > BYTE_LENGTH_MORE_ALERT_VALUE) {
                Log.w(Tag.BLUETOOTH, "invalid value = " + aValue);
                return;
            }
            // Right-aligns the value in a six-character field behind a dot. For example, "AB"
            // becomes a dot, four spaces, then "AB", which is seven characters.
            StringBuilder sb = new StringBuilder(BYTE_LENGTH_MORE_ALERT_VALUE + 1);
            sb.append(".");
            for (int i = 0; i < BYTE_LENGTH_MORE_ALERT_VALUE - length; i++) {
                sb.append(" ");
            }
            sb.append(aValue);

            aValue = sb.toString();
            final byte[] tempData = GshockplusUtil.getBytes(aValue);
            // The first three bytes stay zero, and the encoded string follows at offset 3. If "AB"
            // encodes to seven bytes, the payload is ten bytes long.
            data = new byte[tempData.length + BYTE_LENGTH_MORE_ALERT_FOR_LONG_OTHER_INFORMATION];
            Arrays.fill(data, (byte) 0x00);
            for (int i = 0; i < tempData.length; i++) {
                data[i + BYTE_LENGTH_MORE_ALERT_FOR_LONG_OTHER_INFORMATION] = tempData[i];
            }
        }
        // The result is only logged. Unlike writeMoreAlertForLong, a failed queue here does not
        // notify listeners.
        success =
                writeCharacteristic(GattUuid.MORE_ALERT, data, 1, RemoteCasioAllFeaturesServer.CLASS_MORE_ALERT_NOTIFICATION_MORE_ALERT);
        Log.d(Tag.BLUETOOTH, "writeMoreAlert() success=" + success);
    }

    /**
     * More Alert For Long Characteristic へ書き込む
     * @param aCategoryId カテゴリID。
     * @param aNumber カテゴリ番号。
     * @param aInformation 情報文字列。
     */
    public void writeMoreAlertForLong(byte aCategoryId, byte aNumber, String aInformation){
        byte[] tData = null;
        // The 17-byte cap is handed to the conversion along with the string.
        tData = GshockplusUtil.getBytes(aInformation,
                MAX_BYTE_LENGTH_MORE_ALERT_FOR_LONG_STRING_INFORMATION);
        // Layout: byte 0 is the pattern/time byte (0x00), byte 1 is the category, byte 2 is the
        // number, and the string bytes start at 3. A song name with number 1 starts 00 0A 01.
        byte[] data = new byte[tData.length
                               + BYTE_LENGTH_MORE_ALERT_FOR_LONG_OTHER_INFORMATION];
        data[MORE_ALERT_FOR_LONG_ALERT_PATTERN_AND_TIME_INDEX]
             = MORE_ALERT_FOR_LONG_ALERT_PATTERN_AND_TIME;

        data[MORE_ALERT_FOR_LONG_ALERT_CATEGORY_ID_INDEX] = aCategoryId;

        data[MORE_ALERT_FOR_LONG_ALERT_NUMBER_INDEX] = aNumber;
        for (int i = 0; i < tData.length; i++) {
            data[i + BYTE_LENGTH_MORE_ALERT_FOR_LONG_OTHER_INFORMATION] = tData[i];
        }
        boolean success =
                writeCharacteristic(GattUuid.MORE_ALERT_FOR_LONG, data, 2, RemoteCasioAllFeaturesServer.CLASS_MORE_ALERT_NOTIFICATION_MORE_ALERT_FOR_LONG);
        Log.d(Tag.BLUETOOTH, "writeMoreAlertForLong() success=" + success);

        // Listeners waiting for a write result still get one status, because no write callback
        // will follow for a request that was never queued.
        if (success == false) {
            // 書き込むキューが出来なかったので、レスポンスしたフリをする。
            notifyOnWriteMoreAlertForLong(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
        }
    }



    /** リモートMore Alert Notificationサービスのリスナー。 */
    public interface IRemoteMoreAlertNotificationServiceListener{
        /**
         * Call when onCharacteristicWrite() is called with More Alert For Long UUID.
         * @param aStatus "Status of writing characteristic, BluetoothGatt.GATT_* "
         */
        void onWriteMoreAlertForLong(int aStatus);
    }
}
