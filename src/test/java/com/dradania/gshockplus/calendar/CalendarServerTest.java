package com.dradania.gshockplus.calendar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;

import com.dradania.gshockplus.AppRun;
import com.dradania.gshockplus.ble.common.BleConstants.GattUuid;
import com.dradania.gshockplus.util.GMix;
import com.dradania.gshockplus.util.GshockplusPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import standin.CalendarProviderStandIn;
import standin.WatchStandIn;

@RunWith(RobolectricTestRunner.class)
public class CalendarServerTest {

    private static final UUID NEW_ALERT = GattUuid.NEW_ALERT.getUuid();

    private final Context mApp = RuntimeEnvironment.getApplication();

    @Test
    public void remindersInTheCalendarReachTheWatchEarliestFirst() {
        PackageInfo gmix = new PackageInfo();
        gmix.packageName = GMix.PACKAGE_NAME;
        shadowOf(mApp.getPackageManager()).installPackage(gmix);
        GshockplusPrefs.setEnabledCalendarNotification(mApp, true);
        Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarProviderStandIn.AUTHORITY);
        AppRun run = new AppRun(new WatchStandIn()).paired().launch();
        assertTrue(run.waitConnected(60000));
        int alerts = run.watch.written(NEW_ALERT).size();

        // Reminders due in 10 s and, added later, in 7 s: the earlier one replaces the timer, the
        // other is set when it has gone. A reminder already past is left out; a title the watch
        // can't show goes as the fixed text.
        long now = System.currentTimeMillis();
        long coffee = addEvent("Coffee \u2615", now + TimeUnit.MINUTES.toMillis(10) + 10000, 10);
        addReminder(coffee, 40);
        addEvent("Standup", now + TimeUnit.MINUTES.toMillis(10) + 7000, 10);
        run.idleNearRealTime(6000);
        assertTrue(run.waitFor(() -> run.watch.written(NEW_ALERT).size() >= alerts + 2, 5000));
        List<byte[]> written = run.watch.written(NEW_ALERT);
        assertArrayEquals(alert("Standup"), written.get(alerts));
        assertArrayEquals(alert("Calendar"), written.get(alerts + 1));
        assertEquals(alerts + 2, written.size());
    }

    /** New Alert: category schedule (7), one item, the text. */
    private static byte[] alert(String aText) {
        byte[] text = aText.getBytes(StandardCharsets.UTF_8);
        byte[] value = new byte[2 + text.length];
        value[0] = 7;
        value[1] = 1;
        System.arraycopy(text, 0, value, 2, text.length);
        return value;
    }

    /** The calendar app keeps an event of an hour with a reminder; @return the event's id */
    private long addEvent(String aTitle, long aBegin, int aReminderMinutes) {
        ContentValues event = new ContentValues();
        event.put(Events.CALENDAR_ID, 1);
        event.put(Events.TITLE, aTitle);
        event.put(Events.DTSTART, aBegin);
        event.put(Events.DTEND, aBegin + TimeUnit.HOURS.toMillis(1));
        Uri uri = mApp.getContentResolver().insert(Events.CONTENT_URI, event);
        addReminder(ContentUris.parseId(uri), aReminderMinutes);
        return ContentUris.parseId(uri);
    }

    private void addReminder(long aEventId, int aMinutes) {
        ContentValues reminder = new ContentValues();
        reminder.put(Reminders.EVENT_ID, aEventId);
        reminder.put(Reminders.MINUTES, aMinutes);
        reminder.put(Reminders.METHOD, Reminders.METHOD_ALERT);
        mApp.getContentResolver().insert(Reminders.CONTENT_URI, reminder);
    }
}
