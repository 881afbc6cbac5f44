/*
 * Drives a Casio alert notification service on a connected watch through the shared GATT wrapper.
 * writeNewAlert packs a category id, a count and an encoded text into one New Alert characteristic
 * write. writeEnabledAlertNotificationControlPointIndication writes the Control Point's CCC
 * descriptor. Its outcome reaches registered listeners in one of two ways: from onDescriptorWrite
 * with aFindDescriptor true, or at once with false when the write could not be started.
 */
package com.dradania.gshockplus.ble.client;

import android.bluetooth.BluetoothGatt;

import com.dradania.gshockplus.ble.common.BleConstants;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RemoteCasioAlertNotificationService extends RemoteGattServiceBase {

    // New Alert category id
    public static final byte CATEGORY_ID_EMAIL_KEY = 1;            // Email
    public static final byte CATEGORY_ID_SMS_MMS_KEY = 1 + 4;      // SMS/MMS
    public static final byte CATEGORY_ID_INCOMING_CALL_KEY = 3;    // Incoming Call
    public static final byte CATEGORY_ID_SCHEDULE_KEY = 1 + 2 + 4; // Schedule
    public static final byte CATEGORY_ID_SNS_KEY = 1 + 4 + 8;      // SNS
    // New Alert string information max byte length
    public static final int MAX_BYTE_LENGTH_NEW_ALERT_STRING_INFORMATION = 18;
    // New Alert category id & count
    private static final int BYTE_LENGTH_NEW_ALERT_CATEGORY_ID_AND_NUMBER = 2;
    private static final int NEW_ALERT_CATEGORY_ID_INDEX = 0;
    private static final int NEW_ALERT_NUMBER_INDEX = 1;

    /**
     * A copy-on-write list lets listeners be added or removed from other threads, or from inside a
     * callback, without breaking an iteration that is in progress.
     */
    private final List<IRemoteCasioAlertNotificationServiceListener> mListeners =
            new CopyOnWriteArrayList<>();

    public RemoteCasioAlertNotificationService(final BluetoothGattWrapper aBluetoothGatt,
                                               final GshockplusUtil.DeviceType aDeviceType) {
        super(aBluetoothGatt, aDeviceType, BleConstants.GattUuid.CASIO_ALERT_NOTIFICATION_SERVICE);
    }

    public void addListener(final IRemoteCasioAlertNotificationServiceListener aListener) {
        mListeners.add(aListener);
    }

    public void removeListener(final IRemoteCasioAlertNotificationServiceListener aListener) {
        mListeners.remove(aListener);
    }

    private void notifyOnWriteAlertNotificationControlPointCcc(final int aStatus, boolean aFindDescriptor) {
        // Iterates a snapshot, so a listener that adds or removes listeners during its callback
        // does not change who is notified in this round.
        List<IRemoteCasioAlertNotificationServiceListener> clone = new ArrayList<>(mListeners);
        for (IRemoteCasioAlertNotificationServiceListener listener : clone) {
            listener.onWriteAlertNotificationControlPointCcc(aStatus, aFindDescriptor);
        }
    }

    @Override
    boolean onDescriptorWrite(BleConstants.GattUuid aServiceUuid, BleConstants.GattUuid aCharacteristicUuid,
                              BleConstants.GattUuid aDescriptorUuid, final int aStatus) {
        // Reports true only when service, characteristic and descriptor all match, so the caller
        // can tell this write was handled here; any other descriptor write returns false and is
        // left alone.
        boolean result = false;
        if (aServiceUuid == BleConstants.GattUuid.CASIO_ALERT_NOTIFICATION_SERVICE
            && aCharacteristicUuid == BleConstants.GattUuid.ALERT_NOTIFICATION_CONTROL_POINT
            && aDescriptorUuid == BleConstants.GattUuid.CCC)
        {
            notifyOnWriteAlertNotificationControlPointCcc(aStatus, true);
            result = true;
        }
        return result;
    }

    /**
     * Alert Notification Control Point characteristic indicationの有効を設定する
     *
     * @param aEnable Alert Notification Control Point characteristic indicationを有効にするか
     */
    public void writeEnabledAlertNotificationControlPointIndication(boolean aEnable) {
        // With aEnable false, the disable value defined in BleConstants is written instead of the
        // indication value.
        final byte[] value = aEnable
                ? BleConstants.ENABLE_INDICATION_VALUE
                : BleConstants.DISABLE_NOTIFICATION_VALUE;
        boolean success = writeDescriptor(BleConstants.GattUuid.ALERT_NOTIFICATION_CONTROL_POINT,
                BleConstants.GattUuid.CCC, value);
        Log.d(Log.Tag.BLUETOOTH,
                "writeEnabledAlertNotificationControlPointIndication() success=" + success);
        // Listeners still receive a result when the write cannot start; aFindDescriptor false
        // separates this path from the onDescriptorWrite path.
        if (!success) {
            // Status reported when the descriptor write could not be started
            notifyOnWriteAlertNotificationControlPointCcc(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED, false);
        }
    }

    public void writeNewAlert(final byte aCategoryId, final byte aNumber, final String aInformation) {
        // The text is encoded with MAX_BYTE_LENGTH_NEW_ALERT_STRING_INFORMATION passed as the byte
        // limit, and that limit sets the payload size.
        byte[] informationBytes = GshockplusUtil.getBytes(aInformation, MAX_BYTE_LENGTH_NEW_ALERT_STRING_INFORMATION);
        // The payload is the category id at index 0, the count at index 1, then the text bytes.
        // For example, 5 text bytes give a 7-byte value.
        byte[] value = new byte[BYTE_LENGTH_NEW_ALERT_CATEGORY_ID_AND_NUMBER + informationBytes.length];
        value[NEW_ALERT_CATEGORY_ID_INDEX] = aCategoryId;
        value[NEW_ALERT_NUMBER_INDEX] = aNumber;
        // The text bytes are shifted by the two header bytes so they never overwrite the category
        // id or the count.
        for (int i = 0; i < informationBytes.length; i++) {
            value[i + BYTE_LENGTH_NEW_ALERT_CATEGORY_ID_AND_NUMBER] = informationBytes[i];
        }
        // Success is only logged and is not returned or passed to listeners, so callers cannot see
        // whether the write started.
        final boolean success = writeCharacteristic(BleConstants.GattUuid.NEW_ALERT, value,
                1,
                RemoteCasioAllFeaturesServer.CLASS_C_ALERT_NOTIFICATION_NEW_ALERT);
        Log.d(Log.Tag.BLUETOOTH, "writeNewAlert() success=" + success);
    }

    public interface IRemoteCasioAlertNotificationServiceListener {
        void onWriteAlertNotificationControlPointCcc(final int aStatus, boolean aFindDescriptor);
    }
}
