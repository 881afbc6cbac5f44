package com.dradania.gshockplus.sms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;

import com.dradania.gshockplus.AppRun;
import com.dradania.gshockplus.ble.common.BleConstants.GattUuid;
import com.dradania.gshockplus.util.GMix;
import com.dradania.gshockplus.util.GshockplusPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import standin.ContactsProviderStandIn;
import standin.SmsProviderStandIn;
import standin.WatchStandIn;

@RunWith(RobolectricTestRunner.class)
public class SmsServerTest {

    private static final UUID NEW_ALERT = GattUuid.NEW_ALERT.getUuid();

    private final Context mApp = RuntimeEnvironment.getApplication();
    private long mDate = 0;

    @Test
    public void newSmsReachesTheWatchBySenderNameOrNumber() {
        PackageInfo gmix = new PackageInfo();
        gmix.packageName = GMix.PACKAGE_NAME;
        shadowOf(mApp.getPackageManager()).installPackage(gmix);
        Robolectric.setupContentProvider(SmsProviderStandIn.class, SmsProviderStandIn.AUTHORITY);
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsProviderStandIn.AUTHORITY);
        addContact(7, "Sato", "Hanako", "090-1234-5678");
        AppRun run = new AppRun(new WatchStandIn()).paired().launch();
        assertTrue(run.waitConnected(60000));

        // From a contact: the watch shows the contact's name; from anyone else the number.
        assertArrayEquals(alert("Sato,Hanako"), alertOn(run, () -> receive("09012345678", false)));
        assertArrayEquals(alert("0311112222"), alertOn(run, () -> receive("0311112222", false)));

        // Sent nothing: a change in the inbox with no newer unread message; a sender not in the
        // contacts while only contacts are alerted (changes are handled in turn, so the next alert
        // shows what came before).
        int alerts = run.watch.written(NEW_ALERT).size();
        receive("0311112222", true);
        GshockplusPrefs.setEnabledMailFilteringContacts(mApp, true);
        receive("0322223333", false);
        assertArrayEquals(alert("Sato,Hanako"), alertOn(run, () -> receive("09012345678", false)));
        assertEquals(alerts + 1, run.watch.written(NEW_ALERT).size());

        // SMS alerts off: the message is taken in and nothing is sent.
        GshockplusPrefs.setEnabledSmsAlertNotification(mApp, false);
        receive("09012345678", false);
        assertTrue(run.waitFor(() -> GshockplusPrefs.getSmsNewestDate(mApp) == mDate, 5000));
        assertFalse(run.waitFor(() -> run.watch.written(NEW_ALERT).size() > alerts + 1, 1000));
    }

    /** The SMS app stores a received message in its inbox. */
    private void receive(String aFrom, boolean aRead) {
        ContentValues sms = new ContentValues();
        sms.put("address", aFrom);
        // A second ago, each message later than the one before.
        mDate = Math.max(System.currentTimeMillis() - 1000, mDate + 1);
        sms.put("date", mDate);
        sms.put("read", aRead ? 1 : 0);
        sms.put("body", "hello");
        mApp.getContentResolver().insert(SmsProviderStandIn.INBOX_URI, sms);
    }

    /** The New Alert the watch receives next after the event. */
    private static byte[] alertOn(AppRun aRun, Runnable aEvent) {
        int count = aRun.watch.written(NEW_ALERT).size();
        aEvent.run();
        assertTrue(aRun.waitFor(() -> aRun.watch.written(NEW_ALERT).size() > count, 5000));
        return aRun.watch.written(NEW_ALERT).get(count);
    }

    /** New Alert: category SMS/MMS (5), one message, the text. */
    private static byte[] alert(String aText) {
        byte[] text = aText.getBytes(StandardCharsets.UTF_8);
        byte[] value = new byte[2 + text.length];
        value[0] = 5;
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
