package com.dradania.gshockplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityThread;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dradania.gshockplus.activity.AppControlActivity;
import com.dradania.gshockplus.activity.MusicActivity;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.gts.TimeCorrectInfo;
import com.dradania.gshockplus.util.GMix;
import com.facebook.Request;
import com.facebook.Session;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.MediaDecoderStandIn;
import standin.TwitterStandIn;
import standin.WatchStandIn;

/**
 * Plays Android's part for runs and tests: hosts the app's services, launches the manifest's
 * LAUNCHER activity, starts the activities and services that the app asks for, pauses the screen
 * underneath and resumes it, passes results back, keeps the task list, and lets time pass. The
 * phone's battery state is there and its media decoder plays sounds. The watch stand-in is in
 * range. Also the steps that several tests take (the app started and connected, a screen opened,
 * the New Alert the watch gets, other apps' packages and rows).
 */
public final class AppRun {

    public final Application app = RuntimeEnvironment.getApplication();
    public final WatchStandIn watch;
    public final GattClientService service;
    private final ServiceController<GattClientService> mServiceController;
    /**
     * Order is the back stack: the last entry is the top and the first is the task's base.
     */
    private final List<ActivityController<? extends Activity>> mActivities = new ArrayList<>();
    /** The screens started for a result, with the screen that started them. */
    private final Map<Activity, Activity> mCallers = new HashMap<>();
    /**
     * Screens that were covered and paused. The set keeps a screen from being paused twice or
     * resumed without a pause.
     */
    private final Set<Activity> mPaused = new HashSet<>();
    /**
     * Keyed by class name, so each service is created once and later starts reuse it.
     */
    private final Map<String, Service> mServices = new HashMap<>();
    /**
     * The front screen last written to the task list; a change triggers a rewrite.
     */
    private Activity mFront = null;
    /**
     * Start ids grow across all services, as Android's do.
     */
    private int mStartId = 0;

    public AppRun(WatchStandIn aWatch) {
        watch = aWatch;
        // The phone's id, which every device has (the app keys the stored mail passwords with it).
        android.provider.Settings.Secure.putString(app.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "3f2a9c01b4d5e6f7");
        // Android creates the service when the first screen starts and binds it.
        mServiceController = Robolectric.buildService(GattClientService.class).create();
        service = mServiceController.get();
        mServices.put(GattClientService.class.getName(), service);
        Intent intent = new Intent(app, GattClientService.class);
        // A bindService from the app for this component gets the binder of the service created
        // above.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, GattClientService.class), service.onBind(intent));
        // The phone's battery state, which Android keeps as a sticky broadcast.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // Installed after the service exists, before any screen starts.
        MediaDecoderStandIn.install();
    }

    /** A watch paired in an earlier session, kept by the app. */
    public AppRun paired() {
        // Runs before launch() in startedAndConnected, so the stored watch is there when the first
        // screen starts.
        service.saveWatchInfo(service.getWatchInfo(watch.getDevice()));
        return this;
    }

    /** The app's start as the launcher does it: the LAUNCHER activity, then what it starts. */
    public AppRun launch() {
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        return this;
    }

    /** Starts the activity that the intent names, as Android does. */
    public Activity start(Intent aIntent) {
        return start(aIntent, null);
    }

    /** Starts the activity over the one in front, which is paused; aCaller gets its result. */
    @SuppressWarnings("unchecked")
    private Activity start(Intent aIntent, Activity aCaller) {
        try {
            // The intent must name a component; deliver() only passes ones that do.
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(aIntent.getComponent().getClassName());
            ActivityController<? extends Activity> below = controller(front());
            // add() is false for a screen already paused, so no screen is paused twice.
            if (below != null && mPaused.add(below.get())) {
                below.pause();
            }
            // setup() runs the screen through create, start and resume, and makes it visible.
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, aIntent).setup();
            mActivities.add(c);
            if (aCaller != null) {
                // Remembered so deliver() can hand the result back when this screen finishes.
                mCallers.put(c.get(), aCaller);
            }
            // This may start further screens through deliver(), so start() and deliver() can nest.
            idle(100);
            return c.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets time pass on every looper, delivering what the app starts on the way. */
    public void idle(long aMillis) {
        // Steps of 100 ms, rounded up: 250 gives three steps, 300 ms of clock time.
        for (long t = 0; t < aMillis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Real time for the app's own threads, which the looper clock does not move.
            sleep(5);
            deliver();
        }
    }

    /** Sleeps aMillis of real time, for the app's own threads to work. */
    private static void sleep(long aMillis) {
        try {
            Thread.sleep(aMillis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Idles until the service is CONNECTED, at most aMillis. */
    public boolean waitConnected(long aMillis) {
        // Polled every 500 ms of clock time: 60000 gives at most 120 rounds.
        for (long t = 0; t < aMillis && service.getConnectionState() != GattClientService.ConnectionState.CONNECTED; t += 500) {
            idle(500);
        }
        return service.getConnectionState() == GattClientService.ConnectionState.CONNECTED;
    }

    private void deliver() {
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            // Only the app's own services are run. Others are taken off the queue and dropped.
            if (next.getComponent() != null && app.getPackageName().equals(next.getComponent().getPackageName())) {
                startService(next);
            }
        }
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (next.getComponent() != null) {
                // front() is read before start() pauses it, so the caller is the screen that asked
                // for the result.
                start(next, requestCode(next) >= 0 ? front() : null);
            }
        }
        // A copy, because finished screens are removed from mActivities inside the loop.
        for (ActivityController<? extends Activity> c : new ArrayList<>(mActivities)) {
            Activity finished = c.get();
            if (finished.isFinishing() && !finished.isDestroyed()) {
                // A covered screen is already paused and only leaves the set; an uncovered one is
                // paused now.
                if (!mPaused.remove(finished)) {
                    c.pause();
                }
                Activity caller = mCallers.remove(finished);
                if (caller != null && !caller.isDestroyed()) {
                    // The result comes before the screen below resumes, as on Android.
                    shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                            shadowOf(finished).getResultIntent());
                }
                // front() skips finishing screens, so this is the screen the finished one covered.
                ActivityController<? extends Activity> uncovered = controller(front());
                if (uncovered != null && mPaused.remove(uncovered.get())) {
                    uncovered.resume();
                }
                // Stopped and destroyed only after the screen below has resumed.
                c.stop().destroy();
                mActivities.remove(c);
            }
        }
        // The task list is rewritten only when the front screen changes.
        if (front() != mFront) {
            mFront = front();
            showInTaskList();
        }
    }

    /** Creates the app's service that the intent names, once, and gives it the start. */
    private void startService(Intent aIntent) {
        // The service is created on its first start only. Every start calls onStartCommand
        // directly with a fresh id and flags 0.
        Service started = mServices.get(aIntent.getComponent().getClassName());
        if (started == null) {
            try {
                started = Robolectric.buildService(Class.forName(aIntent.getComponent().getClassName())
                        .asSubclass(Service.class), aIntent).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            mServices.put(aIntent.getComponent().getClassName(), started);
        }
        started.onStartCommand(aIntent, 0, ++mStartId);
    }

    /** The request code that the intent was started with, -1 when no result is asked for. */
    private static int requestCode(Intent aIntent) {
        // Read by reflection from the instrumentation's shadow, which records the target and
        // request code of each started intent.
        Object instrumentation = Shadow.extract(((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation());
        return ReflectionHelpers.getField(ReflectionHelpers.callInstanceMethod(instrumentation,
                "getTargetAndRequestCodeForIntent", ClassParameter.from(Intent.class, aIntent)), "requestCode");
    }

    private ActivityController<? extends Activity> controller(Activity aActivity) {
        for (ActivityController<? extends Activity> c : mActivities) {
            if (c.get() == aActivity) {
                return c;
            }
        }
        return null;
    }

    /** Android's task list: the app's task with the screen in front on top, none when no screen is left. */
    private void showInTaskList() {
        List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<>();
        if (mFront != null) {
            ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
            // The base is the bottom screen of the stack; a non-null mFront means the list is not
            // empty.
            task.baseActivity = mActivities.get(0).get().getComponentName();
            task.topActivity = mFront.getComponentName();
            task.numActivities = mActivities.size();
            task.numRunning = mActivities.size();
            tasks.add(task);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(tasks);
    }

    /** The activity in front. */
    public Activity front() {
        // Finishing screens still sit in mActivities until deliver() destroys them, so they are
        // skipped.
        for (int i = mActivities.size() - 1; i >= 0; i--) {
            Activity a = mActivities.get(i).get();
            if (!a.isFinishing()) {
                return a;
            }
        }
        return null;
    }

    /** The texts of the front screen's shown views, one a line. */
    public static String texts(View aView) {
        StringBuilder sb = new StringBuilder();
        collect(aView, sb);
        return sb.toString();
    }

    private static void collect(View aView, StringBuilder aOut) {
        // A hidden or gone view hides its whole subtree.
        if (aView.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out; a disabled view gets " (disabled)".
        if (aView instanceof TextView && ((TextView) aView).getText().length() > 0) {
            aOut.append(((TextView) aView).getText()).append(aView.isEnabled() ? "" : " (disabled)").append('\n');
        }
        if (aView instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) aView).getChildCount(); i++) {
                collect(((ViewGroup) aView).getChildAt(i), aOut);
            }
        }
    }

    /**
     * Waits in real time, the clock standing, for work the app's threads do at once (a provider
     * change, a call state, a notification of the watch); at most aMillis.
     * @return whether the condition came true
     */
    public boolean waitFor(java.util.function.BooleanSupplier aCondition, long aMillis) {
        // idle() runs only tasks already due; the clock does not move, only real time does.
        for (long t = 0; t < aMillis && !aCondition.getAsBoolean(); t += 10) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(10);
        }
        return aCondition.getAsBoolean();
    }

    /**
     * Lets aMillis of clock time pass a tenth slower than real time, for code that sets timers
     * from the wall clock (System.currentTimeMillis stays real under Robolectric): a timer of a
     * second or more then never fires before its wall-clock time, as on a phone, although the
     * clock moves in steps.
     */
    public void idleNearRealTime(long aMillis) {
        final long start = System.nanoTime();
        long passed = 0;
        while (passed < aMillis) {
            sleep(10);
            // Real nanoseconds * 9 / 10^7 gives ms at nine tenths: 1 s real gives 900 ms of clock,
            // capped at aMillis.
            final long now = Math.min(aMillis, (System.nanoTime() - start) * 9 / 10000000);
            // The step can be 0, which still runs the tasks due now.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - passed));
            passed = now;
            deliver();
        }
    }

    /** Another app installed on the phone under aPackageName at aVersionCode, as the package manager has it. */
    public static void installPackage(String aPackageName, int aVersionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = aPackageName;
        info.versionCode = aVersionCode;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** The G'MIX app installed: the app's start goes past the G'MIX guide. */
    public static void installGMix() {
        // Version 0: only the package's presence matters here.
        installPackage(GMix.PACKAGE_NAME, 0);
    }

    /** {@link #connected(WatchStandIn)} with the watch stand-in as it comes. */
    public static AppRun connected() {
        return connected(new WatchStandIn());
    }

    /** The G'MIX app installed, then {@link #startedAndConnected(WatchStandIn)}: the top screen in front. */
    public static AppRun connected(WatchStandIn aWatch) {
        installGMix();
        return startedAndConnected(aWatch);
    }

    /** The app started with aWatch paired earlier, half a second after the watch is connected. */
    public static AppRun startedAndConnected(WatchStandIn aWatch) {
        AppRun run = new AppRun(aWatch).paired().launch();
        // A connection gets up to a minute of clock time before the test fails.
        assertTrue(run.waitConnected(60000));
        run.idle(500);
        return run;
    }

    /** Clicks the view aViewId on aScreen and lets half a second pass; @return the screen then in front */
    public Activity click(Activity aScreen, int aViewId) {
        aScreen.findViewById(aViewId).performClick();
        idle(500);
        return front();
    }

    /** From the top screen: app control, then the mark of its Music row; @return the music screen */
    public Activity openMusicFromAppControl() {
        Activity appControl = click(front(), R.id.layout_app_control);
        assertEquals(AppControlActivity.class, appControl.getClass());
        ListView list = appControl.findViewById(R.id.list_apps);
        // Without populating, the list has no child views to click.
        shadowOf(list).populateItems();
        list.getChildAt(1).findViewById(R.id.image_mark).performClick();
        idle(500);
        assertEquals(MusicActivity.class, front().getClass());
        return front();
    }

    /** The phone turned: Android recreates the screen in front from its saved state; @return the new screen */
    public Activity rotate() {
        Activity turned = front();
        // The same controller stays in mActivities, and its get() now returns the new instance.
        ActivityController<? extends Activity> c = controller(turned).recreate();
        // The result link moves to the new instance, so a later finish still reaches the caller.
        Activity caller = mCallers.remove(turned);
        if (caller != null) {
            mCallers.put(c.get(), caller);
        }
        idle(500);
        return front();
    }

    /** Back pressed on aScreen, then a fifth of a second. */
    public void back(Activity aScreen) {
        aScreen.onBackPressed();
        idle(200);
    }

    /** The positive button of the latest dialog pressed, then half a second. */
    public void confirmDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(500);
    }

    /** The text of the text view aId on aScreen. */
    public static String text(Activity aScreen, int aId) {
        return ((TextView) aScreen.findViewById(aId)).getText().toString();
    }

    /** The values as bytes, each cut to its low 8 bits. */
    public static byte[] bytes(int... aValues) {
        byte[] ret = new byte[aValues.length];
        for (int i = 0; i < aValues.length; i++) {
            // Example: 255 and -1 both give the byte -1, and 0x1FF also gives -1.
            ret[i] = (byte) aValues[i];
        }
        return ret;
    }

    /** A New Alert value as the watch receives it: the category, one new item, the text in UTF-8. */
    public static byte[] newAlert(int aCategory, String aText) {
        // Example: category 3 and "Hi" give 4 bytes: 3, 1, 'H', 'i'.
        byte[] text = aText.getBytes(StandardCharsets.UTF_8);
        byte[] value = new byte[2 + text.length];
        value[0] = (byte) aCategory;
        value[1] = 1;
        System.arraycopy(text, 0, value, 2, text.length);
        return value;
    }

    /** The value the watch has written to aCharacteristic next after aEvent, waited for at most 5 s. */
    public byte[] nextWrite(UUID aCharacteristic, Runnable aEvent) {
        // Counted before the event, so get(count) is the first write after it.
        int count = watch.written(aCharacteristic).size();
        aEvent.run();
        assertTrue(waitFor(() -> watch.written(aCharacteristic).size() > count, 5000));
        return watch.written(aCharacteristic).get(count);
    }

    /** Lets aMinutes of clock time pass at once, then the work it starts run. */
    public void passMinutes(int aMinutes) {
        // All timers due within the minutes fire in one go. idle() then delivers the screens and
        // services they start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(aMinutes));
        idle(500);
    }

    /**
     * Lets time pass a tenth of a second at a time until aCondition holds, for at most aRealMillis
     * of real time (for work done by servers outside the app).
     * @return whether the condition came true
     */
    public boolean idleUntil(BooleanSupplier aCondition, long aRealMillis) {
        // The limit is wall time, not clock time, since the outside servers run in real time.
        for (long end = System.currentTimeMillis() + aRealMillis; !aCondition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            idle(100);
        }
        return aCondition.getAsBoolean();
    }

    /**
     * The SNS servers as a test starts: the Twitter stand-in serving with no apps, users or posts;
     * nobody signed in to Facebook and nothing in its Graph API. @return the Twitter stand-in
     */
    public static TwitterStandIn startEmptySnsServers() {
        TwitterStandIn twitter = TwitterStandIn.start();
        Session.setSignIn(null);
        Session.setActiveSession(null);
        Request.clearGraphItems();
        return twitter;
    }

    /** The contacts app keeps a contact: its structured name and phone number rows. */
    public static void addContact(long aId, String aFamilyName, String aGivenName, String aNumber) {
        ContentValues name = new ContentValues();
        // The same CONTACT_ID ties the name row and the number row to one contact.
        name.put(Data.CONTACT_ID, aId);
        name.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        name.put(StructuredName.FAMILY_NAME, aFamilyName);
        name.put(StructuredName.GIVEN_NAME, aGivenName);
        RuntimeEnvironment.getApplication().getContentResolver().insert(Data.CONTENT_URI, name);
        ContentValues number = new ContentValues();
        number.put(Data.CONTACT_ID, aId);
        number.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        number.put(Phone.NUMBER, aNumber);
        RuntimeEnvironment.getApplication().getContentResolver().insert(Data.CONTENT_URI, number);
    }

    /** The calendar app keeps an event of an hour with a reminder; @return the event's id */
    public static long addCalendarEvent(String aTitle, long aBegin, int aReminderMinutes) {
        ContentValues event = new ContentValues();
        // Every event goes to calendar 1.
        event.put(Events.CALENDAR_ID, 1);
        event.put(Events.TITLE, aTitle);
        event.put(Events.DTSTART, aBegin);
        // Every event lasts one hour from aBegin.
        event.put(Events.DTEND, aBegin + TimeUnit.HOURS.toMillis(1));
        Uri uri = RuntimeEnvironment.getApplication().getContentResolver().insert(Events.CONTENT_URI, event);
        addCalendarReminder(ContentUris.parseId(uri), aReminderMinutes);
        return ContentUris.parseId(uri);
    }

    /** The calendar app keeps another reminder of the event. */
    public static void addCalendarReminder(long aEventId, int aMinutes) {
        ContentValues reminder = new ContentValues();
        reminder.put(Reminders.EVENT_ID, aEventId);
        reminder.put(Reminders.MINUTES, aMinutes);
        reminder.put(Reminders.METHOD, Reminders.METHOD_ALERT);
        RuntimeEnvironment.getApplication().getContentResolver().insert(Reminders.CONTENT_URI, reminder);
    }

    /**
     * For a test that sets the default time zone: before and after it the zone is set back and
     * TimeCorrectInfo, which lives as long as the process, holds no city from another test's connection.
     */
    public static TestRule timeZoneAndCityReset() {
        // The zone is captured when the rule is created, not when each test starts.
        final TimeZone zone = TimeZone.getDefault();
        return new ExternalResource() {
            @Override
            protected void before() {
                reset();
            }

            @Override
            protected void after() {
                reset();
            }

            private void reset() {
                TimeZone.setDefault(zone);
                TimeCorrectInfo.getInstance().reset(false);
            }
        };
    }
}
