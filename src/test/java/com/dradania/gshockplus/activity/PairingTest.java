/*
 * Drives the app's pairing flows under Robolectric. Each test builds an AppRun around a
 * WatchStandIn, clicks views, and lets the app run for set times before checking whichever
 * activity is in front. The tests cover four flows: guided first pairing, the pairing overlay
 * closing even when the watch drops away mid-bond, the paired-watch list with its detail and
 * registration delete, and every help page. Shared helpers click and return the front activity,
 * finish an activity to go back, gather a screen's text, and capture the overlay text from a
 * bond-state receiver that must be registered before bonding starts.
 */
package com.dradania.gshockplus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dradania.gshockplus.AppRun;
import com.dradania.gshockplus.R;
import com.dradania.gshockplus.application.GshockplusApplication;
import com.dradania.gshockplus.ble.client.GattClientService.ConnectionState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import standin.WatchStandIn;

@RunWith(RobolectricTestRunner.class)
public class PairingTest {

    /**
     * Runs before every test, so launches here skip the GMix guide that StartTest's first test
     * reaches without it.
     */
    @Before
    public void gmixInstalled() {
        AppRun.installGMix();
    }

    @Test
    public void newWatchIsPairedThroughTheGuidance() {
        // An unpaired watch and a fresh launch; after 3000 ms the model-selection guidance must be
        // in front.
        AppRun run = new AppRun(new WatchStandIn()).launch();
        run.idle(3000);
        Activity select = run.front();
        assertEquals(GuidanceSelectModelActivity.class, select.getClass());

        // While the watch bonds, the app's overlay counts the wait down; it closes once bonded.
        List<String> overlayWhileBonding = overlayWhileBonding(run, () -> { });
        // Picking the 3-button model starts pairing from the connection guidance. The receiver
        // registered just above must already exist, or the bonding broadcast, and with it the
        // overlay text, is missed.
        Activity guide = click(run, select, R.id.button_select_3btn);
        assertEquals(GuidanceConnectionActivity.class, guide.getClass());
        // Waits up to 60000 ms for the connection; the 500 ms after lets the overlay close and the
        // screen update before anything is read.
        assertTrue(run.waitConnected(60000));
        run.idle(500);
        // Only the first capture matters: the overlay text at the moment bonding began starts with
        // the wait message. Once bonded, overlayText gives "" because the overlay field is null
        // again.
        assertTrue(overlayWhileBonding.toString(), overlayWhileBonding.get(0).startsWith("Please wait for the pairing... "));
        assertEquals("", overlayText(run));
        String texts = texts(guide);
        assertTrue(texts, texts.contains("Connected to the watch.") && texts.contains(WatchStandIn.DEFAULT_NAME));
        // Pairing is recorded in two places, the service's watch info and the database, and the
        // database's paired list must hold exactly one watch.
        assertTrue(run.service.getWatchInfo(run.watch.getDevice()).isPaired());
        assertEquals(1, ((GshockplusApplication) run.app).getDBHelper().getPairedWatchInfoList().size());

        // Tapping start leaves the guidance for TopActivity, which must name the watch as
        // Connected.
        guide.findViewById(R.id.layout_start).performClick();
        run.idle(500);
        assertEquals(TopActivity.class, run.front().getClass());
        texts = texts(run.front());
        assertTrue(texts, texts.contains(WatchStandIn.DEFAULT_NAME) && texts.contains("Connected"));
    }

    @Test
    public void theOverlayClosesWhenPairingEndsAfterTheWatchWentAway() {
        // The watch is already paired. The runnable disconnects it as soon as bonding starts, so
        // pairing ends without a connection and the overlay must still close.
        AppRun run = new AppRun(new WatchStandIn()).paired();
        List<String> overlayWhileBonding = overlayWhileBonding(run, run.watch::disconnect);
        // launch comes after the receiver is registered. idleUntil waits up to 30000 ms for the
        // first bonding broadcast, then 3000 ms more pass before the overlay is checked.
        assertTrue(run.launch().idleUntil(() -> !overlayWhileBonding.isEmpty(), 30000));
        run.idle(3000);
        assertTrue(overlayWhileBonding.toString(), overlayWhileBonding.get(0).startsWith("Please wait for the pairing... "));
        assertEquals("", overlayText(run));
    }

    @Test
    public void pairedWatchInTheListItsDetailAndDelete() {
        AppRun run = new AppRun(new WatchStandIn()).paired().launch();
        // A second watch, never assigned, exists only to be listed among the new watches once the
        // first watch's registration is gone.
        new WatchStandIn("CASIO GB-5600B", "00:11:22:AA:BB:DD");
        assertTrue(run.waitConnected(60000));
        run.idle(1500);
        Activity top = run.front();
        // The watch-list menu item is addressed by its icon drawable id; opening the list switches
        // auto connection off, as the next asserts check.
        shadowOf(top).clickMenuItem(R.drawable.icn_watchlist_new);
        run.idle(500);
        Activity list = run.front();
        assertEquals(ManagementWatchesActivity.class, list.getClass());
        assertFalse(run.service.isEnabledAutoConnection());
        // The paired list's text is exactly one name followed by a newline, so only the default
        // watch is registered.
        assertEquals(WatchStandIn.DEFAULT_NAME + "\n", texts(list.findViewById(R.id.layout_paired_watch_list)));

        // The first child of the paired list is that watch's row, and clicking it opens its
        // detail.
        Activity detail = click(run, ((ViewGroup) list.findViewById(R.id.layout_paired_watch_list)).getChildAt(0));
        assertEquals(ManagementWatchDetailActivity.class, detail.getClass());
        String texts = texts(detail);
        // While connected, the detail offers Disconnect and hides Delete registration; the latter
        // appears only after disconnecting.
        assertTrue(texts, texts.contains("Connected") && texts.contains("Disconnect") && !texts.contains("Delete registration"));

        // While the detail is in front, auto connection is off: the watch stays disconnected.
        detail.findViewById(R.id.button_disconnect).performClick();
        run.idle(5000);
        // Five seconds after Disconnect, the state is still DISCONNECTED, which proves nothing
        // reconnected while the detail was in front.
        assertEquals(ConnectionState.DISCONNECTED, run.service.getConnectionState());
        assertTrue(texts(detail).contains("Delete registration"));

        // A watch that pairs goes through the re-pairing help; its registration is deleted in the app part.
        Activity repairing = click(run, detail, R.id.button_delete_registration);
        assertEquals(HelpRepairingActivity.class, repairing.getClass());
        Activity clearApp = click(run, repairing, R.id.button_help_app_pairing);
        assertEquals(HelpClearAppPairingActivity.class, clearApp.getClass());
        clearApp.findViewById(R.id.button_delete_registration).performClick();
        run.idle(500);
        // Deleting asks for confirmation. Once confirmed, that screen finishes and the pairing is
        // gone from both the service and the database.
        run.confirmDialog();
        assertTrue(clearApp.isFinishing());
        assertFalse(run.service.getWatchInfo(run.watch.getDevice()).isPaired());
        assertTrue(((GshockplusApplication) run.app).getDBHelper().getPairedWatchInfoList().isEmpty());

        // Finishing the help screen brings the detail back, and the detail finishes too because
        // its watch is no longer registered.
        repairing.finish();
        run.idle(500);
        assertTrue(detail.isFinishing());
        // Back on the list, auto connection is off again: the watch stays disconnected and shows as new.
        run.idle(3000);
        assertEquals(ConnectionState.DISCONNECTED, run.service.getConnectionState());
        // The paired section is hidden, and both watches, the deleted one and the second one, now
        // list as new.
        assertEquals(View.GONE, list.findViewById(R.id.layout_paired_watch).getVisibility());
        texts = texts(list.findViewById(R.id.layout_new_watch_list));
        assertTrue(texts, texts.contains(WatchStandIn.DEFAULT_NAME) && texts.contains("CASIO GB-5600B"));

        // Leaving the list turns auto connection back on and returns to TopActivity.
        list.finish();
        run.idle(500);
        assertTrue(run.service.isEnabledAutoConnection());
        assertEquals(TopActivity.class, run.front().getClass());
    }

    @Test
    public void eachHelpPageOpensAndTheSiteOnlyAfterConfirm() {
        AppRun run = new AppRun(new WatchStandIn()).paired().launch();
        run.idle(3000);
        // The help site row on the top screen opens HelpTopActivity, the hub that every page below
        // returns to.
        Activity help = click(run, run.front(), R.id.layout_help_site);
        assertEquals(HelpTopActivity.class, help.getClass());

        // buttons and pages pair by index, so both arrays must keep the same order and length; the
        // loop reads both with i.
        int[] buttons = {R.id.button_help_changed_other_phone, R.id.button_help_connected_other_phone,
                R.id.button_help_connected_other_watch, R.id.button_help_repairing, R.id.button_help_fail_to_pairing,
                R.id.button_help_fail_to_connect_android50, R.id.button_help_reinstall};
        Class<?>[] pages = {HelpChangedOtherPhoneActivity.class, HelpConnectedOtherPhoneActivity.class,
                HelpConnectedOtherWatchActivity.class, HelpRepairingActivity.class, HelpFailPairingActivity.class,
                HelpFailConnectAndroidActivity.class, HelpReinstallActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            Activity page = click(run, help, buttons[i]);
            assertEquals(pages[i], page.getClass());
            String texts = texts(page);
            // More than 40 characters of text is taken as proof that the page shows its content.
            assertTrue(texts, texts.length() > 40);
            // Re-pairing help has three exits: the watch-side clearing page, the app-side page
            // with its delete button hidden (it is opened from help here), and the phone's
            // Bluetooth settings.
            if (page instanceof HelpRepairingActivity) {
                assertEquals(HelpClearWatchPairingActivity.class,
                        back(run, click(run, page, R.id.button_help_clear_watch_pairing)).getClass());
                Activity clearApp = click(run, page, R.id.button_help_app_pairing);
                assertEquals(HelpClearAppPairingActivity.class, clearApp.getClass());
                assertEquals(View.GONE, clearApp.findViewById(R.id.button_delete_registration).getVisibility());
                back(run, clearApp);
                page.findViewById(R.id.button_help_clear_phone_pairing).performClick();
                // The intent started from the page must be the system Bluetooth settings action.
                // The idle afterwards gives the page time before it is finished.
                assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(page).peekNextStartedActivityForResult().intent.getAction());
                run.idle(1100);
            } else if (page instanceof HelpChangedOtherPhoneActivity) {
                // The changed-other-phone page links on to the re-pairing help.
                assertEquals(HelpRepairingActivity.class, back(run, click(run, page, R.id.button_help_repairing)).getClass());
            }
            // Every page is finished before the next button is clicked, so the help hub is in
            // front again.
            back(run, page);
        }

        // The site button shows a dialog first. Before confirming, the last started intent is not
        // ACTION_VIEW, so siteOpened gives null; after confirming, a VIEW intent carries the help
        // site URI.
        help.findViewById(R.id.button_help_site).performClick();
        run.idle(500);
        assertNull(siteOpened(help));
        run.confirmDialog();
        Intent site = siteOpened(help);
        assertEquals(help.getString(R.string.uri_help_site), site.getDataString());
    }

    private static Intent siteOpened(Activity aActivity) {
        // Takes the last activity intent started from aActivity and returns it only when it is
        // ACTION_VIEW, otherwise null.
        Intent last = shadowOf(aActivity).peekNextStartedActivityForResult().intent;
        return Intent.ACTION_VIEW.equals(last.getAction()) ? last : null;
    }

    private static Activity click(AppRun aRun, Activity aActivity, int aId) {
        return click(aRun, aActivity.findViewById(aId));
    }

    private static Activity click(AppRun aRun, View aView) {
        // After the click, 1100 ms of idling lets a started activity come to the front. The result
        // is whatever is in front, which is the clicked screen itself if nothing opened.
        aView.performClick();
        aRun.idle(1100);
        return aRun.front();
    }

    /** Back from aActivity; @return aActivity. */
    private static Activity back(AppRun aRun, Activity aActivity) {
        // Returning its argument lets calls chain, as in back(run, click(...)).getClass().
        aActivity.finish();
        aRun.idle(100);
        return aActivity;
    }

    private static String texts(Activity aActivity) {
        // Reads every text in the whole window, starting from the decor view.
        return texts(aActivity.getWindow().getDecorView());
    }

    private static String texts(View aView) {
        return AppRun.texts(aView);
    }

    /** The overlay's text each time the watch starts bonding, which then runs aThen. */
    private static List<String> overlayWhileBonding(AppRun aRun, Runnable aThen) {
        // Filled later from the main thread as broadcasts arrive, so callers read it only after
        // idling.
        List<String> texts = new ArrayList<>();
        // Registered on the app and never unregistered, so it records every bonding that happens
        // during the test.
        aRun.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context aContext, Intent aIntent) {
                // A missing bond-state extra reads as 0, which is not BOND_BONDING, so only actual
                // bonding starts are recorded and trigger aThen.
                if (aIntent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, 0) == BluetoothDevice.BOND_BONDING) {
                    texts.add(overlayText(aRun));
                    aThen.run();
                }
            }
        }, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
        return texts;
    }

    /** The text of the app's overlay window, empty when none is shown. */
    private static String overlayText(AppRun aRun) {
        // Reads the app's private mOverlayView by reflection; null means no overlay is shown.
        View overlay = ReflectionHelpers.getField(aRun.app, "mOverlayView"); 
        return (overlay == null) ? "" : ((TextView) overlay.findViewById(R.id.text_alert_message)).getText().toString();
    }
}
