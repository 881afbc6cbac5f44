// Stand-in for the phone's GATT server database as a watch sees it over the air: every GATT server
// that an app on the phone opens. A Robolectric shadow of BluetoothManager (tests that let the watch
// write to the phone name it in @Config(shadows = PhoneGattServers.class)); it records each server
// opened and leaves opening to Robolectric. Host side only: runs and tests use it.
package standin;

import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import static org.robolectric.Shadows.shadowOf;

@Implements(BluetoothManager.class)
public class PhoneGattServers extends ShadowBluetoothManager {

    /** Server and the application that opened it (a test's application lives for one test). */
    private static final Map<BluetoothGattServer, Context> sServers = new WeakHashMap<>();

    @Implementation(minSdk = 31)
    @Override
    protected BluetoothGattServer openGattServer(Context aContext, BluetoothGattServerCallback aCallback,
            int aTransport, boolean aEattSupport) {
        final BluetoothGattServer server = super.openGattServer(aContext, aCallback, aTransport, aEattSupport);
        synchronized (sServers) {
            sServers.put(server, aContext.getApplicationContext());
        }
        return server;
    }

    /** @return the servers opened on the phone of this run and not yet closed */
    static List<BluetoothGattServer> open() {
        final List<BluetoothGattServer> servers = new ArrayList<>();
        synchronized (sServers) {
            for (Map.Entry<BluetoothGattServer, Context> entry : sServers.entrySet()) {
                if (entry.getValue() == RuntimeEnvironment.getApplication() && !shadowOf(entry.getKey()).isClosed()) {
                    servers.add(entry.getKey());
                }
            }
        }
        return servers;
    }
}
