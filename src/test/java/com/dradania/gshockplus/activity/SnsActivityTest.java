/*
 * Tests the Twitter and Facebook alert settings from screen to watch. Before each test,
 * AppRun.startEmptySnsServers hands back the TwitterStandIn, which tests fill with the app's keys,
 * users and a signed-in user. The Facebook account and messages are set through Session and
 * Request. Each test signs in from the screens, posts a mention or message, advances time with
 * run.passMinutes so the periodic check runs, and counts writes to the watch's New Alert
 * characteristic. Helpers navigate to a row, act as the browser for the Twitter sign-in, and read
 * account rows that alternate with dividers.
 */
package com.dradania.gshockplus.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dradania.gshockplus.AppRun;
import com.dradania.gshockplus.R;
import com.dradania.gshockplus.ble.client.RemoteCasioWatchFeaturesService;
import com.dradania.gshockplus.ble.common.BleConstants.GattUuid;
import com.dradania.gshockplus.util.GshockplusPrefs;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.facebook.AccessToken;
import com.facebook.Request;
import com.facebook.Session;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import androidx.test.platform.app.InstrumentationRegistry;
import standin.TwitterStandIn;
import standin.WatchStandIn;

@RunWith(RobolectricTestRunner.class)
public class SnsActivityTest {

    /** New Alert category: SNS. */
    private static final int SNS = 13;

    /**
     * Replaced before every test by setUp, so each test starts with no apps, users or sign-ins.
     */
    private TwitterStandIn mTwitter;

    @Before
    public void setUp() {
        mTwitter = AppRun.startEmptySnsServers();
    }

    @Test
    public void twitterAccountAddedOnTheScreensGetsANewMentionToTheWatchOnce() throws Exception {
        AppRun run = AppRun.connected();
        Activity twitter = open(run, R.id.layout_twitter);
        // The app's own key and secret are registered with the server so it accepts the app's
        // token requests. signInErrorsShowTheirMessages skips this step and gets the authorization
        // error.
        String key = twitter.getString(R.string.tw_consumer_key);
        String secret = twitter.getString(R.string.tw_consumer_secret);
        mTwitter.addApp(key, secret);
        mTwitter.addUser("alice");
        mTwitter.addUser("bob");
        // The signed-in user is the one the sign-in page authorizes, so this account is the one
        // added.
        mTwitter.signIn("alice");

        // Alerts are switched on, then the first interval row is chosen, which the screen then
        // shows as "5 minutes".
        twitter.findViewById(R.id.switch_twitter_setting).performClick();
        twitter.findViewById(R.id.layout_interval).performClick();
        run.idle(300);
        Activity interval = run.front();
        ListView intervals = interval.findViewById(R.id.list_intervals);
        intervals.getChildAt(0).findViewById(R.id.checkedtext_interval).performClick();
        interval.onBackPressed();
        run.idle(1000);
        assertEquals("5 minutes", text(twitter, R.id.text_interval_value));

        // Row 0 is the add-account row while no account exists; clicking it sends the user to a
        // sign-in page, which browse then plays through.
        accountRow(twitter, 0).performClick();
        browse(run, twitter);
        assertEquals("alice", text(accountRow(twitter, 0), R.id.text_account_name));

        // A token for the second user lets it post a mention of the first through the app's own
        // client factory.
        String[] bob = mTwitter.issueAccessToken(key, "bob");
        GshockplusUtil.getTwitterInstance(bob[0], bob[1], key, secret).updateStatus("@alice lunch?");
        // Five minutes match the chosen interval, so one check runs. It must produce exactly one
        // alert, newAlert(SNS, "Twitter"), within 20000 ms.
        run.passMinutes(5);
        assertTrue(run.idleUntil(() -> newAlerts(run).size() == 1, 20000));
        assertArrayEquals(AppRun.newAlert(SNS, "Twitter"), newAlerts(run).get(0));

        // The next check finds the same mention only: nothing more is sent.
        long checked = GshockplusPrefs.getTweetsCheckedAtTime(run.app);
        run.passMinutes(5);
        assertTrue(run.idleUntil(() -> GshockplusPrefs.getTweetsCheckedAtTime(run.app) != checked, 20000));
        assertEquals(1, newAlerts(run).size());

        // With an account present, row 0 opens that account's screen. Deleting it and confirming
        // the dialog's positive button restores the add row and removes the private/twitter task.
        accountRow(twitter, 0).performClick();
        run.idle(300);
        Activity account = run.front();
        assertEquals("alice", text(account, R.id.text_account_name));
        account.findViewById(R.id.button_delete_account).performClick();
        run.idle(300);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run.idle(300);
        assertEquals(twitter.getString(R.string.add_account), text(accountRow(twitter, 0), R.id.text_account_name));
        assertFalse(run.service.hasTask("private/twitter"));
    }

    @Test
    public void facebookAccountAddedOnTheScreensGetsANewMessageToTheWatch() throws Exception {
        AppRun run = AppRun.connected();
        Activity facebook = open(run, R.id.layout_facebook);
        // Facebook alerts and message alerts are both switched on before signing in.
        facebook.findViewById(R.id.switch_facebook_setting).performClick();
        facebook.findViewById(R.id.switch_message).performClick();

        // A token valid for one hour plus a "me" graph item let the login result resolve to the
        // account name shown in row 0.
        Session.setSignIn(AccessToken.createFromExistingAccessToken("carol-token",
                new Date(System.currentTimeMillis() + 3600000L), null, null, null));
        Request.putGraphItem("me", new JSONObject().put("id", "100").put("name", "Carol"));
        accountRow(facebook, 0).performClick();
        Intent login = shadowOf(facebook).getNextStartedActivity();
        assertEquals("com.facebook.LoginActivity", login.getComponent().getClassName());
        // The login activity's result is delivered directly as RESULT_OK instead of running that
        // screen.
        shadowOf(facebook).receiveResult(login, Activity.RESULT_OK, null);
        run.idle(500);
        assertEquals("Carol", text(accountRow(facebook, 0), R.id.text_account_name));

        // Back on the SNS screen (entered again), Facebook alerts show on and the alert method can be set.
        facebook.onBackPressed();
        run.idle(300);
        Activity sns = run.front();
        sns.onBackPressed();
        run.idle(300);
        run.front().findViewById(R.id.layout_sns).performClick();
        run.idle(500);
        sns = run.front();
        assertEquals(sns.getString(R.string.on), text(sns, R.id.text_notify_facebook));
        // Choosing vibration writes the watch's BLE settings, whose SNS alert field decodes to 2
        // through getBLEAlertForSNS.
        sns.findViewById(R.id.checkedtext_vibration).performClick();
        run.idle(500);
        assertEquals(2, RemoteCasioWatchFeaturesService.getBLEAlertForSNS(
                run.watch.lastWritten(GattUuid.CASIO_SETTING_FOR_BLE.getUuid())));

        // created_time is the current time in UTC with a numeric offset, so the message counts as
        // new at the next check.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONObject comment = new JSONObject().put("created_time", format.format(new Date()))
                .put("message", "see you").put("from", new JSONObject().put("id", "200").put("name", "Dave"));
        // The inbox holds one thread marked unread with that comment. Fifteen minutes later a
        // check must send exactly one Facebook alert.
        Request.putGraphItem("v2.2/me/inbox", new JSONObject().put("data", new JSONArray().put(new JSONObject()
                .put("unread", 1).put("comments", new JSONObject().put("data", new JSONArray().put(comment))))));
        run.passMinutes(15);
        assertTrue(run.idleUntil(() -> newAlerts(run).size() == 1, 20000));
        assertArrayEquals(AppRun.newAlert(SNS, "Facebook"), newAlerts(run).get(0));
    }

    @Test
    public void signInErrorsShowTheirMessages() {
        // The app is never launched; each screen is started directly from an intent.
        AppRun run = new AppRun(new WatchStandIn());
        Activity twitter = run.start(new Intent(run.app, TwitterActivity.class));
        ConnectivityManager cm = (ConnectivityManager) run.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // The active network is saved, then removed, so adding an account shows the network error
        // message.
        shadowOf(cm).setActiveNetworkInfo(null);
        accountRow(twitter, 0).performClick();
        run.idle(300);
        assertEquals(twitter.getString(R.string.network_connection_err_message), dialogMessage());

        // With the network back, the server refuses an app it doesn't know.
        shadowOf(cm).setActiveNetworkInfo(network);
        // Clearing the dialogs makes sure the message read next comes from a new dialog, not the
        // network error.
        ShadowDialog.reset();
        accountRow(twitter, 0).performClick();
        assertTrue(run.idleUntil(() -> twitter.getString(R.string.auther_err_message).equals(dialogMessage()), 20000));

        // Facebook: nobody signs in on the login screen.
        Activity facebook = run.start(new Intent(run.app, FacebookActivity.class));
        ShadowDialog.reset();
        accountRow(facebook, 0).performClick();
        Intent login = shadowOf(facebook).getNextStartedActivity();
        // A cancelled login gives the authorization error and leaves row 0 as the add-account row.
        shadowOf(facebook).receiveResult(login, Activity.RESULT_CANCELED, null);
        run.idle(300);
        assertEquals(facebook.getString(R.string.auther_err_message), dialogMessage());
        assertEquals(facebook.getString(R.string.add_account), text(accountRow(facebook, 0), R.id.text_account_name));
    }

    /** Top screen → service settings → SNS → the row aRowId. */
    private static Activity open(AppRun run, int aRowId) {
        // Each click is followed by an idle so the next screen is in front before its view is
        // looked up.
        run.front().findViewById(R.id.layout_service_settings).performClick();
        run.idle(1000);
        run.front().findViewById(R.id.layout_sns).performClick();
        run.idle(500);
        run.front().findViewById(aRowId).performClick();
        run.idle(500);
        return run.front();
    }

    /**
     * Plays the browser: opens the page the screen sent the user to (the sign-in page of the Twitter
     * stand-in), follows its redirect to the app's callback and hands it to the screen it resolves to.
     */
    private static void browse(AppRun run, Activity aScreen) throws Exception {
        // Polls for up to 10 s, advancing the main looper 100 ms each round, for the intent the
        // screen starts.
        Intent view = null;
        for (long end = System.currentTimeMillis() + 10000; view == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
            view = shadowOf(aScreen).getNextStartedActivity();
        }
        assertNotNull(view);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        HttpURLConnection page = (HttpURLConnection) new URL(view.getDataString()).openConnection();
        // Redirects are off so the 302 and its Location, the app's callback URI, can be read
        // instead of followed.
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        Intent callback = new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location")))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // The callback, marked browsable, must resolve back to aScreen's own class before it is
        // delivered to that screen as a new intent.
        assertEquals(aScreen.getComponentName().getClassName(),
                run.app.getPackageManager().resolveActivity(callback, 0).activityInfo.name);
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(aScreen, callback);
        // Succeeds once the accounts layout has more than two children, that is, more than one row
        // with its divider.
        assertTrue(run.idleUntil(() -> ((ViewGroup) aScreen.findViewById(R.id.layout_accounts)).getChildCount() > 2,
                20000));
    }

    private static List<byte[]> newAlerts(AppRun run) {
        // Every value written to the New Alert characteristic, in write order.
        return run.watch.written(GattUuid.NEW_ALERT.getUuid());
    }

    private static android.view.View accountRow(Activity aScreen, int aIndex) {
        // Each account row is followed by a divider.
        return ((ViewGroup) aScreen.findViewById(R.id.layout_accounts)).getChildAt(aIndex * 2);
    }

    private static String text(Object aParent, int aId) {
        // Takes an Activity or a View, since both have findViewById but share no type; anything
        // that is not an Activity is cast to View.
        TextView view = aParent instanceof Activity ? ((Activity) aParent).findViewById(aId)
                : ((android.view.View) aParent).findViewById(aId);
        return view.getText().toString();
    }

    private static String dialogMessage() {
        // The latest dialog may still be the progress shown while the screen waits.
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // Gives null when the latest dialog has no standard message view.
        return message == null ? null : message.getText().toString();
    }
}
