package com.dradania.gshockplus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.widget.TimePicker;

import com.dradania.gshockplus.AppRun;
import com.dradania.gshockplus.R;
import com.dradania.gshockplus.ble.common.BleConstants.GattUuid;
import com.dradania.gshockplus.util.GMix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.WatchStandIn;

@RunWith(RobolectricTestRunner.class)
public class DailyTimeAdjustmentActivityTest {

    @Test
    public void theDailyAdjustmentTimeSetOnTheScreenIsWrittenToTheWatch() {
        PackageInfo gmix = new PackageInfo();
        gmix.packageName = GMix.PACKAGE_NAME;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gmix);
        // The watch model that has the daily adjustment (the others hide it).
        AppRun run = new AppRun(new WatchStandIn("CASIO GBA-400", WatchStandIn.DEFAULT_ADDRESS)).paired().launch();
        assertTrue(run.waitConnected(60000));
        run.idle(500);
        run.front().findViewById(R.id.layout_watch_settings).performClick();
        run.idle(500);
        run.front().findViewById(R.id.layout_basic_settings).performClick();
        run.idle(2000);
        run.front().findViewById(R.id.button_daily_time_adjustment).performClick();
        run.idle(500);

        Activity screen = run.front();
        assertEquals(DailyTimeAdjustmentActivity.class, screen.getClass());
        TimePicker picker = screen.findViewById(R.id.timepicker);
        assertEquals(5, (int) picker.getCurrentHour());     // as the watch holds it: 5:00
        picker.setCurrentHour(21);
        picker.setCurrentMinute(45);
        screen.findViewById(R.id.button_done).performClick();
        run.idle(1000);

        // Setting for BLE: auto reconnect hour and minute at 17 and 18 for this model.
        byte[] ble = run.watch.lastWritten(GattUuid.CASIO_SETTING_FOR_BLE.getUuid());
        assertEquals(21, ble[17]);
        assertEquals(45, ble[18]);
    }
}
