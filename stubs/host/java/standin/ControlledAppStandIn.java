// Stand-in for another app on the phone that takes the watch's buttons by app control: it is
// installed under its own package, opens its own GATT server with a Key Commander service (Key
// Container; Name of Application = its control name, answered on read) as the app does, asks the
// app to register it by the REGISTER_APP_CONTROL broadcast, answers the app's REQUEST_CHANGE_CONTROL
// (to its package, its name as category) by registering again taking control, and keeps the buttons
// the watch writes to its Key Container. Registered by the run on the app's context. Host side only.
package standin;

import static com.dradania.gshockplus.ble.common.BleConstants.GattUuid.KEY_COMMANDER_SERVICE;
import static com.dradania.gshockplus.ble.common.BleConstants.GattUuid.KEY_CONTAINER;
import static com.dradania.gshockplus.ble.common.BleConstants.GattUuid.NAME_OF_APPLICATION;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.dradania.gshockplus.AppRun;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ControlledAppStandIn extends BluetoothGattServerCallback {

    private static final String GSHOCKPLUS = "com.dradania.gshockplus";

    private final Context mContext;
    private final String mPackageName;
    private final String mControlName;
    private final BluetoothGattServer mServer;
    private final List<Integer> mButtons = new CopyOnWriteArrayList<>();

    /** Installs the app and opens its Key Commander on the phone's Bluetooth. */
    public ControlledAppStandIn(Context aContext, String aPackageName, String aControlName) {
        mContext = aContext;
        mPackageName = aPackageName;
        mControlName = aControlName;
        AppRun.installPackage(aPackageName, 0);

        mServer = ((BluetoothManager) aContext.getSystemService(Context.BLUETOOTH_SERVICE)).openGattServer(aContext, this);
        final BluetoothGattService service = new BluetoothGattService(KEY_COMMANDER_SERVICE.getUuid(),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(KEY_CONTAINER.getUuid(),
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        service.addCharacteristic(new BluetoothGattCharacteristic(NAME_OF_APPLICATION.getUuid(),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ));
        mServer.addService(service);

        final IntentFilter filter = new IntentFilter(GSHOCKPLUS + ".intent.action.REQUEST_CHANGE_CONTROL");
        filter.addCategory(aControlName);
        aContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context aReceiverContext, Intent aIntent) {
                // Asked to take the watch's buttons: it registers again, taking control.
                if (mPackageName.equals(aIntent.getPackage()) && aIntent.hasCategory(mControlName)) {
                    register(true);
                }
            }
        }, filter);
    }

    /** Asks the app to register this app for app control, taking the watch's buttons at once or not. */
    public void register(boolean aChangeControl) {
        final Intent intent = new Intent(GSHOCKPLUS + ".intent.action.REGISTER_APP_CONTROL");
        intent.putExtra(GSHOCKPLUS + ".intent.extra.PACKAGE_NAME", mPackageName);
        intent.putExtra(GSHOCKPLUS + ".intent.extra.APP_COTROL_NAME", mControlName);
        intent.putExtra(GSHOCKPLUS + ".intent.extra.CHANGE_CONTROL", aChangeControl);
        mContext.sendBroadcast(intent);
    }

    /** @return the buttons the watch pressed into this app, oldest first */
    public List<Integer> buttons() {
        return new ArrayList<>(mButtons);
    }

    @Override
    public void onCharacteristicReadRequest(BluetoothDevice aDevice, int aRequestId, int aOffset,
            BluetoothGattCharacteristic aCharacteristic) {
        if (NAME_OF_APPLICATION.getUuid().equals(aCharacteristic.getUuid())) {
            mServer.sendResponse(aDevice, aRequestId, BluetoothGatt.GATT_SUCCESS, 0,
                    mControlName.getBytes(StandardCharsets.UTF_8));
        } else {
            mServer.sendResponse(aDevice, aRequestId, BluetoothGatt.GATT_READ_NOT_PERMITTED, 0, new byte[0]);
        }
    }

    @Override
    public void onCharacteristicWriteRequest(BluetoothDevice aDevice, int aRequestId,
            BluetoothGattCharacteristic aCharacteristic, boolean aPreparedWrite, boolean aResponseNeeded,
            int aOffset, byte[] aValue) {
        // Key Container [profile categories, key]: profile 0 carries the button in the key's low bits.
        if (KEY_CONTAINER.getUuid().equals(aCharacteristic.getUuid()) && aValue.length > 1 && (aValue[0] & 0x03) == 0) {
            mButtons.add(aValue[1] & 0x0F);
        }
        if (aResponseNeeded) {
            mServer.sendResponse(aDevice, aRequestId, BluetoothGatt.GATT_SUCCESS, aOffset, aValue);
        }
    }
}
