package com.dradania.gshockplus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import com.dradania.gshockplus.AppRun;
import com.dradania.gshockplus.util.GMix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        PackageInfo gmix = new PackageInfo();
        gmix.packageName = GMix.PACKAGE_NAME;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gmix);
        AppRun run = new AppRun(new WatchStandIn()).paired().launch();
        run.idle(3000);
        assertTrue(run.waitConnected(60000));
        run.idle(500);
        assertEquals(TopActivity.class, run.front().getClass());
        String texts = AppRun.texts(run.front().getWindow().getDecorView());
        assertTrue(texts, texts.contains(WatchStandIn.DEFAULT_NAME) && texts.contains("Connected"));
    }
}
