package com.dradania.gshockplus.activity;

import static com.dradania.gshockplus.AppRun.bytes;
import static com.dradania.gshockplus.AppRun.newAlert;
import static com.dradania.gshockplus.AppRun.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.View;

import com.dradania.gshockplus.AppRun;
import com.dradania.gshockplus.R;
import com.dradania.gshockplus.ble.common.BleConstants.GattUuid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import standin.CalendarProviderStandIn;

@RunWith(RobolectricTestRunner.class)
public class ServiceSettingsActivityTest {

    /**
     * The GATT characteristic that alerts reach the watch through.
     */
    private static final UUID NEW_ALERT = GattUuid.NEW_ALERT.getUuid();

    private final Context mApp = RuntimeEnvironment.getApplication();

    @Test
    public void alertsAreSwitchedAndSetInTheirScreens() {
        Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarProviderStandIn.AUTHORITY);
        AppRun run = AppRun.connected();
        Activity settings = run.click(run.front(), R.id.layout_service_settings);
        assertEquals(ServiceSettingsActivity.class, settings.getClass());
        // The watch's BLE settings, read: calls with tone and vibration; the app's calendar alert is off.
        assertTrue(run.waitFor(() -> "Tone+Vibration".equals(text(settings, R.id.text_notify_call)), 5000));
        assertEquals("Off", text(settings, R.id.text_notify_calendar));
        // Baseline count of alert writes. Later writes are counted against it.
        int alerts = run.watch.written(NEW_ALERT).size();

        // Call alert switched off: a ringing phone sends the watch nothing.
        Activity call = run.click(settings, R.id.layout_call);
        call.findViewById(R.id.switch_call_setting).performClick();
        assertEquals(View.GONE, call.findViewById(R.id.layout_option).getVisibility());
        run.back(call);
        assertEquals("Off", text(settings, R.id.text_notify_call));
        TelephonyManager phone = (TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE);
        // The phone rings and stops while the call alert is off. The assert at the count below
        // shows nothing was sent.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "0311112222");
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);

        // Calendar alert switched on: an event's reminder reaches the watch with the event's title,
        // 5 s before the reminder is due.
        Activity calendar = run.click(settings, R.id.layout_calendar);
        calendar.findViewById(R.id.switch_calendar_setting).performClick();
        run.back(calendar);
        assertEquals("Tone+Vibration", text(settings, R.id.text_notify_calendar));
        // The event starts in 10 min + 8 s with a 10 min reminder, so the reminder is due in about
        // 8 s. The watch gets it about 3 s in: nothing after the first 1 s, then a write within
        // the next 2.5 s.
        AppRun.addCalendarEvent("Dentist", System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(10) + 8000, 10);
        assertTrue(run.waitFor(() -> run.service.hasTask("private/calendar"), 5000));
        run.idleNearRealTime(1000);
        // Still the baseline count, so neither the call nor the reminder has written anything yet.
        assertEquals(alerts, run.watch.written(NEW_ALERT).size());
        // The call came before the reminder and left nothing.
        assertArrayEquals(newAlert(7, "Dentist"), run.nextWrite(NEW_ALERT, () -> run.idleNearRealTime(2500)));

        // Other notifications: the method chosen is written into the watch's BLE settings (byte 0
        // holds call, mail and others in two bits each: others from 3 to vibration, 2); the rest
        // stays as the watch holds it.
        Activity other = run.click(settings, R.id.layout_other_notification);
        other.findViewById(R.id.checkedtext_vibration).performClick();
        assertTrue(run.waitFor(() -> shadowOf(other).getResultCode() == Activity.RESULT_OK, 5000));
        assertArrayEquals(bytes(0xCE, 0xC0, 0x30, 0x50, 0x40, 0xF0, 0x00, 0x04, 0x00, 0x01,
                0, 0, 0, 0, 0, 0, 0, 0x05, 0x00, 0x03),
                run.watch.lastWritten(GattUuid.CASIO_SETTING_FOR_BLE.getUuid()));
        run.back(other);
        assertEquals("Vibration", text(settings, R.id.text_notify_other_notification));
    }
}
