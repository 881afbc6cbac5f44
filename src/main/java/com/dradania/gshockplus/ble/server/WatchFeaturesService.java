package com.dradania.gshockplus.ble.server;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;

import com.dradania.gshockplus.ble.common.BleConstants;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watch Features Service.
 */
public class WatchFeaturesService extends GattServiceBase {
    /** Maximum length of Convoy one data. */
    public static final int CONVOY_ONE_DATA_MAX_LENGTH = 20;

    /** Wait time of a write request of WFS/Data Request SP. */
    private static final int WAIT_TIME_WRITE_REQUEST_DATA_REQUEST_SP = 5 * 1000;

    // WFS/Data Request SP
    /** Offset of Data Request SP's commands. */
    private static final int WFS_DRSP_COMMANDS_OFFSET = 0;

    /** Offset of Data Request SP's categories. */
    private static final int WFS_DRSP_CATEGORIES_OFFSET = 1;

    /** First offset of Data Request SP's length. */
    private static final int WFS_DRSP_LENGTH_FIRST_OFFSET = 2;
    /** Second offset of Data Request SP's length. */
    private static final int WFS_DRSP_LENGTH_SECOND_OFFSET = 3;
    /** Third offset of Data Request SP's length. */
    private static final int WFS_DRSP_LENGTH_THIRD_OFFSET = 4;

    /** First offset of Data Request SP's unit. */
    private static final int WFS_DRSP_UNIT_FIRST_OFFSET = 5;
    /** Second offset of Data Request SP's unit. */
    private static final int WFS_DRSP_UNIT_SECOND_OFFSET = 6;

    /** Start transaction command of Data Request SP. */
    private static final byte WFS_DRSP_COMMANDS_START_TRANSACTION = 0x00;
    /** End transaction command of Data Request SP. */
    private static final byte WFS_DRSP_COMMANDS_END_TRANSACTION = 0x04;

    /** Destination data categories of Data Request SP. */
    public static final byte WFS_DRSP_CATEGORIES_DST_DATA = 0x02;

    /** Bit mask of length bit of Data Request SP. */
    private static final int WFS_DRSP_LENGTH_BIT_MASK = 0xFF;

    /** First bit shift of length bit of Data Request SP. */
    private static final int WFS_DRSP_LENGTH_FIRST_BIT_SHIFT = 0;

    /** Second bit shift of length bit of Data Request SP. */
    private static final int WFS_DRSP_LENGTH_SECOND_BIT_SHIFT = 8;

    /** Third bit shift of length bit of Data Request SP. */
    private static final int WFS_DRSP_LENGTH_THIRD_BIT_SHIFT = 16;

    /** Bit mask of unit bit of Data Request SP. */
    private static final int WFS_DRSP_UNIT_BIT_MASK = 0xFF;

    /** First bit shift of unit bit of Data Request SP. */
    private static final int WFS_DRSP_UNIT_FIRST_BIT_SHIFT = 0;

    /** Second bit shift of unit bit of Data Request SP. */
    private static final int WFS_DRSP_UNIT_SECOND_BIT_SHIFT = 8;

    /**
     * CCCD value of WFS/Data Request SP's descriptor.
     */
    private static volatile byte[] sDataRequestSPCccDescVal = new byte[] { 0x00, 0x00 };

    /**
     * CCCD value of WFS/Convoy's descriptor.
     */
    private static volatile byte[] sConvoyCccDescVal = new byte[] { 0x00, 0x00 };

    /** Listener of Watch Features Service. */
    private final List<IWatchFeatureServiceListener> mListeners =
            new CopyOnWriteArrayList<IWatchFeatureServiceListener>();

    /** GATT Server Service. */
    private final GattServerService mGattServerService;

    /** Handler. */
    private final Handler mServiceHandler;

    /**
     * Constructor.
     * @param aBluetoothGattServer Bluetooth GATT server.
     * @param aGattServerService GATT Server Service.
     * @param aServiceHandler Handler.
     */
    public WatchFeaturesService(BluetoothGattServer aBluetoothGattServer,
            GattServerService aGattServerService,
            Handler aServiceHandler) {
        super(aBluetoothGattServer);
        mGattServerService = aGattServerService;
        mServiceHandler = aServiceHandler;
    }

    @Override
    void requestRegisterService() {
        // Service
        final BluetoothGattService watchFeaturesService =
                new BluetoothGattService(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE.getUuid(),
                        BluetoothGattService.SERVICE_TYPE_PRIMARY);

        // WFS/Data Request SP
        final BluetoothGattCharacteristic dataRequestSP =
                new BluetoothGattCharacteristic(BleConstants.GattUuid.CASIO_DATA_REQUEST_SP.getUuid(),
                        BluetoothGattCharacteristic.PROPERTY_INDICATE | BluetoothGattCharacteristic.PROPERTY_WRITE,
                        BluetoothGattCharacteristic.PERMISSION_WRITE);
        final BluetoothGattDescriptor dataRequestSPCCC =
                new BluetoothGattDescriptor(BleConstants.GattUuid.CCC.getUuid(),
                        BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
        // The value starts empty, and indicateDataRequestSP sets it before each indication.
        dataRequestSP.setValue(new byte[0]);
        // The CCCD values are static, so each registration resets them to the default. Reads
        // answer from these fields, not from the descriptor object.
        sDataRequestSPCccDescVal = BleConstants.DEFAULT_CCC_VALUE;
        dataRequestSPCCC.setValue(sDataRequestSPCccDescVal);
        dataRequestSP.addDescriptor(dataRequestSPCCC);

        // WFS/Convoy
        final BluetoothGattCharacteristic convoy =
                new BluetoothGattCharacteristic(BleConstants.GattUuid.CASIO_CONVOY.getUuid(),
                        BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                        0);
        final BluetoothGattDescriptor convoyCCC =
                new BluetoothGattDescriptor(BleConstants.GattUuid.CCC.getUuid(),
                        BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
        // The same reset is applied for Convoy. The characteristic has no permissions, so a client
        // can only subscribe to it and never read or write its value directly.
        sConvoyCccDescVal = BleConstants.DEFAULT_CCC_VALUE;
        convoyCCC.setValue(sConvoyCccDescVal);
        convoy.addDescriptor(convoyCCC);

        // Add characteristic to a service
        watchFeaturesService.addCharacteristic(dataRequestSP);
        watchFeaturesService.addCharacteristic(convoy);

        // Register service
        addService(watchFeaturesService);
    }

    /**
     * Close.
     */
    @Override
    protected void close() {
    }

    // ----------------------------------------------------------
    // Override method of callback

    /**
     * Called when a remote client has requested to write a local characteristic.
     * @param aServiceUuid Service UUID.
     * @param aCharacteristicUuid Characteristic UUID.
     * @param aDevice BLE device.
     * @param aRequestId Request id.
     * @param aResponseNeeded Response is needed or not.
     * @param aOffset Offset.
     * @param aValue Values
     * @return Process is done or not.
     */
    @Override
    boolean onCharacteristicWriteRequest(final BleConstants.GattUuid aServiceUuid,
            final BleConstants.GattUuid aCharacteristicUuid,
            final BluetoothDevice aDevice,
            final int aRequestId,
            final boolean aResponseNeeded,
            final int aOffset,
            final byte[] aValue) {
        boolean ret = false;

        // This is only handled for Data Request SP in this service. Returning false lets other
        // services take the request.
        if (aServiceUuid == BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE
                && aCharacteristicUuid == BleConstants.GattUuid.CASIO_DATA_REQUEST_SP) {
            onWriteRequestDataRequestSP(aValue);

            // The response echoes the written value and offset. It is sent only after listeners
            // have run synchronously.
            if (aResponseNeeded) {
                sendResponse(aDevice,
                        aRequestId,
                        BluetoothGatt.GATT_SUCCESS,
                        aOffset,
                        aValue);
            }

            ret = true;
        }

        return ret;
    }

    /**
     * Called when a remote client has requested to read a local descriptor.
     * @param aServiceUuid Service UUID.
     * @param aCharacteristicUuid Characteristic UUID.
     * @param aDescriptorUuid Descriptor UUID.
     * @param aDevice BLE device.
     * @param aRequestId Request id.
     * @return Process is done or not.
     */
    @Override
    boolean onDescriptorReadRequest(final BleConstants.GattUuid aServiceUuid,
            final BleConstants.GattUuid aCharacteristicUuid,
            final BleConstants.GattUuid aDescriptorUuid,
            final BluetoothDevice aDevice,
            final int aRequestId) {
        boolean ret = false;
        byte[] responseValue = null;

        if (aServiceUuid == BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE
                && aCharacteristicUuid == BleConstants.GattUuid.CASIO_DATA_REQUEST_SP
                && aDescriptorUuid == BleConstants.GattUuid.CCC) {
            // Answered from the stored static value, so a read reflects the last client write or
            // the registration default.
            responseValue = sDataRequestSPCccDescVal;
        } else if (aServiceUuid == BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE
                && aCharacteristicUuid == BleConstants.GattUuid.CASIO_CONVOY
                && aDescriptorUuid == BleConstants.GattUuid.CCC) {
            responseValue = sConvoyCccDescVal;
        }

        // Unknown descriptors get no response here and return false.
        if (responseValue != null) {
            sendResponse(aDevice,
                    aRequestId,
                    BluetoothGatt.GATT_SUCCESS,
                    0,
                    responseValue);
            ret = true;
        }

        return ret;
    }

    /**
     * Called when a remote client has requested to write a local descriptor.
     * @param aServiceUuid Service UUID.
     * @param aCharacteristicUuid Characteristic UUID.
     * @param aDescriptorUuid Descriptor UUID.
     * @param aDevice BLE device.
     * @param aRequestId Request id.
     * @param aResponseNeeded Response is needed or not.
     * @param aOffset Offset.
     * @param aValue Values.
     */
    @Override
    boolean onDescriptorWriteRequest(final BleConstants.GattUuid aServiceUuid,
            final BleConstants.GattUuid aCharacteristicUuid,
            final BleConstants.GattUuid aDescriptorUuid,
            final BluetoothDevice aDevice,
            final int aRequestId,
            final boolean aResponseNeeded,
            final int aOffset,
            final byte[] aValue) {
        boolean ret = false;

        if (aServiceUuid == BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE
                && aCharacteristicUuid == BleConstants.GattUuid.CASIO_DATA_REQUEST_SP
                && aDescriptorUuid == BleConstants.GattUuid.CCC) {
            // The stored CCCD value is taken from the write offset onward, and that is what later
            // reads of this descriptor return.
            sDataRequestSPCccDescVal = GshockplusUtil.getSubByteArray(aOffset, aValue);
            ret = true;
        } else if (aServiceUuid == BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE
                && aCharacteristicUuid == BleConstants.GattUuid.CASIO_CONVOY
                && aDescriptorUuid == BleConstants.GattUuid.CCC) {
            sConvoyCccDescVal = GshockplusUtil.getSubByteArray(aOffset, aValue);
            ret = true;
        }

        // A response is sent only for the two CCCDs this service owns.
        if (ret && aResponseNeeded) {
            sendResponse(aDevice,
                    aRequestId,
                    BluetoothGatt.GATT_SUCCESS,
                    aOffset,
                    aValue);
        }

        return ret;
    }

    // ----------------------------------------------------------
    // public method

    /**
     * Add listener.
     * @param aListener Listener
     */
    public void addListener(final IWatchFeatureServiceListener aListener) {
        mListeners.add(aListener);
    }

    /**
     * Remove listener.
     * @param aListener Listener
     */
    public void removeListener(final IWatchFeatureServiceListener aListener) {
        mListeners.remove(aListener);
    }

    // ----------------------------------------------------------
    // private method

    /**
     * Notify to listener onWriteRequestDataRequestSP
     * @param aCommands Commands
     * @param aCategories Categories
     * @param aLength Data length
     * @param aUnit Data unit
     */
    private void notifyOnWriteRequestDataRequestSP(final byte aCommands,
            final byte aCategories,
            final int aLength,
            final int aUnit) {
        // Listeners are iterated over a snapshot, so a listener may remove itself, as the
        // sendConvoyData callback does, while being notified.
        final List<IWatchFeatureServiceListener> listeners = new ArrayList<IWatchFeatureServiceListener>(mListeners);
        for (IWatchFeatureServiceListener listener : listeners) {
            listener.onWriteRequestDataRequestSP(aCommands, aCategories, aLength, aUnit);
        }
    }


    /**
     * Indicate a value of Data Request SP.
     * @param aCommands Commands
     * @param aCategories Categories
     * @param aLength Data length
     * @param aUnit Data unit
     * @return Process is done or not.
     */
    private boolean indicateDataRequestSP(final byte aCommands,
            final byte aCategories,
            final int aLength,
            final int aUnit) {
        boolean ret = false;
        Log.d(Log.Tag.BLUETOOTH, "indicateDataRequestSP() commands=" + aCommands
                + ", categories=" + aCategories
                + ", length=" + aLength
                + ", unit=" + aUnit);

        // Connection device
        BluetoothDevice device = mGattServerService.getGattClientService().getConnectionDevice();
        // Without a connected client nothing is sent and false is returned. sendConvoyData then
        // reports failure.
        if (device == null) {
            Log.w(Log.Tag.BLUETOOTH, "Connected device is not found.");
        } else {
            // WFS
            BluetoothGattService service = getService(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE);
            if (service == null) {
                Log.w(Log.Tag.BLUETOOTH, "Watch Feature Service is not found.");
            } else {
                // WFS/Data Request SP
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(BleConstants.GattUuid.CASIO_DATA_REQUEST_SP.getUuid());
                if (characteristic == null) {
                    Log.w(Log.Tag.BLUETOOTH, "WFS/Data Request SP is not found.");
                } else {
                    // Builds the 7-byte Data Request SP frame: byte 0 is the command, byte 1 the
                    // category, bytes 2-4 the length as 24 bits low byte first, and bytes 5-6 the
                    // unit as 16 bits low byte first. For example, a length of 300 (0x00012C) is
                    // sent as 2C 01 00. Length bits above 24 and unit bits above 16 are dropped.
                    final byte[] value = new byte[] {
                            aCommands, // (WFS_DRSP_COMMANDS_OFFSET)
                            aCategories, // (WFS_DRSP_CATEGORIES_OFFSET)
                            (byte) ((aLength >>> WFS_DRSP_LENGTH_FIRST_BIT_SHIFT) & WFS_DRSP_LENGTH_BIT_MASK),
                            (byte) ((aLength >>> WFS_DRSP_LENGTH_SECOND_BIT_SHIFT) & WFS_DRSP_LENGTH_BIT_MASK),
                            (byte) ((aLength >>> WFS_DRSP_LENGTH_THIRD_BIT_SHIFT) & WFS_DRSP_LENGTH_BIT_MASK),
                            (byte) ((aUnit >>> WFS_DRSP_UNIT_FIRST_BIT_SHIFT) & WFS_DRSP_UNIT_BIT_MASK),
                            (byte) ((aUnit >>> WFS_DRSP_UNIT_SECOND_BIT_SHIFT) & WFS_DRSP_UNIT_BIT_MASK)
                    };
                    characteristic.setValue(value);

                    // Data Request SP is sent as an indication (confirm = true), which matches its
                    // INDICATE property.
                    ret = notifyCharacteristicChanged(device, characteristic, true);
                    Log.d(Log.Tag.BLUETOOTH, "indicateDataRequestSP() ret=" + ret);
                }
            }
        }

        return ret;
    }

    /**
     * When a write request of WFS/Data Request SP is done.
     * @param aValue Value
     */
    private void onWriteRequestDataRequestSP(final byte[] aValue) {
        // A null or empty write is ignored and no listener is called. The write response is still
        // sent by the caller.
        if (aValue != null && aValue.length != 0) {
            byte commands = -1;
            // Frames may be shorter than 7 bytes. A missing command or category is reported as -1,
            // and listeners are still called for any frame that is not empty.
            if (aValue.length >= WFS_DRSP_COMMANDS_OFFSET + 1) {
                commands = aValue[WFS_DRSP_COMMANDS_OFFSET];
            }

            byte categories = -1;
            if (aValue.length >= WFS_DRSP_CATEGORIES_OFFSET + 1) {
                categories = aValue[WFS_DRSP_CATEGORIES_OFFSET];
            }

            int length = 0;
            // The length is decoded only when bytes 2-4 are all present, so a frame of 2 to 4
            // bytes reports a length of 0. The result is the inverse of the packing in
            // indicateDataRequestSP, and the masks keep each byte unsigned. For example, 2C 01 00
            // gives 300.
            if (aValue.length >= WFS_DRSP_LENGTH_THIRD_OFFSET + 1) {
                int firstVal = aValue[WFS_DRSP_LENGTH_FIRST_OFFSET] & 0xFF;
                int secondVal = aValue[WFS_DRSP_LENGTH_SECOND_OFFSET] & 0xFF;
                int thirdVal = aValue[WFS_DRSP_LENGTH_THIRD_OFFSET] & 0xFF;
                length = firstVal << WFS_DRSP_LENGTH_FIRST_BIT_SHIFT
                        | secondVal << WFS_DRSP_LENGTH_SECOND_BIT_SHIFT
                        | thirdVal << WFS_DRSP_LENGTH_THIRD_BIT_SHIFT;
            }

            int unit = 0;
            // The unit is decoded only when both bytes 5 and 6 are present, so a frame shorter
            // than 7 bytes reports a unit of 0.
            if (aValue.length >= WFS_DRSP_UNIT_SECOND_OFFSET + 1) {
                int firstVal = aValue[WFS_DRSP_UNIT_FIRST_OFFSET] & 0xFF;
                int secondVal = aValue[WFS_DRSP_UNIT_SECOND_OFFSET] & 0xFF;
                unit = firstVal << WFS_DRSP_UNIT_FIRST_BIT_SHIFT
                        | secondVal << WFS_DRSP_UNIT_SECOND_BIT_SHIFT;
            }

            // Every parsed write reaches every listener, whatever its command or category. A
            // pending sendConvoyData callback therefore completes on the first such write.
            notifyOnWriteRequestDataRequestSP(commands, categories, length, unit);
        }
    }

    /**
     * Notification a value of Convoy.
     * @param aValue Value
     * @return Process is done or not.
     */
    private boolean notificationConvoy(final byte[] aValue) {
        boolean ret = false;
        Log.d(Log.Tag.BLUETOOTH, "notificationConvoy() value=" + Arrays.toString(aValue));

        // Connection device
        BluetoothDevice device = mGattServerService.getGattClientService().getConnectionDevice();
        if (device == null) {
            Log.w(Log.Tag.BLUETOOTH, "Connected device is not found.");
        } else {
            // WFS
            BluetoothGattService service = getService(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE);
            if (service == null) {
                Log.w(Log.Tag.BLUETOOTH, "Watch Feature Service is not found.");
            } else {
                // WFS/Convoy
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(BleConstants.GattUuid.CASIO_CONVOY.getUuid());
                if (characteristic == null) {
                    Log.w(Log.Tag.BLUETOOTH, "WFS/Convoy is not found.");
                } else {
                    characteristic.setValue(aValue);

                    // Convoy is sent as a notification (confirm = false), which matches its NOTIFY
                    // property. Callers split data into chunks, and CONVOY_ONE_DATA_MAX_LENGTH
                    // gives the chunk size limit.
                    ret = notifyCharacteristicChanged(device, characteristic, false);
                    Log.d(Log.Tag.BLUETOOTH, "notificationConvoy() ret=" + ret);
                }
            }
        }

        return ret;
    }

    /**
     * Send Convoy data.
     * @param aCategories Destination data category you want to send.
     * @param aData Data you want to send.
     * @param aListener The listener that gets the sending result.
     */
    public void sendConvoyData(final byte aCategories, final List<byte[]> aData,
            final ISendConvoyDataListener aListener) {
        // Calculated total data size
        int totalLength = 0;
        // The total byte count is announced in the start and end frames. An empty list gives 0 and
        // goes straight to the end indication after the first delay. A null element or a null list
        // throws here.
        for (byte[] rowData : aData) {
            totalLength = totalLength + rowData.length;
        }
        // This is a final copy so the anonymous Runnable can use the total in the end frame.
        final int fLength = totalLength;

        // indicate DataRequestSP
        boolean indicationSuccess = indicateDataRequestSP(WFS_DRSP_COMMANDS_START_TRANSACTION,
                aCategories, totalLength, 0);
        // If the start indication fails, no chunk is sent and failure is reported at once.
        if (!indicationSuccess) {
            Log.w(Log.Tag.BLUETOOTH, "Failed to indicate Data Request SP.");
            aListener.onSendConvoyData(false);
            return;
        }

        // Send convoy to client
        mServiceHandler.postDelayed(new Runnable() {
            private int mDataIndex = 0;

            @Override
            public void run() {
                // mDataIndex lives in this Runnable, so each transfer walks its own list. One
                // chunk is sent per run, and run is reposted until every chunk is sent.
                if (mDataIndex < aData.size()) {
                    // Notification to Convoy
                    boolean notificationSuccess = notificationConvoy(aData.get(mDataIndex));
                    // A failed notification reports failure and does not repost, so the remaining
                    // chunks and the end indication are never sent.
                    if (!notificationSuccess) {
                        Log.w(Log.Tag.BLUETOOTH, "Failed to notification Convoy.");
                        aListener.onSendConvoyData(false);
                    } else {
                        mDataIndex++;
                        // Later chunks are spaced 100 ms apart. The first chunk follows the start
                        // indication after 300 ms.
                        mServiceHandler.postDelayed(this, 100);
                    }
                } else {
                    // Watch transmission completion notice
                    final IDataRequestSPCallback callback = new IDataRequestSPCallback() {

                        // This object is both the reply listener and the timeout task. Whichever
                        // runs first cancels the other, so onSendConvoyData is reported only once
                        // per transfer.
                        @Override
                        public void onWriteRequestDataRequestSP(byte aCommands, byte aWReqCategories, int aLength,
                                int aUnit) {
                            // Cancels the pending timeout so it cannot later report failure after
                            // this success.
                            mServiceHandler.removeCallbacks(this);
                            removeListener(this);
                            Log.d(Log.Tag.BLUETOOTH, "onWriteRequestDataRequestSP. commands=" + aCommands
                                    + ", categories=" + aWReqCategories
                                    + ", length=" + aLength
                                    + ", aUnit=" + aUnit);
                            aListener.onSendConvoyData(true);
                        }

                        // Runs only if no Data Request SP write arrived within
                        // WAIT_TIME_WRITE_REQUEST_DATA_REQUEST_SP (5000 ms) after the end
                        // indication.
                        @Override
                        public void run() {
                            Log.w(Log.Tag.BLUETOOTH, "Timeout from write request Data Request SP.");
                            // Removing the listener here stops a late client write from also
                            // reporting success.
                            mServiceHandler.removeCallbacks(this);
                            removeListener(this);
                            aListener.onSendConvoyData(false);
                        }
                    };

                    // The callback is registered before the end indication is sent, so a client
                    // reply that arrives straight after the indication is not missed.
                    addListener(callback);

                    boolean indicationSuccess = indicateDataRequestSP(WFS_DRSP_COMMANDS_END_TRANSACTION,
                            aCategories,
                            fLength,
                            0);

                    // On failure the listener is dropped and the timeout is never posted. On
                    // success the 5000 ms timeout starts only after the indication has been
                    // queued.
                    if (!indicationSuccess) {
                        Log.w(Log.Tag.BLUETOOTH, "Failed to indicate Data Request SP.");
                        removeListener(callback);
                        aListener.onSendConvoyData(false);
                    } else {
                        // Wait client response
                        mServiceHandler.postDelayed(callback, WAIT_TIME_WRITE_REQUEST_DATA_REQUEST_SP);
                    }
                }
            }
        }, 300);
    }

    // ----------------------------------------------------------
    // Internal class, interface

    /**
     * Listener of Watch Features Service DataRequestSP callback.
     */
    private interface IDataRequestSPCallback extends IWatchFeatureServiceListener, Runnable {

    }

    /**
     * Listener of Watch Features Service.
     */
    public interface IWatchFeatureServiceListener {
        /**
         * Called when a write request of WFS/Data Request SP is done.
         * @param aCommands Commands
         * @param aCategories Categories
         * @param aLength Data length
         * @param aUnit Data unit
         */
        void onWriteRequestDataRequestSP(final byte aCommands, final byte aCategories, final int aLength, final int aUnit);
    }

    /**
     * ISendConvoyData listener.
     */
    public interface ISendConvoyDataListener {
        /**
         * Response of sending data.
         * @param aSuccess Result of sending.
         */
        void onSendConvoyData(final boolean aSuccess);
    }
}
