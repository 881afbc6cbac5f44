package com.dradania.gshockplus.sms;

import static com.dradania.gshockplus.AppRun.newAlert;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;

import com.dradania.gshockplus.AppRun;
import com.dradania.gshockplus.ble.common.BleConstants.GattUuid;
import com.dradania.gshockplus.util.GshockplusPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;

import standin.ContactsProviderStandIn;
import standin.SmsProviderStandIn;

@RunWith(RobolectricTestRunner.class)
public class SmsServerTest {

    private static final UUID NEW_ALERT = GattUuid.NEW_ALERT.getUuid();
    /** New Alert category: SMS/MMS. */
    private static final int SMS = 5;

    private final Context mApp = RuntimeEnvironment.getApplication();
    /**
     * Starting at 0 lets the first message take the current time minus one second.
     */
    private long mDate = 0;

    @Test
    public void newSmsReachesTheWatchBySenderNameOrNumber() {
        Robolectric.setupContentProvider(SmsProviderStandIn.class, SmsProviderStandIn.AUTHORITY);
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsProviderStandIn.AUTHORITY);
        // Stored with dashes, it must still match the digits-only sender "09012345678".
        AppRun.addContact(7, "Sato", "Hanako", "090-1234-5678");
        AppRun run = AppRun.connected();

        // From a contact: the watch shows the contact's name; from anyone else the number.
        assertArrayEquals(newAlert(SMS, "Sato,Hanako"), run.nextWrite(NEW_ALERT, () -> receive("09012345678", false)));
        assertArrayEquals(newAlert(SMS, "0311112222"), run.nextWrite(NEW_ALERT, () -> receive("0311112222", false)));

        // Sent nothing: a change in the inbox with no newer unread message; a sender not in the
        // contacts while only contacts are alerted (changes are handled in turn, so the next alert
        // shows what came before).
        int alerts = run.watch.written(NEW_ALERT).size();
        receive("0311112222", true);
        GshockplusPrefs.setEnabledMailFilteringContacts(mApp, true);
        receive("0322223333", false);
        assertArrayEquals(newAlert(SMS, "Sato,Hanako"), run.nextWrite(NEW_ALERT, () -> receive("09012345678", false)));
        // Exactly one more: neither the read message nor the non-contact was sent.
        assertEquals(alerts + 1, run.watch.written(NEW_ALERT).size());

        // SMS alerts off: the message is taken in and nothing is sent.
        GshockplusPrefs.setEnabledSmsAlertNotification(mApp, false);
        receive("09012345678", false);
        // The newest date reaching this message's date shows it was taken in, though nothing was
        // written.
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
}
