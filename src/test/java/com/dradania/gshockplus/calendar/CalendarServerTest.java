package com.dradania.gshockplus.calendar;

import static com.dradania.gshockplus.AppRun.newAlert;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.dradania.gshockplus.AppRun;
import com.dradania.gshockplus.R;
import com.dradania.gshockplus.ble.common.BleConstants.GattUuid;
import com.dradania.gshockplus.util.GshockplusPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import standin.CalendarProviderStandIn;

@RunWith(RobolectricTestRunner.class)
public class CalendarServerTest {

    private static final UUID NEW_ALERT = GattUuid.NEW_ALERT.getUuid();
    /** New Alert category: schedule. */
    private static final int SCHEDULE = 7;

    private final Context mApp = RuntimeEnvironment.getApplication();

    @Test
    public void remindersInTheCalendarReachTheWatchEarliestFirst() {
        GshockplusPrefs.setEnabledCalendarNotification(mApp, true);
        Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarProviderStandIn.AUTHORITY);
        AppRun run = AppRun.connected();
        // Connecting may already write alerts, so only writes after this count.
        int alerts = run.watch.written(NEW_ALERT).size();

        // Reminders due in 10 s and, added later, in 7 s: the earlier one replaces the timer, the
        // other is set when it has gone. A reminder already past is left out; a title the watch
        // can't show goes as the fixed text.
        long now = System.currentTimeMillis();
        // The 40-minute reminder falls before now, so it is the past one. The emoji title makes
        // this event go as "Calendar".
        long coffee = AppRun.addCalendarEvent("Coffee \u2615", now + TimeUnit.MINUTES.toMillis(10) + 10000, 10);
        AppRun.addCalendarReminder(coffee, 40);
        AppRun.addCalendarEvent("Standup", now + TimeUnit.MINUTES.toMillis(10) + 7000, 10);
        // Timers fire against near-real time, so this lets the 7 s and 10 s reminders come due.
        run.idleNearRealTime(6000);
        assertTrue(run.waitFor(() -> run.watch.written(NEW_ALERT).size() >= alerts + 2, 5000));
        List<byte[]> written = run.watch.written(NEW_ALERT);
        // Standup was added later but is due first.
        assertArrayEquals(newAlert(SCHEDULE, "Standup"), written.get(alerts));
        assertArrayEquals(newAlert(SCHEDULE, "Calendar"), written.get(alerts + 1));
        // Exactly two alerts: the past reminder sent none.
        assertEquals(alerts + 2, written.size());
    }

    @Test
    public void theCalendarSwitchTakesEffectAtOnce() {
        GshockplusPrefs.setEnabledCalendarNotification(mApp, true);
        Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarProviderStandIn.AUTHORITY);
        AppRun run = AppRun.connected();
        Activity settings = run.click(run.front(), R.id.layout_service_settings);
        View calendarSwitch = run.click(settings, R.id.layout_calendar).findViewById(R.id.switch_calendar_setting);
        int alerts = run.watch.written(NEW_ALERT).size();

        // Switched off: the reminder already scheduled (due in 7 s, sent 5 s early) gives no alert.
        long now = System.currentTimeMillis();
        AppRun.addCalendarEvent("Gym", now + TimeUnit.MINUTES.toMillis(10) + 7000, 10);
        // This waits until the Gym reminder is scheduled, so that switching off has a scheduled
        // task to cancel.
        assertTrue(run.waitFor(() -> run.service.hasTask("private/calendar"), 5000));
        calendarSwitch.performClick();
        // Yoga is due in 14 s. It is added while the switch is off.
        AppRun.addCalendarEvent("Yoga", now + TimeUnit.MINUTES.toMillis(10) + 14000, 10);
        run.idleNearRealTime(3000);
        assertEquals(alerts, run.watch.written(NEW_ALERT).size());

        // Switched on: the reminder of the event added while off reaches the watch.
        calendarSwitch.performClick();
        // nextWrite returns the first value written to New Alert while the action runs.
        assertArrayEquals(newAlert(SCHEDULE, "Yoga"), run.nextWrite(NEW_ALERT, () -> run.idleNearRealTime(6000)));
        assertEquals(alerts + 1, run.watch.written(NEW_ALERT).size());
    }
}
