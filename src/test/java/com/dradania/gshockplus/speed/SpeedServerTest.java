package com.dradania.gshockplus.speed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;

import com.dradania.gshockplus.AppRun;
import com.dradania.gshockplus.R;
import com.dradania.gshockplus.activity.SpeedActivity;
import com.dradania.gshockplus.ble.common.BleConstants.GattUuid;
import com.dradania.gshockplus.util.GshockplusPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import standin.GpsStandIn;
import standin.WatchStandIn;

/** GPS speed on the speed screen and on the watch, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class SpeedServerTest {

    /** The digit views, right to left as SpeedActivity fills them. */
    private static final int[] DIGITS = {
            R.id.image_speed_decimal_point_value2, R.id.image_speed_decimal_point_value1,
            R.id.image_speed_value1, R.id.image_speed_value2, R.id.image_speed_value3, R.id.image_speed_value4,
    };

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void gpsSpeedShowsOnTheScreenAndReachesTheWatchInTheChosenUnit() {
        GpsStandIn gps = new GpsStandIn(mApp);
        AppRun run = start();
        // The top screen's signal bars follow the watch: -75 dBm is three of five.
        run.watch.setRssi(-75);
        run.idle(5500);
        assertTrue(run.waitFor(() -> "11100".equals(bars(run.front())), 5000));

        Activity music = run.openMusicFromAppControl();
        // This switch starts speed measuring; the speed button is checked visible only after it.
        run.click(music, R.id.switch_options_display);
        assertEquals(View.VISIBLE, music.findViewById(R.id.button_speed).getVisibility());
        Activity speed = run.click(music, R.id.button_speed);
        assertEquals(SpeedActivity.class, speed.getClass());
        // No fix yet: dashes on the screen and on the watch.
        assertTrue(run.waitFor(() -> "---".equals(watch(run)), 5000));
        // Before a fix no digit view is visible, so digits() gives "" with no point.
        assertEquals("", digits(speed));

        // 10 m/s: 36.00 km/h, the meter at its 30 km/h step.
        gps.move(10);
        run.idle(5000);
        assertEquals("36.00", digits(speed));
        assertEquals("fig_speed_bar_4", name(((ImageView) speed.findViewById(R.id.image_meter))));
        // The watch gets the same digits without the point, so 36.00 is written as "3600".
        assertTrue(run.waitFor(() -> "3600".equals(watch(run)), 5000));

        // Miles per hour: 22.37, on the screen and the watch at once.
        speed.findViewById(R.id.checkedtext_miles_per_hour).performClick();
        run.idle(100);
        // 10 m/s is 36 km/h ÷ 1.609344 = 22.369 mph, which shows rounded to 22.37.
        assertEquals("22.37", digits(speed));
        assertEquals("badge_speed_unit_mph", name(((ImageView) speed.findViewById(R.id.image_unit))));
        assertTrue(run.waitFor(() -> "2237".equals(watch(run)), 5000));
        // The chosen unit is kept in the prefs as well as on the screen.
        assertEquals(GshockplusPrefs.SpeedUnit.MILES_PER_HOUR, GshockplusPrefs.getSpeedUnit(mApp));
    }

    @Test
    public void noFixShowsDashesAndMeasuringClosesForItsReasons() {
        GpsStandIn gps = new GpsStandIn(mApp);
        AppRun run = start();
        SpeedServer server = run.service.getSpeedServer();
        Activity music = run.openMusicFromAppControl();

        // GPS off: measuring can't start; the switch stays off with the message.
        gps.setEnabled(false);
        run.click(music, R.id.switch_options_display);
        assertFalse(((Switch) music.findViewById(R.id.switch_options_display)).isChecked());
        assertEquals(SpeedServer.State.CLOSED, server.getState());
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
        ShadowAlertDialog.getLatestDialog().dismiss();

        // Fixes worse than 20 m don't count: still waiting, dashes.
        gps.setEnabled(true);
        // 50 m is over the 20 m limit, so the 10 m/s fixes that follow are ignored.
        gps.setAccuracy(50);
        gps.move(10);
        run.click(music, R.id.switch_options_display);
        run.idle(3000);
        assertEquals(SpeedServer.State.WAIT, server.getState());
        assertTrue(run.waitFor(() -> "---".equals(watch(run)), 5000));
        // Good fixes, then none for over 3 s: failure, dashes again.
        gps.setAccuracy(5);
        // 5 m is within the limit, and 3 s lets good fixes arrive.
        run.idle(3000);
        assertEquals(SpeedServer.State.MEASURING, server.getState());
        gps.lose();
        // 5 s with no fix is past the 3 s limit.
        run.idle(5000);
        assertEquals(SpeedServer.State.FAILURE, server.getState());
        assertTrue(run.waitFor(() -> "---".equals(watch(run)), 5000));

        // The watch goes away: closed, the auto stop kept; back, measuring resumes.
        run.watch.disconnect();
        run.idle(1000);
        assertEquals(SpeedServer.State.CLOSED, server.getState());
        // A close caused by the watch keeps the auto stop time. A close caused by GPS going off
        // resets it to 0 further down.
        assertEquals(30, server.getAutoStopTimerTime());
        run.watch.comeBack();
        assertTrue(run.waitConnected(60000));
        run.idle(500);
        // Measuring restarts by itself and waits for a first fix again.
        assertEquals(SpeedServer.State.WAIT, server.getState());
        // The music screen closed with the link; opened again, its switch shows the measuring.
        music = run.openMusicFromAppControl();
        assertTrue(((Switch) music.findViewById(R.id.switch_options_display)).isChecked());

        // GPS switched off while measuring: closed, the watch told to stop (a zero block), the switch off.
        int sent = run.watch.written(GattUuid.MORE_ALERT.getUuid()).size();
        gps.setEnabled(false);
        run.idle(500);
        assertEquals(SpeedServer.State.CLOSED, server.getState());
        assertTrue(run.waitFor(() -> run.watch.written(GattUuid.MORE_ALERT.getUuid()).stream().skip(sent)
                .anyMatch(v -> Arrays.equals(new byte[4], v)), 5000));
        assertFalse(((Switch) music.findViewById(R.id.switch_options_display)).isChecked());
        assertEquals(0, server.getAutoStopTimerTime());

        // The auto stop set to its shortest, a minute: closed on its own then.
        gps.setEnabled(true);
        run.click(music, R.id.switch_options_display);
        assertEquals(SpeedServer.State.WAIT, server.getState());
        // 1 means a minute: the state is still WAIT at 59 s and CLOSED by 61 s, which brackets 60
        // s.
        server.setAutoStopTimer(1);
        run.idle(59000);
        assertEquals(SpeedServer.State.WAIT, server.getState());
        run.idle(2000);
        assertEquals(SpeedServer.State.CLOSED, server.getState());
        assertFalse(((Switch) music.findViewById(R.id.switch_options_display)).isChecked());
    }

    private static AppRun start() {
        GshockplusPrefs.setEnabledGMixAppGuide(RuntimeEnvironment.getApplication(), false);
        return AppRun.startedAndConnected(new WatchStandIn());
    }

    /** The speed the digit images show, "" when none. */
    private static String digits(Activity aSpeed) {
        StringBuilder sb = new StringBuilder();
        // DIGITS runs right to left, so walking it from the end reads left to right, from value4
        // down to decimal_point_value2.
        for (int i = DIGITS.length - 1; i >= 0; i--) {
            ImageView view = aSpeed.findViewById(DIGITS[i]);
            if (view.getVisibility() == View.VISIBLE) {
                String name = name(view);
                // The digit is the last character of the image's resource name, so every digit
                // image's name must end in its digit.
                sb.append(name.charAt(name.length() - 1));
            }
            // Index 2 is value1, the units digit. The point follows it only if some integer digit
            // showed. For 36.00 the digits are value2 '3' and value1 '6', then '.', '0', '0'.
            if (i == 2 && sb.length() > 0) {
                sb.append('.');
            }
        }
        return sb.toString();
    }

    /** Which of the top screen's five signal bars show, 1 each. */
    private static String bars(Activity aTop) {
        StringBuilder sb = new StringBuilder();
        for (int id : new int[] {R.id.image_strength1, R.id.image_strength2, R.id.image_strength3,
                R.id.image_strength4, R.id.image_strength5}) {
            sb.append(aTop.findViewById(id).getVisibility() == View.VISIBLE ? '1' : '0');
        }
        return sb.toString();
    }

    private static String name(ImageView aView) {
        // Images are identified by the resource they were loaded from, so the asserts compare
        // names such as fig_speed_bar_4.
        int id = shadowOf(aView.getDrawable()).getCreatedFromResId();
        return aView.getResources().getResourceEntryName(id);
    }

    /** What the watch shows from its last More Alert: [0, 0, 0, '.', the value right-aligned in 6]. */
    private static String watch(AppRun aRun) {
        byte[] value = aRun.watch.lastWritten(GattUuid.MORE_ALERT.getUuid());
        // This skips the four leading bytes and trims the right-alignment spaces, so "  3600"
        // gives "3600". Before any write the result is null, which no expected string equals, so
        // waitFor keeps waiting.
        return value == null ? null : new String(value, 4, value.length - 4, StandardCharsets.UTF_8).trim();
    }
}
