package com.dradania.gshockplus.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.dradania.gshockplus.AppRun;
import com.dradania.gshockplus.R;
import com.dradania.gshockplus.ble.common.BleConstants.GattUuid;
import com.dradania.gshockplus.util.GMix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import standin.CalendarProviderStandIn;
import standin.WatchStandIn;

@RunWith(RobolectricTestRunner.class)
public class ServiceSettingsActivityTest {

    private static final UUID NEW_ALERT = GattUuid.NEW_ALERT.getUuid();

    private final Context mApp = RuntimeEnvironment.getApplication();

    @Test
    public void alertsAreSwitchedAndSetInTheirScreens() {
        PackageInfo gmix = new PackageInfo();
        gmix.packageName = GMix.PACKAGE_NAME;
        shadowOf(mApp.getPackageManager()).installPackage(gmix);
        Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarProviderStandIn.AUTHORITY);
        AppRun run = new AppRun(new WatchStandIn()).paired().launch();
        assertTrue(run.waitConnected(60000));
        run.idle(500);
        Activity settings = open(run, run.front(), R.id.layout_service_settings);
        assertEquals(ServiceSettingsActivity.class, settings.getClass());
        // The watch's BLE settings, read: calls with tone and vibration; the app's calendar alert is off.
        assertTrue(run.waitFor(() -> "Tone+Vibration".equals(text(settings, R.id.text_notify_call)), 5000));
        assertEquals("Off", text(settings, R.id.text_notify_calendar));
        int alerts = run.watch.written(NEW_ALERT).size();

        // Call alert switched off: a ringing phone sends the watch nothing.
        Activity call = open(run, settings, R.id.layout_call);
        call.findViewById(R.id.switch_call_setting).performClick();
        assertEquals(View.GONE, call.findViewById(R.id.layout_option).getVisibility());
        back(run, call, settings);
        assertEquals("Off", text(settings, R.id.text_notify_call));
        TelephonyManager phone = (TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "0311112222");
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);

        // Calendar alert switched on: an event's reminder reaches the watch with the event's title,
        // 5 s before the reminder is due.
        Activity calendar = open(run, settings, R.id.layout_calendar);
        calendar.findViewById(R.id.switch_calendar_setting).performClick();
        back(run, calendar, settings);
        assertEquals("Tone+Vibration", text(settings, R.id.text_notify_calendar));
        addEvent("Dentist", System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(10) + 8000, 10);
        assertTrue(run.waitFor(() -> run.service.hasTask("private/calendar"), 5000));
        run.idleNearRealTime(1000);
        assertEquals(alerts, run.watch.written(NEW_ALERT).size());
        run.idleNearRealTime(2500);
        assertTrue(run.waitFor(() -> run.watch.written(NEW_ALERT).size() > alerts, 5000));
        // The call came before the reminder and left nothing.
        assertArrayEquals(alert(7, "Dentist"), run.watch.written(NEW_ALERT).get(alerts));

        // Other notifications: the method chosen is written into the watch's BLE settings (byte 0
        // holds call, mail and others in two bits each: others from 3 to vibration, 2); the rest
        // stays as the watch holds it.
        Activity other = open(run, settings, R.id.layout_other_notification);
        other.findViewById(R.id.checkedtext_vibration).performClick();
        assertTrue(run.waitFor(() -> shadowOf(other).getResultCode() == Activity.RESULT_OK, 5000));
        assertArrayEquals(bytes(0xCE, 0xC0, 0x30, 0x50, 0x40, 0xF0, 0x00, 0x04, 0x00, 0x01,
                0, 0, 0, 0, 0, 0, 0, 0x05, 0x00, 0x03),
                run.watch.lastWritten(GattUuid.CASIO_SETTING_FOR_BLE.getUuid()));
        back(run, other, settings);
        assertEquals("Vibration", text(settings, R.id.text_notify_other_notification));
    }

    private static Activity open(AppRun aRun, Activity aFrom, int aRowId) {
        aFrom.findViewById(aRowId).performClick();
        aRun.idle(500);
        return aRun.front();
    }

    private static void back(AppRun aRun, Activity aScreen, Activity aCaller) {
        aScreen.onBackPressed();
        aRun.idle(200);
        aRun.returnResult(aScreen, aCaller);
    }

    private static String text(Activity aActivity, int aId) {
        return ((TextView) aActivity.findViewById(aId)).getText().toString();
    }

    private static byte[] bytes(int... aValues) {
        byte[] ret = new byte[aValues.length];
        for (int i = 0; i < aValues.length; i++) {
            ret[i] = (byte) aValues[i];
        }
        return ret;
    }

    /** New Alert: the category, one item, the text. */
    private static byte[] alert(int aCategory, String aText) {
        byte[] text = aText.getBytes(StandardCharsets.UTF_8);
        byte[] value = new byte[2 + text.length];
        value[0] = (byte) aCategory;
        value[1] = 1;
        System.arraycopy(text, 0, value, 2, text.length);
        return value;
    }

    /** The calendar app keeps an event of an hour with a reminder. */
    private void addEvent(String aTitle, long aBegin, int aReminderMinutes) {
        ContentValues event = new ContentValues();
        event.put(Events.CALENDAR_ID, 1);
        event.put(Events.TITLE, aTitle);
        event.put(Events.DTSTART, aBegin);
        event.put(Events.DTEND, aBegin + TimeUnit.HOURS.toMillis(1));
        Uri uri = mApp.getContentResolver().insert(Events.CONTENT_URI, event);
        ContentValues reminder = new ContentValues();
        reminder.put(Reminders.EVENT_ID, ContentUris.parseId(uri));
        reminder.put(Reminders.MINUTES, aReminderMinutes);
        reminder.put(Reminders.METHOD, Reminders.METHOD_ALERT);
        mApp.getContentResolver().insert(Reminders.CONTENT_URI, reminder);
    }
}
