// Stand-in for the watch: the Bluetooth LE peripheral the app scans for and connects to.
// Plain device model on Robolectric's Bluetooth shadows (SDK 35): it advertises a name the app's
// filter accepts, holds the watch's GATT services (BleConstants.GattUuid), answers reads from
// what it holds, keeps what the app writes, answers the all-features read requests and sends the
// notifications the watch sends (hand set commands indicated back when done, the data blocks it
// holds sent over Convoy when the app asks for them over Data Request SP); it can answer writes
// with a failure status; its signal level answers the phone's RSSI reads; as a client of the phone's GATT servers it presses buttons into
// the Key Commander of the app its Destination of Key Commander names (written directly, or the text a
// More Alert for Long of category 10 carries when it names an app's Key Commander). Host side only:
// runs and tests use it.
package standin;

import static com.dradania.gshockplus.ble.common.BleConstants.GattUuid.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.dradania.gshockplus.ble.common.BleConstants.GattUuid;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothGattServer;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class WatchStandIn {

    /** Passes the app's name filter ("casio g") and gives device type GSHOCK_TYPE_B_3KEY. */
    public static final String DEFAULT_NAME = "CASIO GB-6900B";
    public static final String DEFAULT_ADDRESS = "00:11:22:AA:BB:CC";

    private static final int R = BluetoothGattCharacteristic.PROPERTY_READ;
    private static final int W = BluetoothGattCharacteristic.PROPERTY_WRITE;
    private static final int WN = BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
    private static final int N = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
    private static final int I = BluetoothGattCharacteristic.PROPERTY_INDICATE;
    private static final int RSSI = -60;
    private static final long ADVERTISING_INTERVAL = 1000L;

    /** Index = class number of the all-features protocol; the characteristic that class stands for. */
    private static final GattUuid[] ALL_FEATURES_CLASSES = {
            ALERT_LEVEL, ALERT_LEVEL, null, RINGER_CONTROL_POINT, null, null, null, NEW_ALERT,        // 0-7
            null, CURRENT_TIME, ALERT_LEVEL, CASIO_VIRTUAL_SERVER_FEATURE,                            // 8-11
            CASIO_A_NOT_W_REQ_NOT, CASIO_A_NOT_COM_SET_NOT, MORE_ALERT, MORE_ALERT_FOR_LONG,          // 12-15
            CASIO_BLE_FEATURES, CASIO_SETTING_FOR_BLE, null, CASIO_SETTING_FOR_BASIC, null,           // 16-20
            CASIO_SETTING_FOR_ALM, CASIO_SETTING_FOR_ALM, null, CASIO_SETTING_FOR_TMR,                // 21-24
            CASIO_DESTINATION_OF_KEY_COMMANDER, CASIO_SETTING_FOR_HAND_SET, null,                     // 25-27
            CASIO_SETTING_FOR_STW, CASIO_DST_WATCH_STATE, CASIO_DST_SETTING, CASIO_CITY_NAME,         // 28-31
            CASIO_DST_VERSION, CASIO_DST_TRANSACTION, CASIO_APP_INFORMATION, CASIO_WATCH_NAME,        // 32-35
    };

    private final BluetoothDevice mDevice;
    private final BluetoothLeScanner mScanner;
    private final ScanResult mScanResult;
    private final Map<UUID, byte[]> mValues = new ConcurrentHashMap<>();
    private final Map<UUID, List<byte[]>> mWritten = new ConcurrentHashMap<>();
    private final List<BluetoothGatt> mGatts = new CopyOnWriteArrayList<>();
    private volatile boolean mInRange = true;
    private volatile int mWriteStatus = BluetoothGatt.GATT_SUCCESS;
    private volatile int mRssi = RSSI;
    private int mServerRequestId = 0;
    /** Data Request SP category -> the data block the watch holds for it. */
    private final Map<Integer, byte[]> mDataBlocks = new ConcurrentHashMap<>();
    private volatile int mBreakOffAfter = -1;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /** How long pairing takes [msec]. */
    private static final long BONDING_TIME = 2000L;

    /**
     * Advertising while in range and not connected, on the main looper (as scan results come).
     * Needed: the shadow scanner's startScan delivers stored results only for a null filter list,
     * and the app scans with an empty one.
     */
    private final Runnable mAdvertising = new Runnable() {
        @Override
        public void run() {
            if (mInRange && connectedGatt() == null) {
                advertise();
            }
            mHandler.postDelayed(this, ADVERTISING_INTERVAL);
        }
    };

    public WatchStandIn() {
        this(DEFAULT_NAME, DEFAULT_ADDRESS);
    }

    /** Turns Bluetooth on and puts the watch in range, advertising every second. Main thread. */
    public WatchStandIn(String aName, String aAddress) {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        mDevice = adapter.getRemoteDevice(aAddress);
        shadowOf(mDevice).setName(aName);
        shadowOf(mDevice).setGattConnectionInterceptor(this::onNewGattConnection);

        // Advertisement: flags (LE general discoverable) and the complete local name.
        final byte[] name = aName.getBytes(StandardCharsets.UTF_8);
        // Legacy advertising data holds at most 31 bytes, so a name past 26 bytes would not fit a
        // real advertisement; nothing here checks that.
        final byte[] record = new byte[5 + name.length];
        record[0] = 2;
        record[1] = 0x01;
        record[2] = 0x06;
        record[3] = (byte) (name.length + 1);
        record[4] = 0x09;
        System.arraycopy(name, 0, record, 5, name.length);
        mScanResult = new ScanResult(mDevice, ScanRecord.parseFromBytes(record), RSSI,
                SystemClock.elapsedRealtimeNanos());
        mScanner = adapter.getBluetoothLeScanner();
        shadowOf(mScanner).addScanResult(mScanResult);

        // What a freshly set watch holds (lengths as the app's parsers read them).
        hold(TX_POWER_LEVEL, 0);
        hold(CASIO_BLE_FEATURES, 0, 0, 0, 0, 0, 0, 0, 0);              // [7] kinds of connection: pairing
        hold(CASIO_SETTING_FOR_BLE, 0xCF, 0xC0, 0x30, 0x50, 0x40,     // alerts: sound+vibration, alarm 5 s
                0xF0, 0x00, 0x04, 0x00, 0x01, 0x00,                  // interval 300 ms, latency 4, no terminate
                0, 0, 0, 0, 0, 0, 0x05, 0x00, 0x03);                  // auto reconnect 5:00 on, period 3
        hold(CASIO_SETTING_FOR_BASIC, 0x01, 0x03, 0, 0, 0, 0, 0, 0, 0, 0, 0);  // 24 h, light, no 2nd city
        hold(CASIO_SETTING_FOR_ALM, 0x40, 0, 7, 0, 0, 0, 0, 0, 0, 0, 0, 0,      // alarm 1 daily 7:00
                0, 0, 0, 0, 0, 0, 0, 0);
        hold(CASIO_SETTING_FOR_TMR, 0, 5, 0, 0, 0, 0, 0);                       // timer 0:05:00
        hold(CASIO_SETTING_FOR_STW, 0, 0, 0);
        hold(CASIO_DST_WATCH_STATE, new int[14]);
        hold(CASIO_DST_SETTING, 0, 0, 0, 36, 4, 0);                             // UTC+9, DST diff 60 min
        hold(CASIO_DST_FLAG, 'T', 'Y', 'O', 36, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        hold(CASIO_DST_VERSION, 0);
        hold(CASIO_APP_INFORMATION, new int[11]);                               // no app registered
        mValues.put(CASIO_DESTINATION_OF_KEY_COMMANDER.getUuid(), "NAP".getBytes(StandardCharsets.UTF_8));
        mValues.put(CASIO_WATCH_NAME.getUuid(), name);
        // Usage log (category 5, 102 bytes): battery log history at 87-98, the latest at 99 (0x11-0x18).
        final byte[] usageLog = new byte[102];
        Arrays.fill(usageLog, 87, 100, (byte) 0x14);
        mDataBlocks.put(5, usageLog);
        mHandler.postDelayed(mAdvertising, ADVERTISING_INTERVAL);
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    /** Changes what the watch holds, as if set on the watch itself. */
    public void setValue(UUID aCharUuid, byte[] aValue) {
        mValues.put(aCharUuid, aValue.clone());
    }

    /** @return every value the app wrote to this characteristic, oldest first */
    public List<byte[]> written(UUID aCharUuid) {
        final List<byte[]> log = mWritten.get(aCharUuid);
        return log == null ? Collections.<byte[]>emptyList() : new ArrayList<>(log);
    }

    /** @return the last value the app wrote to this characteristic, or null */
    public byte[] lastWritten(UUID aCharUuid) {
        final List<byte[]> log = written(aCharUuid);
        return log.isEmpty() ? null : log.get(log.size() - 1);
    }

    /** Delivers the advertisement now to every scan already running. */
    public void advertise() {
        for (ScanCallback callback : new ArrayList<>(shadowOf(mScanner).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, mScanResult);
        }
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(
                shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            callback.onLeScan(mDevice, RSSI, mScanResult.getScanRecord().getBytes());
        }
    }

    /**
     * Sends a notification (or indication) of the connected watch to the app.
     * @return false when not connected, no such notifying characteristic, or the app has not enabled it
     */
    public boolean notify(UUID aCharUuid, byte[] aValue) {
        final BluetoothGatt gatt = connectedGatt();
        if (gatt == null) {
            return false;
        }
        for (BluetoothGattService service : gatt.getServices()) {
            final BluetoothGattCharacteristic ch = service.getCharacteristic(aCharUuid);
            if (ch != null && (ch.getProperties() & (N | I)) != 0) {
                final byte[] ccc = ch.getDescriptor(CCC.getUuid()).getValue();
                // Any non-zero first byte enables both kinds here. A GATT server notifies only
                // with bit 0 of the CCC set and indicates only with bit 1 set.
                if (ccc == null || ccc.length == 0 || ccc[0] == 0) {
                    return false;
                }
                ch.setValue(aValue.clone());
                ((Relay) shadowOf(gatt).getGattCallback()).mApp.onCharacteristicChanged(gatt, ch, aValue.clone());
                return true;
            }
        }
        return false;
    }

    /**
     * The wearer presses a button (1-5, as the Key Container carries it): the connected watch
     * writes [profile 0, button] to the Key Container (write without response) of the Key
     * Commander its Destination of Key Commander names.
     * @return false when not connected or no app of that name serves a Key Commander
     */
    public boolean pressButton(int aButton) {
        if (connectedGatt() == null) {
            return false;
        }
        final BluetoothGattServer server = keyCommander(held(CASIO_DESTINATION_OF_KEY_COMMANDER.getUuid()));
        return server != null && shadowOf(server).notifyOnCharacteristicWriteRequest(mDevice, ++mServerRequestId,
                server.getService(KEY_COMMANDER_SERVICE.getUuid()).getCharacteristic(KEY_CONTAINER.getUuid()),
                false, false, 0, new byte[] {0, (byte) aButton});
    }

    /**
     * Looks through the phone's GATT servers (needs the PhoneGattServers shadow) for a Key
     * Commander service whose Name of Application it reads to be aName.
     * @return that server, or null
     */
    private BluetoothGattServer keyCommander(byte[] aName) {
        final String destination = new String(aName, StandardCharsets.UTF_8);
        for (BluetoothGattServer server : PhoneGattServers.open()) {
            final BluetoothGattService service = server.getService(KEY_COMMANDER_SERVICE.getUuid());
            final ShadowBluetoothGattServer shadow = shadowOf(server);
            if (service == null) {
                continue;
            }
            if (!shadow.isConnectedToDevice(mDevice)) {
                shadow.notifyConnection(mDevice);
            }
            final int answers = shadow.getResponses().size();
            shadow.getGattServerCallback().onCharacteristicReadRequest(mDevice, ++mServerRequestId, 0,
                    service.getCharacteristic(NAME_OF_APPLICATION.getUuid()));
            final List<byte[]> responses = shadow.getResponses();
            if (responses.size() > answers
                    && destination.equals(new String(responses.get(responses.size() - 1), StandardCharsets.UTF_8))) {
                return server;
            }
        }
        return null;
    }

    /**
     * The watch answers the app's writes from now on with this GATT status and keeps none of them;
     * GATT_SUCCESS takes them again.
     */
    public void answerWrites(int aStatus) {
        mWriteStatus = aStatus;
    }

    /**
     * The watch holds this data block for a Data Request SP category (0 stopwatch lap times,
     * 5 usage log) and sends it when the app asks for it.
     */
    public void holdData(int aCategory, byte[] aBlock) {
        mDataBlocks.put(aCategory, aBlock.clone());
    }

    /**
     * The next data transfer breaks off on the watch after this many bytes: it sends no more and,
     * when the app listens for Data Request SP, indicates abort.
     */
    public void breakOffData(int aAfterBytes) {
        mBreakOffAfter = aAfterBytes;
    }

    /** The watch moves: the phone reads this signal level (dBm) from it from now on. */
    public void setRssi(int aRssi) {
        mRssi = aRssi;
        for (BluetoothGatt gatt : mGatts) {
            shadowOf(gatt).setRssi(aRssi);
        }
    }

    /** The watch goes out of range: links drop and it stops advertising. */
    public void disconnect() {
        mInRange = false;
        // The shadow scanner has no remover; a watch out of range must not be found by new scans.
        ReflectionHelpers.<Set<ScanResult>>getField(shadowOf(mScanner), "scanResults").remove(mScanResult);
        for (BluetoothGatt gatt : mGatts) {
            final ShadowBluetoothGatt shadow = shadowOf(gatt);
            if (shadow.isConnected() && !shadow.isClosed()) {
                shadow.notifyDisconnection(mDevice.getAddress());
            }
        }
    }

    /** The watch is back in range: pending connections come up and it advertises again at once. */
    public void comeBack() {
        mInRange = true;
        shadowOf(mScanner).addScanResult(mScanResult);
        for (BluetoothGatt gatt : mGatts) {
            final ShadowBluetoothGatt shadow = shadowOf(gatt);
            if (shadow.isClosed()) {
                mGatts.remove(gatt);
            } else if (!shadow.isConnected()) {
                shadow.notifyConnection(mDevice.getAddress());
            }
        }
        advertise();
    }

    /** Each connectGatt: the watch's services on the new BluetoothGatt, up at once when in range. */
    private void onNewGattConnection(BluetoothGatt aGatt) {
        final ShadowBluetoothGatt shadow = shadowOf(aGatt);
        shadow.setGattCallback(new Relay(shadow.getGattCallback()));
        shadow.setRssi(mRssi);
        for (BluetoothGattService service : newServices()) {
            for (BluetoothGattCharacteristic ch : service.getCharacteristics()) {
                ch.setValue(held(ch.getUuid()));
                if ((ch.getProperties() & (N | I)) != 0) {
                    shadow.allowCharacteristicNotification(ch);
                }
            }
            shadow.addDiscoverableService(service);
        }
        mGatts.add(aGatt);
        if (mInRange) {
            shadow.notifyConnection(mDevice.getAddress());
        }
    }

    private BluetoothGatt connectedGatt() {
        final List<BluetoothGatt> gatts = new ArrayList<>(mGatts);
        for (int i = gatts.size() - 1; i >= 0; i--) {
            final ShadowBluetoothGatt shadow = shadowOf(gatts.get(i));
            if (shadow.isConnected() && !shadow.isClosed()) {
                return gatts.get(i);
            }
        }
        return null;
    }

    /** A write arrived: log it, hold it, and do what the watch does with it. */
    private void onWritten(UUID aUuid, byte[] aValue) {
        mWritten.computeIfAbsent(aUuid, k -> new CopyOnWriteArrayList<>()).add(aValue.clone());
        mValues.put(aUuid, aValue.clone());
        if (aUuid.equals(CASIO_ALL_FEATURES.getUuid()) && aValue.length > 0) {
            // All-features write: [class, data...] sets the characteristic of that class.
            final GattUuid target = classTarget(aValue[0]);
            if (target != null) {
                mValues.put(target.getUuid(), Arrays.copyOfRange(aValue, 1, aValue.length));
            }
        } else if (aUuid.equals(CASIO_SETTING_FOR_BLE.getUuid())
                && mDevice.getBondState() == BluetoothDevice.BOND_NONE) {
            // This setting needs an encrypted link: the watch pairs with the phone, which the
            // phone's Bluetooth announces as bonding, then bonded.
            bondState(BluetoothDevice.BOND_BONDING);
            mHandler.postDelayed(() -> bondState(BluetoothDevice.BOND_BONDED), BONDING_TIME);
        }
    }

    private void bondState(int aState) {
        shadowOf(mDevice).setBondState(aState);
        Intent intent = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, mDevice);
        intent.putExtra(BluetoothDevice.EXTRA_BOND_STATE, aState);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    /** Answers that follow a completed write. */
    private void answer(UUID aUuid, byte[] aValue) {
        if (aUuid.equals(CASIO_READ_REQUEST_FOR_ALL_FEATURES.getUuid()) && aValue.length > 0) {
            // Read request [class]: the answer comes as a notification [class, value...] of all
            // features, or [-1, status] when the watch has nothing for that class.
            final GattUuid target = classTarget(aValue[0]);
            final byte[] value = (target == null) ? null : mValues.get(target.getUuid());
            byte[] answer = new byte[] {(byte) -1, 6};
            if (value != null) {
                // Cut at 20 bytes, the payload of the default 23-byte ATT MTU; a larger negotiated
                // MTU makes no difference here.
                answer = new byte[Math.min(value.length + 1, 20)];
                answer[0] = aValue[0];
                System.arraycopy(value, 0, answer, 1, answer.length - 1);
            }
            notify(CASIO_ALL_FEATURES.getUuid(), answer);
        } else if (aUuid.equals(CASIO_SETTING_FOR_HAND_SET.getUuid()) && aValue.length > 1
                && (aValue[1] & 0x0f) != 7) {
            // Hand set [length, command|motor<<4, counter (3 bytes LE)...]: once the hands have
            // done the first command the watch indicates it back; command 7 (end) gets no answer.
            notify(CASIO_SETTING_FOR_HAND_SET.getUuid(), aValue);
        } else if (aUuid.equals(CASIO_DESTINATION_OF_KEY_COMMANDER.getUuid())) {
            // The watch takes the new key destination and indicates it (when the app listens).
            notify(aUuid, aValue);
        } else if (aUuid.equals(MORE_ALERT_FOR_LONG.getUuid()) && aValue.length > 3 && aValue[1] == 10
                && keyCommander(Arrays.copyOfRange(aValue, 3, aValue.length)) != null) {
            // More Alert for Long [pattern, category 10, number, text...] naming an app's Key
            // Commander (not a song title, which shares the category): the watch takes the name as
            // its key destination and indicates it as for a direct write.
            final byte[] name = Arrays.copyOfRange(aValue, 3, aValue.length);
            mValues.put(CASIO_DESTINATION_OF_KEY_COMMANDER.getUuid(), name);
            notify(CASIO_DESTINATION_OF_KEY_COMMANDER.getUuid(), name);
        } else if (aUuid.equals(CASIO_DATA_REQUEST_SP.getUuid()) && aValue.length > 1 && aValue[0] == 0) {
            // Data Request SP start [0, category, length (3 bytes LE)]: the watch sends its block.
            sendData(aValue[1]);
        }
    }

    /**
     * Sends the block held for the category as Convoy notifications of up to 20 bytes; when the
     * app listens for Data Request SP, the watch indicates start [0, category, length (3 bytes LE)]
     * before and end [4, ...] (or abort [3, ...] when broken off) after.
     */
    private void sendData(byte aCategory) {
        final byte[] block = mDataBlocks.get(aCategory & 0xff);
        if (block == null) {
            return;
        }
        final int breakOff = mBreakOffAfter;
        mBreakOffAfter = -1;
        final int length = (breakOff < 0) ? block.length : Math.min(breakOff, block.length);
        final byte[] drsp = {0, aCategory, (byte) block.length, (byte) (block.length >> 8), (byte) (block.length >> 16)};
        notify(CASIO_DATA_REQUEST_SP.getUuid(), drsp);
        for (int i = 0; i < length; i += 20) {
            notify(CASIO_CONVOY.getUuid(), Arrays.copyOfRange(block, i, Math.min(i + 20, length)));
        }
        drsp[0] = (byte) ((length < block.length) ? 3 : 4);
        notify(CASIO_DATA_REQUEST_SP.getUuid(), drsp);
    }

    private static GattUuid classTarget(byte aClass) {
        final int index = aClass & 0xff;
        return index < ALL_FEATURES_CLASSES.length ? ALL_FEATURES_CLASSES[index] : null;
    }

    private byte[] held(UUID aUuid) {
        final byte[] value = mValues.get(aUuid);
        return value == null ? new byte[0] : value.clone();
    }

    private void hold(GattUuid aUuid, int... aBytes) {
        final byte[] value = new byte[aBytes.length];
        for (int i = 0; i < aBytes.length; i++) {
            value[i] = (byte) aBytes[i];
        }
        mValues.put(aUuid.getUuid(), value);
    }

    /** Fresh service objects for each connection, so no state leaks between BluetoothGatts. */
    private static List<BluetoothGattService> newServices() {
        return Arrays.asList(
                service(GAP_SERVICE),                           // Generic Access: the app only looks for it
                service(LINK_LOSS_SERVICE, ALERT_LEVEL, R | W),
                service(IMMEDIATE_ALERT_SERVICE, ALERT_LEVEL, WN),
                service(TX_POWER_SERVICE, TX_POWER_LEVEL, R),
                service(CASIO_IMMEDIATE_ALERT_SERVICE, ALERT_LEVEL, WN | N),
                service(CASIO_CURRENT_TIME_SERVICE, CURRENT_TIME, R | W | WN, LOCAL_TIME_INFORMATION, R | W),
                service(CASIO_PHONE_ALERT_STATUS_SERVICE, RINGER_CONTROL_POINT, N),
                service(CASIO_ALERT_NOTIFICATION_SERVICE, NEW_ALERT, W | WN, ALERT_NOTIFICATION_CONTROL_POINT, I),
                service(CASIO_VIRTUAL_SERVER_SERVICE, CASIO_VIRTUAL_SERVER_FEATURE, W,
                        CASIO_A_NOT_W_REQ_NOT, N, CASIO_A_NOT_COM_SET_NOT, N),
                service(MORE_ALERT_NOTIFICATION_SERVICE, MORE_ALERT, W | WN, MORE_ALERT_FOR_LONG, W | WN),
                service(CASIO_WATCH_FEATURES_SERVICE,
                        CASIO_READ_REQUEST_FOR_ALL_FEATURES, W | WN, CASIO_ALL_FEATURES, W | N,
                        CASIO_BLE_FEATURES, R, CASIO_SETTING_FOR_BLE, R | W | I,
                        CASIO_SETTING_FOR_BASIC, R | W, CASIO_SETTING_FOR_ALM, R | W,
                        CASIO_SETTING_FOR_TMR, R | W, CASIO_SETTING_FOR_STW, R | W,
                        CASIO_SETTING_FOR_HAND_SET, W | I, CASIO_DESTINATION_OF_KEY_COMMANDER, R | W | I,
                        CASIO_DST_WATCH_STATE, R | W, CASIO_DST_SETTING, R | W, CASIO_DST_FLAG, R | W,
                        CASIO_DST_VERSION, R | W, CASIO_DST_TRANSACTION, W, CASIO_CITY_NAME, W,
                        CASIO_APP_INFORMATION, R | W, CASIO_WATCH_NAME, R | W,
                        CASIO_DATA_REQUEST_SP, W | I, CASIO_CONVOY, W | WN | N));
    }

    /** @param aCharacteristics pairs of characteristic UUID and properties */
    private static BluetoothGattService service(GattUuid aUuid, Object... aCharacteristics) {
        final int permissions = BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE;
        final BluetoothGattService service =
                new BluetoothGattService(aUuid.getUuid(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (int i = 0; i < aCharacteristics.length; i += 2) {
            final int properties = (Integer) aCharacteristics[i + 1];
            final BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(
                    ((GattUuid) aCharacteristics[i]).getUuid(), properties, permissions);
            if ((properties & (N | I)) != 0) {
                final BluetoothGattDescriptor ccc = new BluetoothGattDescriptor(CCC.getUuid(), permissions);
                ccc.setValue(new byte[] {0, 0});
                ch.addDescriptor(ccc);
            }
            service.addCharacteristic(ch);
        }
        return service;
    }

    /** Sits between the shadow BluetoothGatt and the app's callback: the watch's side of each call. */
    private final class Relay extends BluetoothGattCallback {
        final BluetoothGattCallback mApp;

        Relay(BluetoothGattCallback aApp) {
            mApp = aApp;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt aGatt, int aStatus, int aNewState) {
            mApp.onConnectionStateChange(aGatt, aStatus, aNewState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt aGatt, int aStatus) {
            mApp.onServicesDiscovered(aGatt, aStatus);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt aGatt, BluetoothGattCharacteristic aCharacteristic,
                byte[] aValue, int aStatus) {
            final byte[] value = held(aCharacteristic.getUuid());
            aCharacteristic.setValue(value);
            mApp.onCharacteristicRead(aGatt, aCharacteristic, value.clone(), aStatus);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt aGatt, BluetoothGattCharacteristic aCharacteristic, int aStatus) {
            final byte[] value = aCharacteristic.getValue().clone();
            final int status = mWriteStatus;
            // Writes without response fail too here, though a real peripheral cannot refuse them,
            // since no response goes back.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                mApp.onCharacteristicWrite(aGatt, aCharacteristic, status);
                return;
            }
            onWritten(aCharacteristic.getUuid(), value);
            mApp.onCharacteristicWrite(aGatt, aCharacteristic, aStatus);
            answer(aCharacteristic.getUuid(), value);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt aGatt, BluetoothGattDescriptor aDescriptor, int aStatus) {
            mApp.onDescriptorWrite(aGatt, aDescriptor, aStatus);
            final byte[] value = aDescriptor.getValue();
            if (CASIO_A_NOT_COM_SET_NOT.getUuid().equals(aDescriptor.getCharacteristic().getUuid())
                    && value != null && value.length > 0 && value[0] != 0) {
                // Once the app listens for "settings complete", the watch asks for the current
                // time (service id 2, little endian; request type 1).
                WatchStandIn.this.notify(CASIO_A_NOT_W_REQ_NOT.getUuid(), new byte[] {2, 0, 1});
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt aGatt, int aRssi, int aStatus) {
            mApp.onReadRemoteRssi(aGatt, aRssi, aStatus);
        }
    }
}
