package com.dradania.gshockplus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dradania.gshockplus.ble.client.GattClientService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.WatchStandIn;

/**
 * Plays Android's part for runs and tests: hosts the app's service, launches the manifest's
 * LAUNCHER activity, starts the activities and services that the app asks for, and lets time pass.
 * The watch stand-in is in range.
 */
public final class AppRun {

    public final Application app = RuntimeEnvironment.getApplication();
    public final WatchStandIn watch;
    public final GattClientService service;
    private final ServiceController<GattClientService> mServiceController;
    private final List<ActivityController<? extends Activity>> mActivities = new ArrayList<>();
    private int mStartId = 0;

    public AppRun(WatchStandIn aWatch) {
        watch = aWatch;
        // The phone's id, which every device has (the app keys the stored mail passwords with it).
        android.provider.Settings.Secure.putString(app.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "3f2a9c01b4d5e6f7");
        // Android creates the service when the first screen starts and binds it.
        mServiceController = Robolectric.buildService(GattClientService.class).create();
        service = mServiceController.get();
        Intent intent = new Intent(app, GattClientService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, GattClientService.class), service.onBind(intent));
    }

    /** A watch paired in an earlier session, kept by the app. */
    public AppRun paired() {
        service.saveWatchInfo(service.getWatchInfo(watch.getDevice()));
        return this;
    }

    /** The app's start as the launcher does it: the LAUNCHER activity, then what it starts. */
    public AppRun launch() {
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        return this;
    }

    /** Starts the activity that the intent names, as Android does. */
    @SuppressWarnings("unchecked")
    public Activity start(Intent aIntent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(aIntent.getComponent().getClassName());
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, aIntent).setup();
            mActivities.add(c);
            idle(100);
            return c.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets time pass on every looper, delivering what the app starts on the way. */
    public void idle(long aMillis) {
        for (long t = 0; t < aMillis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            deliver();
        }
    }

    /** Idles until the service is CONNECTED, at most aMillis. */
    public boolean waitConnected(long aMillis) {
        for (long t = 0; t < aMillis && service.getConnectionState() != GattClientService.ConnectionState.CONNECTED; t += 500) {
            idle(500);
        }
        return service.getConnectionState() == GattClientService.ConnectionState.CONNECTED;
    }

    private void deliver() {
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            if (GattClientService.class.getName().equals(next.getComponent() == null ? null : next.getComponent().getClassName())) {
                service.onStartCommand(next, 0, ++mStartId);
            }
        }
        for (ActivityController<? extends Activity> c : new ArrayList<>(mActivities)) {
            Intent started = shadowOf(c.get()).getNextStartedActivity();
            if (started != null && started.getComponent() != null) {
                start(started);
            }
            if (c.get().isFinishing() && !c.get().isDestroyed()) {
                c.pause().stop().destroy();
                mActivities.remove(c);
            }
        }
        Intent fromApp = shadowOf(app).getNextStartedActivity();
        if (fromApp != null && fromApp.getComponent() != null) {
            start(fromApp);
        }
    }

    /** The activity in front. */
    public Activity front() {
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
        if (aView.getVisibility() != View.VISIBLE) {
            return;
        }
        if (aView instanceof TextView && ((TextView) aView).getText().length() > 0) {
            aOut.append(((TextView) aView).getText()).append(aView.isEnabled() ? "" : " (disabled)").append('\n');
        }
        if (aView instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) aView).getChildCount(); i++) {
                collect(((ViewGroup) aView).getChildAt(i), aOut);
            }
        }
    }

    /** Android's part when a screen started for a result finishes: its result goes to the screen that started it. */
    public void returnResult(Activity aFinished, Activity aCaller) {
        shadowOf(aCaller).receiveResult(aFinished.getIntent(), shadowOf(aFinished).getResultCode(),
                shadowOf(aFinished).getResultIntent());
        idle(100);
    }

    /**
     * Waits in real time, the clock standing, for work the app's threads do at once (a provider
     * change, a call state, a notification of the watch); at most aMillis.
     * @return whether the condition came true
     */
    public boolean waitFor(java.util.function.BooleanSupplier aCondition, long aMillis) {
        for (long t = 0; t < aMillis && !aCondition.getAsBoolean(); t += 10) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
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
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            final long now = Math.min(aMillis, (System.nanoTime() - start) * 9 / 10000000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - passed));
            passed = now;
            deliver();
        }
    }
}
