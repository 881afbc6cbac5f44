/*
 * Tests the POP and IMAP mail clients against the local dovecot from LocalMailServer. Before each
 * test setUp starts the server if needed, trusts its certificate and makes one client of each
 * kind, and tearDown closes both clients and restores the previous default TLS trust. check() runs
 * one mail check and turns the listener callback into a ResultCode, waiting up to 30 s. account()
 * builds accounts that differ only in protocol, port, TLS and password. The last test goes through
 * the whole app instead: a stored account, a delivered mail, a manual check and the New Alert
 * written to the watch.
 */
package com.dradania.gshockplus.email;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.dradania.gshockplus.AppRun;
import com.dradania.gshockplus.application.GshockplusApplication;
import com.dradania.gshockplus.application.MailAccountInfo;
import com.dradania.gshockplus.ble.common.BleConstants.GattUuid;
import com.dradania.gshockplus.gts.TimeCorrectInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/** The mail clients against the local dovecot: the sender's address, wrong password, server down, TLS. */
@RunWith(RobolectricTestRunner.class)
public class MailClientTest {

    /**
     * The characteristic the mail alert is written to in the end-to-end test.
     */
    private static final UUID NEW_ALERT = GattUuid.NEW_ALERT.getUuid();

    /** Nothing listens here. */
    private static final int CLOSED_PORT = 31119;

    private PopMailClient mPop;
    private ImapMailClient mImap;

    @Before
    public void setUp() throws Exception {
        // Must run before any TLS check: ensure() installs a default SSLContext that trusts the
        // server's certificate.
        LocalMailServer.ensure();
        mPop = new PopMailClient(RuntimeEnvironment.getApplication());
        mImap = new ImapMailClient(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        mPop.close();
        mImap.close();
        // untrust() does nothing if the trust was already given back, as after the mid-test
        // untrust in tlsFailuresAreNotResponding when the closing ensure() fails.
        LocalMailServer.untrust();
    }

    @Test
    public void wrongPasswordIsAnIncorrectAccount() throws Exception {
        // Plain ports, so a failed login is the only error left to report.
        assertEquals(ResultCode.INCORRECT_ACCOUNT, check(account(false, LocalMailServer.POP3, false, "wrong")));
        assertEquals(ResultCode.INCORRECT_ACCOUNT, check(account(true, LocalMailServer.IMAP, false, "wrong")));
    }

    @Test
    public void serverDownIsNotResponding() throws Exception {
        // The connection is refused on CLOSED_PORT, for both protocols alike.
        assertEquals(ResultCode.NOT_RESPONDING_SERVER, check(account(false, CLOSED_PORT, false, LocalMailServer.PASSWORD)));
        assertEquals(ResultCode.NOT_RESPONDING_SERVER, check(account(true, CLOSED_PORT, false, LocalMailServer.PASSWORD)));
    }

    @Test
    public void tlsFailuresAreNotResponding() throws Exception {
        // TLS to a plain port: the handshake fails.
        assertEquals(ResultCode.NOT_RESPONDING_SERVER, check(account(false, LocalMailServer.POP3, true, LocalMailServer.PASSWORD)));
        // The certificate is for "localhost": the same server by its address fails the host name check.
        MailAccountInfo byAddress = account(true, LocalMailServer.IMAPS, true, LocalMailServer.PASSWORD);
        byAddress.setServerName("127.0.0.1");
        assertEquals(ResultCode.NOT_RESPONDING_SERVER, check(byAddress));
        // A certificate the run does not trust fails the handshake.
        LocalMailServer.untrust();
        // untrust() restored the default trust held before ensure(), which does not include the
        // script's certificate.
        assertEquals(ResultCode.NOT_RESPONDING_SERVER, check(account(true, LocalMailServer.IMAPS, true, LocalMailServer.PASSWORD)));
        // The same account over trusted TLS logs in.
        LocalMailServer.ensure();
        assertEquals(ResultCode.SUCCESS, check(account(true, LocalMailServer.IMAPS, true, LocalMailServer.PASSWORD)));
    }

    @Test
    public void aSenderNameRightBeforeTheAddressAlertsWithTheAddress() throws Exception {
        AppRun run = AppRun.connected();
        long now = TimeCorrectInfo.getInstance().currentTimeMillis();
        MailAccountInfo account = account(false, LocalMailServer.POP3, false, LocalMailServer.PASSWORD);
        // Replaces the Long.MAX_VALUE from account() with a time two minutes back, so the mail
        // dated one minute back is later than it.
        account.setNewestData(now - 120000);
        ((GshockplusApplication) run.app).getDBHelper().insertOrUpdateMailAccountInfo(account);
        // Clearing the mailbox leaves the delivered mail as the only one.
        LocalMailServer.clear();
        // The quoted display name is directly followed by the angle-bracketed address, with no
        // space between them.
        LocalMailServer.deliver("\"Saburo Ito\"<saburo@ex.test>", now - 60000);

        run.service.getMailServer().requestManualMailCheck();
        // At most 150 rounds of 200 ms, 30 s of idling, stopping at the first New Alert.
        for (int i = 0; i < 150 && run.watch.written(NEW_ALERT).isEmpty(); i++) {
            run.idle(200);
        }
        // Category 1 with the bare address, not the display name.
        assertArrayEquals(AppRun.newAlert(1, "saburo@ex.test"), run.watch.lastWritten(NEW_ALERT));
    }

    private static MailAccountInfo account(boolean aImap, int aPort, boolean aSsl, String aPassword) {
        MailAccountInfo info = new MailAccountInfo();
        info.setAddress(LocalMailServer.ADDRESS);
        info.setAccountName(LocalMailServer.USER);
        info.setAccountPassword(aPassword);
        info.setServerName(LocalMailServer.HOST);
        info.setServerPort(aPort);
        info.setUseSSL(aSsl);
        info.setIsImap(aImap);
        info.setIsEnabled(true);
        // Every account is enabled and carries Long.MAX_VALUE as its newest-data time unless a
        // test overrides it.
        info.setNewestData(Long.MAX_VALUE);
        return info;
    }

    private ResultCode check(MailAccountInfo aAccount) throws InterruptedException {
        // One slot is enough for the single callback one check gives.
        BlockingQueue<ResultCode> result = new ArrayBlockingQueue<>(1);
        IOnFinishedMailCheckListener listener = (aInfo, aCode) -> result.add(aCode);
        // The current time from TimeCorrectInfo, so the check uses the same clock as the app.
        long next = TimeCorrectInfo.getInstance().currentTimeMillis();
        if (aAccount.isImap()) {
            mImap.checkNewMail(null, aAccount, false, next, false, listener);
        } else {
            mPop.checkNewMail(null, aAccount, false, next, false, listener);
        }
        // poll returns null if no result arrives within 30 s, which then fails the caller's
        // assertEquals.
        return result.poll(30, TimeUnit.SECONDS);
    }
}
