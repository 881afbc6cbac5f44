package com.dradania.gshockplus.sns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dradania.gshockplus.AppRun;
import com.dradania.gshockplus.R;
import com.dradania.gshockplus.application.FacebookAccountInfo;
import com.dradania.gshockplus.application.GshockplusApplication;
import com.dradania.gshockplus.application.TwitterAccountInfo;
import com.dradania.gshockplus.ble.common.BleConstants.GattUuid;
import com.dradania.gshockplus.util.GshockplusPrefs;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.facebook.AccessToken;
import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Session;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import standin.TwitterStandIn;

@RunWith(RobolectricTestRunner.class)
public class SnsAlertServerTest {

    private TwitterStandIn mTwitter;
    private AppRun mRun;

    /**
     * The SNS servers start empty before the connection, so every test adds its own accounts and
     * content afterwards.
     */
    @Before
    public void setUp() {
        mTwitter = AppRun.startEmptySnsServers();
        mRun = AppRun.connected();
    }

    @Test
    public void twitterAccountWithAlertsOffIsNotChecked() throws Exception {
        // The alert setting is not turned on here, so the 15 minutes pass with no Twitter task
        // scheduled, a checked-at time still 0 and nothing sent.
        addTwitterAccountMentioned();
        mRun.passMinutes(15);
        assertFalse(mRun.service.hasTask("private/twitter"));
        assertEquals(0, GshockplusPrefs.getTweetsCheckedAtTime(mRun.app));
        assertEquals(0, alerts().size());

        // Turning only this setting on is enough for the next 15-minute tick to check and send the
        // single mention.
        GshockplusPrefs.setSnsAlertSetting(mRun.app, true, "twitter_alert_setting");
        mRun.passMinutes(15);
        assertTrue(mRun.idleUntil(() -> alerts().size() == 1, 20000));
    }

    @Test
    public void twitterCheckWithARevokedTokenSendsNothingButEnds() throws Exception {
        GshockplusPrefs.setSnsAlertSetting(mRun.app, true, "twitter_alert_setting");
        addTwitterAccountMentioned();
        // With Alice's token revoked, the check still finishes: the checked-at time becomes
        // non-zero, yet nothing reaches the watch.
        mTwitter.revokeAccess("alice");
        mRun.passMinutes(15);
        assertTrue(mRun.idleUntil(() -> GshockplusPrefs.getTweetsCheckedAtTime(mRun.app) != 0, 20000));
        assertEquals(0, alerts().size());
    }

    @Test
    public void withoutNetworkNeitherServerChecks() throws Exception {
        GshockplusPrefs.setSnsAlertSetting(mRun.app, true, "twitter_alert_setting");
        addTwitterAccountMentioned();
        addFacebookAccount();
        Request.putGraphItem("v2.2/me/notifications", new JSONObject().put("summary",
                new JSONObject().put("unseen_count", 1).put("updated_time", graphTime(new Date()))));
        ConnectivityManager cm = (ConnectivityManager) mRun.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so it can be restored after the offline part.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        mRun.passMinutes(15);
        assertEquals(0, alerts().size());
        // Neither checked-at time moves, so without a network the servers skip the check entirely
        // rather than failing partway.
        assertEquals(0, GshockplusPrefs.getTweetsCheckedAtTime(mRun.app));
        assertEquals(0, GshockplusPrefs.getFbCheckedAtTime(mRun.app));

        shadowOf(cm).setActiveNetworkInfo(network);
        mRun.passMinutes(15);
        // Two writes are expected: one for Bob's mention and one for the unseen Facebook
        // notification.
        assertTrue(mRun.idleUntil(() -> alerts().size() == 2, 20000));
    }

    @Test
    public void facebookAccessErrorTellsTheUserOfTheAccount() throws Exception {
        addFacebookAccount();
        // Graph error 190, an OAuthException, stands for an expired session here.
        Request.putGraphError("v2.2/me/notifications",
                new FacebookRequestError(190, "OAuthException", "Error validating access token: Session has expired."));
        NotificationManager nm = (NotificationManager) mRun.app.getSystemService(Context.NOTIFICATION_SERVICE);
        mRun.passMinutes(15);
        assertTrue(mRun.idleUntil(() -> shadowOf(nm).getAllNotifications().size() == 1, 20000));
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        // The notification's title is the account's user name, and its text is the access-error
        // string filled with "Facebook".
        assertEquals("Carol", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(mRun.app.getString(R.string.sns_access_err_message_s, "Facebook"),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(0, alerts().size());
    }

    /** Alice's account (a token the Twitter stand-in issued to the app), and bob mentions her. */
    private void addTwitterAccountMentioned() throws Exception {
        String key = mRun.app.getString(R.string.tw_consumer_key);
        String secret = mRun.app.getString(R.string.tw_consumer_secret);
        mTwitter.addApp(key, secret);
        TwitterAccountInfo alice = new TwitterAccountInfo();
        alice.setUserId(mTwitter.addUser("alice"));
        alice.setUserName("alice");
        String[] token = mTwitter.issueAccessToken(key, "alice");
        alice.setAccessToken(token[0]);
        alice.setAccessTokenSecret(token[1]);
        mTwitter.addUser("bob");
        String[] bob = mTwitter.issueAccessToken(key, "bob");
        // Bob posts with his own token through the app's Twitter helper, which gives Alice exactly
        // one mention to find.
        GshockplusUtil.getTwitterInstance(bob[0], bob[1], key, secret).updateStatus("@alice lunch?");
        ((GshockplusApplication) mRun.app).getDBHelper().addTwitterAccount(alice);
    }

    /** Carol's account, with alerts on for its notifications; her sign-in still holds. */
    private void addFacebookAccount() {
        // The sign-in expires an hour later (3600000 ms), so it is still valid during the test.
        Date expires = new Date(System.currentTimeMillis() + 3600000L);
        Session.setSignIn(AccessToken.createFromExistingAccessToken("carol-token", expires, null, null, null));
        GshockplusPrefs.setFbSetting(mRun.app, "facebook_notification_setting", true);
        GshockplusPrefs.setSnsAlertSetting(mRun.app, true, "facebook_alert_setting");
        FacebookAccountInfo carol = new FacebookAccountInfo();
        carol.setUserId("100");
        carol.setUserName("Carol");
        carol.setAccessToken("carol-token");
        carol.setExpireTime(expires.getTime());
        ((GshockplusApplication) mRun.app).getDBHelper().addFacebookAccount(carol);
    }

    private static String graphTime(Date aDate) {
        // Graph-style time: the pattern's Z gives a numeric offset, which is +0000 because the
        // zone is UTC.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(aDate);
    }

    private List<byte[]> alerts() {
        return mRun.watch.written(GattUuid.NEW_ALERT.getUuid());
    }
}
