package com.dradania.gshockplus.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TimePicker;

import com.dradania.gshockplus.AppRun;
import com.dradania.gshockplus.R;
import com.dradania.gshockplus.ble.common.BleConstants.GattUuid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.WatchStandIn;

@RunWith(RobolectricTestRunner.class)
public class DailyTimeAdjustmentActivityTest {

    @Test
    public void theDailyAdjustmentTimeSetOnTheScreenIsWrittenToTheWatch() {
        // The watch model that has the daily adjustment (the others hide it).
        AppRun run = AppRun.connected(new WatchStandIn("CASIO GBA-400", WatchStandIn.DEFAULT_ADDRESS));
        // Top, Watch settings, Basic settings; the wait gives the screen time to settle before its
        // button is used.
        run.click(run.click(run.front(), R.id.layout_watch_settings), R.id.layout_basic_settings);
        run.idle(1500);

        Activity screen = run.click(run.front(), R.id.button_daily_time_adjustment);
        assertEquals(DailyTimeAdjustmentActivity.class, screen.getClass());
        TimePicker picker = screen.findViewById(R.id.timepicker);
        assertEquals(5, (int) picker.getCurrentHour());     // as the watch holds it: 5:00
        picker.setCurrentHour(21);
        picker.setCurrentMinute(45);
        // Done sends the picked time to the watch.
        screen.findViewById(R.id.button_done).performClick();
        run.idle(1000);

        // Setting for BLE: auto reconnect hour and minute at 17 and 18 for this model.
        byte[] ble = run.watch.lastWritten(GattUuid.CASIO_SETTING_FOR_BLE.getUuid());
        // Plain binary values, not BCD: 21 is stored as 0x15, and a BCD 0x21 would read as 33.
        assertEquals(21, ble[17]);
        assertEquals(45, ble[18]);
    }
}
