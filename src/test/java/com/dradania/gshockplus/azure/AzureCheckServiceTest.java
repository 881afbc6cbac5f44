/*
 * Points the app's summer-time update check at a local DstRuleServer and checks how downloaded
 * rule sets are accepted or refused. setUp saves the gshockplus.dst.url property and replaces it
 * with the server's URL, and tearDown restores it. serve() puts a whole file set on the server,
 * and newYorkOnDst() reads the effect of the installed rules through New York on MARCH_20. The
 * update is driven in three ways: by app launch, by a time-change broadcast with runService(), and
 * by calling upload() directly.
 */
package com.dradania.gshockplus.azure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.dradania.gshockplus.AppRun;
import com.dradania.gshockplus.application.CityInfo;
import com.dradania.gshockplus.application.GshockplusApplication;
import com.dradania.gshockplus.util.GshockplusPrefs;
import com.dradania.gshockplus.util.GshockplusUtil.DeviceType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.concurrent.TimeUnit;

import standin.DstRuleServer;
import standin.WatchStandIn;

@RunWith(RobolectricTestRunner.class)
public class AzureCheckServiceTest {

    /** 2025-03-20 12:00 UTC: New York is on DST under the 2007 US rule, not under the old one. */
    private static final long MARCH_20 = Instant.parse("2025-03-20T12:00:00Z").toEpochMilli();

    /** The bundled US rule (2nd Sunday of March to 1st Sunday of November) and its column sums. */
    private static final String US_RULE = "2,0x03,0xFE,0x20,0x02,0x00,0x11,0xFE,0x10,0x02,0x00,0";
    private static final String SUMS = "10,31,1016,496,7,0,41,1016,272,9,0,5";
    /** The changed rule on the server: the US rule before 2007 (1st Sunday of April to last Sunday of October). */
    private static final String OLD_US_RULE = "2,0x04,0xFE,0x10,0x02,0x00,0x10,0xFE,0xE0,0x02,0x00,0";
    private static final String OLD_US_SUMS = "10,32,1016,480,7,0,40,1016,480,9,0,5";

    /**
     * The app object of the test's Robolectric environment, shared by every helper.
     */
    private final GshockplusApplication mApp = (GshockplusApplication) RuntimeEnvironment.getApplication();
    private DstRuleServer mServer;
    /**
     * The property's value before the test, put back in tearDown.
     */
    private String mUrl;

    @Before
    public void setUp() throws IOException {
        mServer = new DstRuleServer();
        mUrl = System.getProperty("gshockplus.dst.url");
        System.setProperty("gshockplus.dst.url", mServer.url());
    }

    @After
    public void tearDown() {
        System.setProperty("gshockplus.dst.url", mUrl);
        mServer.close();
    }

    @Test
    public void atTheAppsStartNewerRulesOnTheServerReplaceTheOldOnes() throws IOException {
        // Under the bundled US rule New York is already on DST on March 20, so the later false
        // result can only come from the new rules.
        assertTrue(newYorkOnDst());
        // The server's rule file has the old US rule and the sums that match it, so the set is
        // consistent and newer than the bundled one.
        serve("2,1,3\n2,1,1.1\n", rules(OLD_US_SUMS, OLD_US_RULE), asset("dst_ramadan.txt"));

        // Launching the app starts the check; the last access time becomes positive once the check
        // has run, polled for up to 10 s.
        assertTrue(new AppRun(new WatchStandIn()).idleUntil(() -> GshockplusPrefs.getAzureLastAccessTime(mApp) > 0, 10000));

        assertEquals(2, mApp.getDstVersion().getAppVersion());
        assertEquals("1.1", mApp.getDstVersion().getDisplayVersion());
        // Under the old rule DST starts in April, so March 20 is no longer summer time.
        assertFalse(newYorkOnDst());
        // The next check is on the monthly slot, and the user is told.
        assertTrue(GshockplusPrefs.getAzureAccessTime(mApp) > 0);
        assertNotNull(alarm());
        assertEquals("The summer time data was updated.", shadowOf((NotificationManager)
                mApp.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0)
                .extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void onATimeChangeABadRuleFileLeavesTheOldRulesAndRetriesNextDay() throws IOException {
        // Takes the service start queued by app start-up, so that the call below sees only the
        // start caused by the time change.
        startedService();
        // The old US rule with the bundled rule's sums: the sums no longer match the rule, so the
        // rule file must be refused.
        serve("2,1,3\n2,1,1.1\n", rules(SUMS, OLD_US_RULE), asset("dst_ramadan.txt"));

        mApp.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        // Lets the time-change receiver run and queue the service start.
        shadowOf(Looper.getMainLooper()).idle();
        // Taken before the service runs; the retry alarm must be one day after this, within a
        // minute.
        long now = System.currentTimeMillis();
        runService(startedService());

        assertEquals(1, mApp.getDstVersion().getAppVersion());
        assertTrue(newYorkOnDst());
        // No version file is written for a refused set, so the bundled version 1 stays in effect.
        assertFalse(AzureConfig.DstFile.VERSION.getFile(mApp).exists());
        assertEquals(1, GshockplusPrefs.getAzureAccessFailedCount(mApp));
        assertEquals(now + TimeUnit.DAYS.toMillis(1), alarm().getTriggerAtMs(), TimeUnit.MINUTES.toMillis(1));
    }

    @Test
    public void filesWithNoDataBadFormatOrBadSizeLeaveTheInstalledFiles() throws IOException {
        // Installed earlier: version 2 with the changed rule.
        String installedRules = rules(OLD_US_SUMS, OLD_US_RULE);
        // Version 2 with the old rule is installed first, so a refused download has something to
        // keep.
        install("2,1,3\n2,1,1.1\n", installedRules);
        assertFalse(newYorkOnDst());

        String version3 = "3,1,3\n3,1,1.2\n";
        String goodRamadan = asset("dst_ramadan.txt");
        String[][] bad = {
                {"", goodRamadan},                                               // rule file: no data
                {rules(SUMS, US_RULE).replace("0x03,0xFE,0xE0", "0x13,0xFE,0xE0"), goodRamadan}, // month 13: format
                {rules(SUMS, US_RULE), "0,0,0,0,0,0,0,0,0,0,1\n"},               // ramadan sums: size
        };
        // Each bad set must fail on its own and leave version 2, its exact rule file text and its
        // DST result in place.
        for (String[] files : bad) {
            serve(version3, files[0], files[1]);
            assertEquals(FileUploader.Result.FAILED, upload());
            assertEquals(2, mApp.getDstVersion().getAppVersion());
            assertEquals(installedRules, read(AzureConfig.DstFile.RULE.getFile(mApp)));
            assertFalse(newYorkOnDst());
        }
        // The same set with good files goes in.
        serve(version3, rules(SUMS, US_RULE), goodRamadan);
        // Version 3 carries the bundled US rule, so after this update New York is on DST on March
        // 20 again.
        assertEquals(FileUploader.Result.SUCCESS_UPDATE, upload());
        assertTrue(newYorkOnDst());
    }

    /** The server holds a whole set: the bundled city files, no extra cities, and the given files. */
    private void serve(String aVersion, String aRules, String aRamadan) throws IOException {
        mServer.put("dst_version.txt", aVersion);
        mServer.put("dst_rule.txt", aRules);
        mServer.put("dst_ramadan.txt", aRamadan);
        mServer.put("dst_city_ht.txt", asset("dst_city_ht.txt"));
        mServer.put("dst_city_wt.txt", asset("dst_city_wt.txt"));
        // A city add-on file with no extra cities.
        mServer.put("dst_city_htadd.txt", "0,0,0\n");
    }

    private void install(String aVersion, String aRules) throws IOException {
        File dir = AzureConfig.getDstRuleDir(mApp);
        dir.mkdirs();
        Files.write(AzureConfig.DstFile.VERSION.getFile(mApp).toPath(), aVersion.getBytes(StandardCharsets.UTF_8));
        Files.write(AzureConfig.DstFile.RULE.getFile(mApp).toPath(), aRules.getBytes(StandardCharsets.UTF_8));
        // Makes the app reload the files just written, which newYorkOnDst() then reads.
        mApp.onReplaceDstFile();
    }

    private static String rules(String aSums, String aUsRule) throws IOException {
        // Replaces the exact bundled sums and US rule text in the asset; if either text were not
        // in the asset, replace() would leave that part unchanged.
        return asset("dst_rule.txt").replace(SUMS, aSums).replace(US_RULE, aUsRule);
    }

    private boolean newYorkOnDst() {
        for (CityInfo city : mApp.getCityInfoList()) {
            if (city.getDisplayCity().equals("NEW YORK") && city.getCityType() == CityInfo.CityType.WT_APP) {
                return city.isSummerTime(mApp, MARCH_20, DeviceType.GSHOCK_TYPE_B_3KEY);
            }
        }
        throw new AssertionError("no New York");
    }

    /** The next AzureCheckService start the app asked for. */
    private Intent startedService() {
        Intent intent = shadowOf(mApp).getNextStartedService();
        assertNotNull(intent);
        assertEquals(AzureCheckService.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Runs the service on the intent as Android does, until it has stored the access. */
    private void runService(Intent aIntent) {
        // create() and startCommand(0, 1) run the service's start as the system would, with the
        // given intent.
        Robolectric.buildService(AzureCheckService.class, aIntent).create().startCommand(0, 1);
        // Polls for up to 200 rounds of about 50 ms each until the service has stored its access
        // time.
        for (int i = 0; i < 200 && GshockplusPrefs.getAzureLastAccessTime(mApp) <= 0; i++) {
            idleBriefly();
        }
        assertTrue(GshockplusPrefs.getAzureLastAccessTime(mApp) > 0);
    }

    private FileUploader.Result upload() {
        // A one-element array lets the callback, a lambda, store its result.
        final FileUploader.Result[] result = new FileUploader.Result[1];
        FileUploader.uploadAsync(mApp, r -> result[0] = r);
        // Stops as soon as the callback has run; if it never runs within 200 rounds, null is
        // returned and the caller's assertion fails.
        for (int i = 0; i < 200 && result[0] == null; i++) {
            idleBriefly();
        }
        return result[0];
    }

    private static void idleBriefly() {
        // Runs the main-looper tasks that are due, then sleeps so that background work can move on
        // before the next check.
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that the catch cleared.
            Thread.currentThread().interrupt();
        }
    }

    private ShadowAlarmManager.ScheduledAlarm alarm() {
        // Returns the earliest alarm set on the app's AlarmManager, which is the time of the next
        // check.
        return shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
    }

    private static String asset(String aName) throws IOException {
        // Bundled files live under the assets folder "Texts/".
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("Texts/" + aName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }

    private static String read(File aFile) throws IOException {
        return new String(Files.readAllBytes(aFile.toPath()), StandardCharsets.UTF_8);
    }
}
