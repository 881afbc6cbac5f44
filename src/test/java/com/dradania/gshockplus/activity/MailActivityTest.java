/*
 * Each test starts from AppRun.connected, reaches MailActivity through openMail, and drives the
 * account and interval screens with small helpers. These helpers set fields, fire focus-loss
 * listeners and poll run.idle in 200 ms steps, for at most 150 rounds (about 30 s), until a screen
 * finishes, the mail server reports WAIT, or the watch holds the wanted number of New Alert
 * writes. LocalMailServer is readied and emptied before every test and untrusted after it, so no
 * test sees another's mail. Alerts are compared byte for byte with newAlert for category 1, email.
 */
package com.dradania.gshockplus.activity;

import static com.dradania.gshockplus.AppRun.newAlert;
import static com.dradania.gshockplus.AppRun.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import com.dradania.gshockplus.AppRun;
import com.dradania.gshockplus.R;
import com.dradania.gshockplus.application.GshockplusApplication;
import com.dradania.gshockplus.application.MailAccountInfo;
import com.dradania.gshockplus.ble.common.BleConstants.GattUuid;
import com.dradania.gshockplus.email.LocalMailServer;
import com.dradania.gshockplus.email.MailServer;
import com.dradania.gshockplus.gts.TimeCorrectInfo;
import com.dradania.gshockplus.util.GshockplusDBHelper;
import com.dradania.gshockplus.util.GshockplusPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.AuMailStandIn;
import standin.DocomoMailStandIn;
import standin.SoftBankMailStandIn;

/**
 * Mail alerts from the app's start: accounts added on the mail screens, checked against the local
 * dovecot (POP3 and IMAP) on request and on the interval, and the carrier mail apps' notices, down
 * to the bytes the watch receives.
 */
@RunWith(RobolectricTestRunner.class)
public class MailActivityTest {

    /**
     * Every alert check counts the writes to this characteristic or reads back its last one.
     */
    private static final UUID NEW_ALERT = GattUuid.NEW_ALERT.getUuid();
    /** New Alert category: email. */
    private static final int MAIL = 1;

    /**
     * Runs before every test so the server is up and holds no mail, which lets alert counts start
     * from zero.
     */
    @Before
    public void setUp() throws Exception {
        LocalMailServer.ensure();
        LocalMailServer.clear();
    }

    /**
     * Runs after every test, whether it passed or failed.
     */
    @After
    public void tearDown() {
        LocalMailServer.untrust();
    }

    @Test
    public void popAccountAddedOnTheScreenAlertsEachNewMailOnceThenIsEditedAndDeleted() throws Exception {
        AppRun run = AppRun.connected();
        MailActivity mail = openMail(run);
        addAccount(run, mail, LocalMailServer.POP3S, true);
        MailAccountInfo saved = db().getMailAccountInfo(LocalMailServer.ADDRESS);
        // Tried as IMAP, then as POP3; the server took the address's local part as login name.
        assertFalse(saved.isImap());
        assertEquals(LocalMailServer.USER, saved.getAccountName());

        // Dated a minute before the app's own clock, so the mail predates the check that follows.
        LocalMailServer.deliver("\"Sato, Hanako\" <hana@ex.test>", now() - 60000);
        checkNow(run, mail);
        // The alert carries only the bare address from the From header, not the quoted display
        // name.
        assertArrayEquals(newAlert(MAIL, "hana@ex.test"), awaitAlert(run, 1));
        // Checked again: that mail is not new any more.
        checkNow(run, mail);
        // The extra second gives any late alert from the second check time to arrive before the
        // count.
        run.idle(1000);
        assertEquals(1, run.watch.written(NEW_ALERT).size());

        // The same address again is refused before any connection.
        row(mail, "Add account").performClick();
        run.idle(500);
        MailAccountActivity again = (MailAccountActivity) run.front();
        fill(again, LocalMailServer.ADDRESS, "x", LocalMailServer.HOST, true, LocalMailServer.POP3S);
        again.findViewById(R.id.layout_done).performClick();
        run.idle(500);
        // The refusal shows in the latest alert dialog, and its message names the address.
        assertTrue(message().contains(LocalMailServer.ADDRESS));
        again.finish();
        run.idle(200);

        // Edit: a new description needs no connection test.
        row(mail, LocalMailServer.ADDRESS).performClick();
        run.idle(500);
        MailAccountActivity edit = (MailAccountActivity) run.front();
        // The edit screen is filled from the saved account, password included.
        assertEquals(LocalMailServer.PASSWORD, text(edit, R.id.edittext_account_password));
        ((EditText) edit.findViewById(R.id.edittext_description)).setText("Home");
        edit.findViewById(R.id.layout_done).performClick();
        run.idle(500);
        // No server is contacted, so a short idle is enough for the screen to close, unlike the
        // polling in done.
        assertTrue(edit.isFinishing());
        assertEquals("Home", db().getMailAccountInfo(LocalMailServer.ADDRESS).getDescription());

        // Delete, once confirmed.
        row(mail, "Home").performClick();
        run.idle(500);
        MailAccountActivity delete = (MailAccountActivity) run.front();
        delete.findViewById(R.id.button_delete_account).performClick();
        run.idle(500);
        run.confirmDialog();
        assertNull(db().getMailAccountInfo(LocalMailServer.ADDRESS));
        assertFalse(AppRun.texts(mail.findViewById(R.id.layout_accounts)).contains("Home"));
    }

    @Test
    public void imapAccountAddedOnTheScreenIsCheckedOnTheChosenInterval() throws Exception {
        AppRun run = AppRun.connected();
        MailActivity mail = openMail(run);
        row(mail, "Add account").performClick();
        run.idle(500);
        MailAccountActivity account = (MailAccountActivity) run.front();
        // Done stays off until address, password, server and port are all given.
        assertFalse(account.findViewById(R.id.layout_done).isEnabled());
        // A known provider's address fills in its server; its POP3 port picks its POP3 server, no SSL.
        type(account, R.id.edittext_address, "taro@gmail.com");
        assertEquals("imap.gmail.com", text(account, R.id.edittext_server_name));
        type(account, R.id.edittext_server_port, "110");
        assertEquals("pop.gmail.com", text(account, R.id.edittext_server_name));
        assertFalse(((Switch) account.findViewById(R.id.switch_use_ssl)).isChecked());
        assertEquals("110", text(account, R.id.edittext_server_port));
        type(account, R.id.edittext_server_port, "993");
        assertEquals("imap.gmail.com", text(account, R.id.edittext_server_name));
        assertTrue(((Switch) account.findViewById(R.id.switch_use_ssl)).isChecked());
        assertEquals("993", text(account, R.id.edittext_server_port));
        // The real values then overwrite the guessed ones, with SSL off on the IMAP port.
        fill(account, LocalMailServer.ADDRESS, LocalMailServer.PASSWORD, LocalMailServer.HOST, false, LocalMailServer.IMAP);
        assertTrue(account.findViewById(R.id.layout_done).isEnabled());
        done(run, account);
        assertTrue(db().getMailAccountInfo(LocalMailServer.ADDRESS).isImap());

        // Interval: 5 minutes.
        mail.findViewById(R.id.layout_interval).performClick();
        run.idle(500);
        IntervalActivity interval = (IntervalActivity) run.front();
        ListView list = interval.findViewById(R.id.list_intervals);
        // The first row of the interval list is 5 minutes, as the checks below confirm.
        list.getChildAt(0).findViewById(R.id.checkedtext_interval).performClick();
        interval.finish();
        run.idle(200);
        assertEquals(5, GshockplusPrefs.getInterval(mail, "mail_interval"));
        assertEquals(mail.getString(R.string.minute_5), text(mail, R.id.text_interval_value));

        LocalMailServer.deliver("Suzuki <jiro@ex.test>", now() - 60000);
        // Four minutes of main-looper time is one short of the interval, so no alert may have been
        // written yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        run.idle(2000);
        assertEquals(0, run.watch.written(NEW_ALERT).size());
        // The fifth minute reaches the interval and lets the scheduled check run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertArrayEquals(newAlert(MAIL, "jiro@ex.test"), awaitAlert(run, 1));
    }

    @Test
    public void auMailNoticeReachesTheWatchAndDocomoMailIsRefused() {
        AuMailStandIn au = new AuMailStandIn(RuntimeEnvironment.getApplication(), 901);
        DocomoMailStandIn.install(RuntimeEnvironment.getApplication());
        AppRun run = AppRun.connected();
        // Every certificate the app tried was refused: no docomo row, the au row instead.
        assertEquals(2, DocomoMailStandIn.refusedCertificates());
        MailActivity mail = openMail(run);
        ((Switch) row(mail, mail.getString(R.string.kddi_mail))).setChecked(true);

        au.receive("saburo@ex.test", "Saburo", "Hi", now());
        // For this notice the alert carries the sender's name rather than the address.
        assertArrayEquals(newAlert(MAIL, "Saburo"), awaitAlert(run, 1));

        // The app takes docomo's notice but, refused, sends nothing on.
        long date = now();
        DocomoMailStandIn.receive(run.app, "shiro@ex.test", date);
        run.idle(2000);
        // The newest docomo date is stored although nothing is sent, and the count stays at the
        // single au alert.
        assertEquals(date, GshockplusPrefs.getDocomoMailNewestDate(run.app));
        assertEquals(1, run.watch.written(NEW_ALERT).size());
    }

    @Test
    public void softBankMailNoticeReachesTheWatch() {
        SoftBankMailStandIn.install(1401104);
        AppRun run = AppRun.connected();
        MailActivity mail = openMail(run);
        ((Switch) row(mail, mail.getString(R.string.softbank_mail))).setChecked(true);

        SoftBankMailStandIn.receive(run.app, "goro@ex.test", now());
        // Here the alert carries the sender's address.
        assertArrayEquals(newAlert(MAIL, "goro@ex.test"), awaitAlert(run, 1));
    }

    /** Top, Service settings, Mail. */
    private static MailActivity openMail(AppRun run) {
        // Each click returns the screen then in front, so the calls chain from the top screen to
        // the mail screen.
        return (MailActivity) run.click(run.click(run.front(), R.id.layout_service_settings), R.id.layout_mail);
    }

    /** The row of the mail screen's list that shows aText (for a switch row, its switch). */
    private static View row(MailActivity aMail, String aText) {
        // Searches the direct children of layout_accounts for the first whose combined text
        // contains aText. A row holding switch_non_mail_account yields that switch so callers can
        // toggle it, and no match fails with the whole list's text.
        ViewGroup rows = aMail.findViewById(R.id.layout_accounts);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (AppRun.texts(row).contains(aText)) {
                View toggle = row.findViewById(R.id.switch_non_mail_account);
                return toggle != null ? toggle : row;
            }
        }
        throw new AssertionError("no row " + aText + " in\n" + AppRun.texts(rows));
    }

    private static void addAccount(AppRun run, MailActivity mail, int aPort, boolean aSsl) {
        row(mail, "Add account").performClick();
        run.idle(500);
        MailAccountActivity account = (MailAccountActivity) run.front();
        fill(account, LocalMailServer.ADDRESS, LocalMailServer.PASSWORD, LocalMailServer.HOST, aSsl, aPort);
        done(run, account);
    }

    private static void fill(MailAccountActivity aAccount, String aAddress, String aPassword, String aServer,
            boolean aSsl, int aPort) {
        // The address goes through type so its focus-loss listener runs and may fill the server
        // fields; the later fields are set after it so they overwrite anything filled in.
        type(aAccount, R.id.edittext_address, aAddress);
        ((EditText) aAccount.findViewById(R.id.edittext_account_password)).setText(aPassword);
        ((EditText) aAccount.findViewById(R.id.edittext_server_name)).setText(aServer);
        ((Switch) aAccount.findViewById(R.id.switch_use_ssl)).setChecked(aSsl);
        ((EditText) aAccount.findViewById(R.id.edittext_server_port)).setText(String.valueOf(aPort));
    }

    /** Types aText into a field and leaves it. */
    private static void type(Activity aActivity, int aId, String aText) {
        EditText field = aActivity.findViewById(aId);
        field.setText(aText);
        // Calls the field's focus listener directly with hasFocus false, as leaving the field
        // would; a field with no listener would throw here.
        field.getOnFocusChangeListener().onFocusChange(field, false);
    }

    /** Done: the account is tested against the server and saved, and the screen closes. */
    private static void done(AppRun run, MailAccountActivity aAccount) {
        aAccount.findViewById(R.id.layout_done).performClick();
        // Done tests the account against the server before the screen finishes, so this polls up
        // to 150 rounds of 200 ms.
        for (int i = 0; i < 150 && !aAccount.isFinishing(); i++) {
            run.idle(200);
        }
        assertTrue(aAccount.isFinishing());
        // A last idle lets the mail screen settle after the account screen closes.
        run.idle(200);
    }

    /** The screen's reload icon: a check of every account, until the mail server waits again. */
    private static void checkNow(AppRun run, MailActivity aMail) {
        // Collects every state the mail server reports from the click on, read by the loop below.
        List<MailServer.State> states = new CopyOnWriteArrayList<>();
        MailServer.IOnStateChangedListener listener = states::add;
        run.service.getMailServer().addListener(listener);
        // Clicks the options item whose id is this drawable resource, the reload icon.
        shadowOf(aMail).clickMenuItem(R.drawable.icn_reload_stated);
        for (int i = 0; i < 150 && !states.contains(MailServer.State.WAIT); i++) {
            run.idle(200);
        }
        // Removed before the assertion, so the listener is detached even when the check fails.
        run.service.getMailServer().removeListener(listener);
        assertTrue(states.toString(), states.contains(MailServer.State.WAIT));
        run.idle(500);
    }

    /**
     * Waits for at least aCount writes and then requires exactly aCount, so an extra alert fails
     * the test; it returns the latest write.
     */
    private static byte[] awaitAlert(AppRun run, int aCount) {
        for (int i = 0; i < 150 && run.watch.written(NEW_ALERT).size() < aCount; i++) {
            run.idle(200);
        }
        assertEquals(aCount, run.watch.written(NEW_ALERT).size());
        return run.watch.lastWritten(NEW_ALERT);
    }

    private static String message() {
        // The message of the most recent alert dialog, as a string even when it is null.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    private static GshockplusDBHelper db() {
        // The database helper of the running application, used to read saved accounts.
        return ((GshockplusApplication) RuntimeEnvironment.getApplication()).getDBHelper();
    }

    private static long now() {
        // The app's own corrected clock, so delivered mail is dated against what the app treats as
        // now.
        return TimeCorrectInfo.getInstance().currentTimeMillis();
    }
}
