/*
 * Checks where a launch ends. Without AppRun.installGMix, the GMix guide is in front after 3000
 * ms. A paired, connected start reaches TopActivity, which shows the default watch name and
 * "Connected".
 */
package com.dradania.gshockplus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dradania.gshockplus.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.WatchStandIn;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstStartWithoutGMixShowsTheGuide() {
        AppRun run = new AppRun(new WatchStandIn()).launch();
        run.idle(3000);
        assertEquals(GMixAppGuideActivity.class, run.front().getClass());
    }

    @Test
    public void startReachesTopConnectedToThePairedWatch() {
        AppRun run = AppRun.connected();
        assertEquals(TopActivity.class, run.front().getClass());
        String texts = AppRun.texts(run.front().getWindow().getDecorView());
        assertTrue(texts, texts.contains(WatchStandIn.DEFAULT_NAME) && texts.contains("Connected"));
    }
}
