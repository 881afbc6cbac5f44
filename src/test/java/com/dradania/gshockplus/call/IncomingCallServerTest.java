package com.dradania.gshockplus.call;

import static com.dradania.gshockplus.AppRun.newAlert;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.telephony.TelephonyManager;

import com.dradania.gshockplus.AppRun;
import com.dradania.gshockplus.ble.common.BleConstants.GattUuid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.UUID;
import java.util.concurrent.Semaphore;

import standin.ContactsProviderStandIn;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallServerTest {

    private static final UUID NEW_ALERT = GattUuid.NEW_ALERT.getUuid();
    /** New Alert category: incoming call. */
    private static final int INCOMING_CALL = 3;

    private final Context mApp = RuntimeEnvironment.getApplication();

    @Test
    public void callerReachesTheWatchByNameOrNumberAndTheWatchSilencesTheRinger() {
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsProviderStandIn.AUTHORITY);
        AppRun.addContact(7, "Sato", "Hanako", "090-1234-5678");
        AppRun run = AppRun.connected();
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE));
        AudioManager audio = (AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE);

        // A contact's number: the watch shows the contact's name.
        assertArrayEquals(newAlert(INCOMING_CALL, "Sato,Hanako"),
                run.nextWrite(NEW_ALERT, () -> phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "09012345678")));

        // The wearer mutes the ringing phone from the watch; the ringer comes back when the call ends.
        assertTrue(run.watch.notify(GattUuid.RINGER_CONTROL_POINT.getUuid(), new byte[] {2}));
        assertTrue(run.waitFor(() -> audio.getRingerMode() == AudioManager.RINGER_MODE_SILENT, 5000));
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(run.waitFor(() -> audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL, 5000));

        // A number not in the contacts goes as it is; a hidden number as the fixed text.
        assertArrayEquals(newAlert(INCOMING_CALL, "0311112222"),
                run.nextWrite(NEW_ALERT, () -> phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "0311112222")));
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertArrayEquals(newAlert(INCOMING_CALL, "Incoming call"),
                run.nextWrite(NEW_ALERT, () -> phone.setCallState(TelephonyManager.CALL_STATE_RINGING, null)));

        // The wearer mutes the ringing phone just as the user disconnects, while the service
        // thread is still busy: the ringer comes back all the same.
        Handler serviceThread = ReflectionHelpers.getField(run.service, "mServiceHandler");
        Semaphore held = new Semaphore(0);
        Semaphore drained = new Semaphore(0);
        serviceThread.post(held::acquireUninterruptibly);
        assertTrue(run.watch.notify(GattUuid.RINGER_CONTROL_POINT.getUuid(), new byte[] {2}));
        run.service.disconnectCompatible();
        serviceThread.post(drained::release);
        held.release();
        assertTrue(run.waitFor(() -> drained.availablePermits() > 0, 5000));
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    }
}
