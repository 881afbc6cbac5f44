/*
 * Launches the app against a simulated watch and checks the analytics event hits it sends and the
 * connection log row it stores. Each test builds an AppRun with a paired WatchStandIn, waits for
 * the connection and then acts on the watch. events() reduces the shared hit list to
 * category/action/label strings, so the tests can compare whole sequences in the order they were
 * sent.
 */
package com.dradania.gshockplus.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dradania.gshockplus.AppRun;
import com.dradania.gshockplus.application.GshockplusApplication;
import com.dradania.gshockplus.ble.client.RemoteCasioCurrentTimeService;
import com.dradania.gshockplus.ble.common.BleConstants.GattUuid;
import com.dradania.gshockplus.util.GshockplusDBHelper;
import com.google.android.gms.analytics.Tracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import standin.WatchStandIn;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsServerTest {

    @Test
    public void aConnectionIsReportedAndADropRightAfterATimeWriteCountsAsTimeAdjust() {
        // The hit list is static and outlives each test, so without clearing it the hits from
        // earlier tests would show up in the expected lists.
        Tracker.getSentHits().clear();
        AppRun run = new AppRun(new WatchStandIn()).paired().launch();
        assertTrue(run.waitConnected(60000));
        // Gives the app time to send its connection events before the list is compared.
        run.idle(3000);
        assertEquals(List.of("connection_status/CASIO GB-6900B/23", "watch/connect/CASIO GB-6900B"), events());

        // The watch asks for the time, takes it and goes away at once.
        final AtomicBoolean timeWritten = new AtomicBoolean();
        // The listener is added before the watch's request so the time write cannot finish unseen.
        run.service.getCasioCurrentTimeService().addListener(new RemoteCasioCurrentTimeService.IRemoteCasioCurrentTimeServiceListener() {
            @Override
            public void onWriteCurrentTime(int aStatus, boolean aFindCharacteristic) {
                timeWritten.set(true);
            }

            @Override
            public void onWriteLocalTimeInformation(int aStatus) {
            }
        });
        assertTrue(run.watch.notify(GattUuid.CASIO_A_NOT_W_REQ_NOT.getUuid(), new byte[] {2, 0, 1}));
        // Waiting for the write makes the disconnect fall right after it, which is the case that
        // must be counted as a time adjust.
        assertTrue(run.waitFor(timeWritten::get, 5000));
        run.watch.disconnect();
        run.idle(1000);
        // The earlier two events stay in place and only the time_adjust event is added, so each
        // event is sent once.
        assertEquals(List.of("connection_status/CASIO GB-6900B/23", "watch/connect/CASIO GB-6900B",
                "watch/time_adjust/CASIO GB-6900B"), events());
    }

    @Test
    public void aDisconnectLeavesAConnectionLogRow() {
        AppRun run = new AppRun(new WatchStandIn()).paired().launch();
        assertTrue(run.waitConnected(60000));
        run.idle(3000);
        run.watch.disconnect();

        GshockplusDBHelper db = ((GshockplusApplication) run.app).getDBHelper();
        // The row can appear after disconnect() returns, so this polls for up to 5 s instead of
        // reading it at once.
        assertTrue(run.waitFor(() -> !db.getWatchConnectionCollectLogList().isEmpty(), 5000));
        List<WatchConnectionCollectLogInfo> rows = db.getWatchConnectionCollectLogList();
        assertEquals(1, rows.size());
        assertEquals(run.service.getWatchInfo(run.watch.getDevice()).getWatchIdForCollectLog(), rows.get(0).mWatchId);
        // The collect time must be within 10 s of now in either direction.
        assertEquals(System.currentTimeMillis(), rows.get(0).mCollectTimeMillis, 10000);
    }

    /** The event hits sent so far, as category/action/label. */
    private static List<String> events() {
        // Only hits whose "&t" is "event" are kept; other hit types are skipped.
        List<String> ret = new ArrayList<>();
        // Locks the shared list while it is walked, so hits added from another thread cannot break
        // the loop.
        synchronized (Tracker.getSentHits()) {
            for (Map<String, String> hit : Tracker.getSentHits()) {
                if ("event".equals(hit.get("&t"))) {
                    ret.add(hit.get("&ec") + "/" + hit.get("&ea") + "/" + hit.get("&el"));
                }
            }
        }
        return ret;
    }
}
