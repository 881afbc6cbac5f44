package com.dradania.gshockplus.call;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.telephony.TelephonyManager;

import com.dradania.gshockplus.AppRun;
import com.dradania.gshockplus.ble.common.BleConstants.GattUuid;
import com.dradania.gshockplus.util.GMix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import standin.ContactsProviderStandIn;
import standin.WatchStandIn;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallServerTest {

    private static final UUID NEW_ALERT = GattUuid.NEW_ALERT.getUuid();

    private final Context mApp = RuntimeEnvironment.getApplication();

    @Test
    public void callerReachesTheWatchByNameOrNumberAndTheWatchSilencesTheRinger() {
        PackageInfo gmix = new PackageInfo();
        gmix.packageName = GMix.PACKAGE_NAME;
        shadowOf(mApp.getPackageManager()).installPackage(gmix);
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsProviderStandIn.AUTHORITY);
        addContact(7, "Sato", "Hanako", "090-1234-5678");
        AppRun run = new AppRun(new WatchStandIn()).paired().launch();
        assertTrue(run.waitConnected(60000));
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE));
        AudioManager audio = (AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE);

        // A contact's number: the watch shows the contact's name.
        assertArrayEquals(alert("Sato,Hanako"),
                alertOn(run, () -> phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "09012345678")));

        // The wearer mutes the ringing phone from the watch; the ringer comes back when the call ends.
        assertTrue(run.watch.notify(GattUuid.RINGER_CONTROL_POINT.getUuid(), new byte[] {2}));
        assertTrue(run.waitFor(() -> audio.getRingerMode() == AudioManager.RINGER_MODE_SILENT, 5000));
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(run.waitFor(() -> audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL, 5000));

        // A number not in the contacts goes as it is; a hidden number as the fixed text.
        assertArrayEquals(alert("0311112222"),
                alertOn(run, () -> phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "0311112222")));
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertArrayEquals(alert("Incoming call"),
                alertOn(run, () -> phone.setCallState(TelephonyManager.CALL_STATE_RINGING, null)));
    }

    /** The New Alert the watch receives next after the event. */
    private static byte[] alertOn(AppRun aRun, Runnable aEvent) {
        int count = aRun.watch.written(NEW_ALERT).size();
        aEvent.run();
        assertTrue(aRun.waitFor(() -> aRun.watch.written(NEW_ALERT).size() > count, 5000));
        return aRun.watch.written(NEW_ALERT).get(count);
    }

    /** New Alert: category incoming call (3), one call, the text. */
    private static byte[] alert(String aText) {
        byte[] text = aText.getBytes(StandardCharsets.UTF_8);
        byte[] value = new byte[2 + text.length];
        value[0] = 3;
        value[1] = 1;
        System.arraycopy(text, 0, value, 2, text.length);
        return value;
    }

    /** The contacts app keeps a contact: its structured name and phone number rows. */
    private void addContact(long aId, String aFamilyName, String aGivenName, String aNumber) {
        ContentValues name = new ContentValues();
        name.put(Data.CONTACT_ID, aId);
        name.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        name.put(StructuredName.FAMILY_NAME, aFamilyName);
        name.put(StructuredName.GIVEN_NAME, aGivenName);
        mApp.getContentResolver().insert(Data.CONTENT_URI, name);
        ContentValues number = new ContentValues();
        number.put(Data.CONTACT_ID, aId);
        number.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        number.put(Phone.NUMBER, aNumber);
        mApp.getContentResolver().insert(Data.CONTENT_URI, number);
    }
}
