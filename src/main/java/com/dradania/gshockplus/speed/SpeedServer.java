/*
 * Measures ground speed from location fixes and reports it to listeners and to the connected
 * watch's more-alert service. startSpeedMeasurement registers one LocationListener with the GPS
 * and network providers and schedules a timeout check and a display update through
 * GattClientService, each under a name string that is also passed to cancel. onLocationChanged
 * turns the distance and time from a reference fix into km/h. UpdateTask formats that value every
 * two seconds, TimeoutTask drops to FAILURE when fixes stop arriving, and AutoStopTimerTask counts
 * down minutes and then stops. The location callback, the scheduled tasks and the handler
 * runnables share mState, mSpeed and the reference fix under mStateLock, while the auto-stop
 * countdown has its own lock.
 */
package com.dradania.gshockplus.speed;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;

import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.ble.client.RemoteMoreAlertNotificationService;
import com.dradania.gshockplus.util.GshockplusPrefs;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;
import com.dradania.gshockpluslib.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Speed informations.
 *
 */
public class SpeedServer {
    /** Minimum GPS update distance[meters]. */
    private static final float MIN_GPS_UPDATE_DISTANCE = 0;
    /** Minimum GPS update interval[msec]. */
    private static final int MIN_GPS_UPDATE_TIME_PERIOD = 1000;
    /** Minimum accuracy of GPS information [meters]. */
    private static final float MIN_ACCURACY = 20f;

    /** Minimum processing time for speed calculation[msec]. */
    private static final long MIN_TIME = 500;
    /** Maximum processing time for speed calculation[msec]. */
    private static final long MAX_TIME = 3000;
    /** Maximum value of display speed[km/h]. */
    private static final float MAX_SPEED = 1999.99f;
    /** Minimum value of display speed[km/h]. */
    private static final float MIN_SPEED = 3.6f;

    /** Display update interval. */
    private static final int UPDATE_TASK_PERIOD = 2000;
    /** Timeout detection interval. */
    private static final int TIMEOUT_TASK_PERIOD = 1000;
    /** For unit conversion. m/ms -> km/h (m * 3600 / ms). */
    private static final float SPEED_TRANSMISSION_CONSTANT = 3600f;

    /** Number of decimal digits in the display string. */
    private static final int UPDATE_DECIMAL_LENGTH = 2;
    /** Multiplier for the value to be sent. */
    private static final int UPDATE_MULTIPLE_NUMBER = 100;

    /**
     * Supplies the location manager, task scheduling, resources, the speed-unit preference and the
     * connected device type.
     */
    private final GattClientService mGattClientService;
    /**
     * Taken from the system service in the constructor; start and stop do nothing useful when it
     * is null.
     */
    private final LocationManager mLocationManager;
    /** Handler on Service. */
    private final Handler mServiceHandler;
    /** The listener which listens for the state. */
    private final List<IOnStateChangedListener> mListeners;

    /**
     * Guards mState, mSpeed, the reference fix and mLastTime, which are written from the location
     * callback, the scheduled tasks and the public start and stop calls.
     */
    private final Object mStateLock = new Object();
    /**
     * Starts as CLOSED, and only startSpeedMeasurement moves it out of CLOSED.
     */
    private State mState = State.CLOSED;
    /** Speed[km/h] */
    private float mSpeed = 0f;
    /**
     * Reference fix that speed is measured from; it moves only when a later fix is more than
     * MIN_TIME newer.
     */
    private double mBeforeLatitude;
    private double mBeforeLongitude;
    /**
     * Fix time of the reference point in milliseconds, taken from the fix's elapsed-realtime
     * nanoseconds.
     */
    private long mBeforeTime;
    /**
     * SystemClock.elapsedRealtime when the last usable fix was received; TimeoutTask compares
     * against it.
     */
    private long mLastTime;
    /**
     * Which providers are currently on; once both are false the measurement stops with
     * PROVIDER_OFF.
     */
    private boolean mEnableGPSProvider;
    private boolean mEnableNetworkProvider;
    /**
     * Registered for both providers, so fixes from either one feed the same calculation and the
     * same reference point.
     */
    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(final Location aLocation) {
            Log.d(Log.Tag.OTHER, "onLocationChanged = " + aLocation);

            // The test is strictly greater than, so a fix reporting exactly 20 m is used and one
            // reporting 35 m is dropped without touching any state.
            if (aLocation.getAccuracy() > MIN_ACCURACY) {
                // Ignore locations whose accuracy is worse than the threshold.
                return;
            }

            // Two clocks are used: the receipt time feeds the timeout check, and the fix's own
            // timestamp gives the interval for the speed.
            final long lastTime = SystemClock.elapsedRealtime();
            final long currentTime = TimeUnit.NANOSECONDS.toMillis(aLocation.getElapsedRealtimeNanos());
            final double latitude = aLocation.getLatitude();
            final double longitude = aLocation.getLongitude();
            final State state;
            final long beforeTime;
            final double beforeLatitude;
            final double beforeLongitude;
            // Snapshot under the lock so that the distance calculation below runs without holding
            // it.
            synchronized (mStateLock) {
                state = mState;
                beforeTime = mBeforeTime;
                beforeLatitude = mBeforeLatitude;
                beforeLongitude = mBeforeLongitude;
            }

            // With no usable previous point, the first good fix after WAIT or FAILURE only becomes
            // the reference, and no speed is computed from it; mSpeed is still 0 because start and
            // failure both set it to 0.
            if (state == State.WAIT || state == State.FAILURE) {
                synchronized (mStateLock) {
                    mBeforeTime = currentTime;
                    mLastTime = lastTime;
                    mBeforeLatitude = latitude;
                    mBeforeLongitude = longitude;
                    // The state is read again under the lock so that a transition that happened
                    // after the snapshot does not cause a second notification.
                    if (mState != State.MEASURING) {
                        // Transition to the measuring state.
                        mState = State.MEASURING;
                        notifyOnStateChanged(ClosedReason.NONE);
                    }
                }
            }
            else {
                // Interval in milliseconds between this fix and the reference fix.
                final long timeDuration = currentTime - beforeTime;
                // Example: reference at 10000 ms and this fix at 13500 ms gives 3500, which is
                // above 3000, so the state goes to FAILURE with speed 0. The reference is not
                // moved, so the next fix takes the WAIT/FAILURE branch and becomes the new
                // reference.
                if (timeDuration > MAX_TIME) {
                    // Transition to the failure state.
                    synchronized (mStateLock) {
                        mSpeed = 0;
                        if (mState != State.FAILURE) {
                            mState = State.FAILURE;
                            notifyOnStateChanged(ClosedReason.NONE);
                        }
                    }
                }
                else {
                    // distanceBetween writes the distance in metres into element 0.
                    final float[] compareResult = new float[1];
                    Location.distanceBetween(beforeLatitude, beforeLongitude, latitude, longitude, compareResult);
                    // m / ms -> km / h.
                    final float speed = (compareResult[0] * SPEED_TRANSMISSION_CONSTANT / timeDuration);

                    synchronized (mStateLock) {
                        mSpeed = speed;
                        if (mState != State.MEASURING) {
                            // Transition to the measuring state.
                            mState = State.MEASURING;
                            notifyOnStateChanged(ClosedReason.NONE);
                        }
                        // Move the reference point only when enough time has passed.
                        if (timeDuration > MIN_TIME) {
                            // Example with fixes at 0, 400 and 800 ms: at 400 the interval is 400,
                            // not over 500, so the reference stays at 0. At 800 the interval is
                            // 800, the speed is measured over the whole 800 ms and the reference
                            // moves to 800. Short intervals therefore never serve as the base for
                            // the speed.
                            mBeforeLatitude = latitude;
                            mBeforeLongitude = longitude;
                            mBeforeTime = currentTime;
                        }
                        // Updated on every accepted fix, even when the reference stays put, so
                        // that TimeoutTask sees that fixes are still arriving.
                        mLastTime = lastTime;
                    }
                }
            }
        }

        @Override
        public void onProviderDisabled(final String aProvider) {
            Log.d(Log.Tag.OTHER, "onProviderDisabled = " + aProvider);
            // Only the GPS and network providers are tracked, and other provider names change no
            // flag.
            if (LocationManager.GPS_PROVIDER.equals(aProvider)) {
                mEnableGPSProvider = false;
            }
            else if (LocationManager.NETWORK_PROVIDER.equals(aProvider)) {
                mEnableNetworkProvider = false;
            }
            // The PROVIDER_OFF reason is not DISCONNECT, so this stop also clears the auto-stop
            // timer.
            if (!mEnableGPSProvider && !mEnableNetworkProvider) {
                stopSpeedMeasurement(ClosedReason.PROVIDER_OFF);
            }
        }

        @Override
        public void onProviderEnabled(final String aProvider) {
            Log.d(Log.Tag.OTHER, "onProviderEnabled = " + aProvider);

            // Only records the flag; it changes neither the state nor the registered updates.
            if (LocationManager.GPS_PROVIDER.equals(aProvider)) {
                mEnableGPSProvider = true;
            }
            else if (LocationManager.NETWORK_PROVIDER.equals(aProvider)) {
                mEnableNetworkProvider = true;
            }
        }

        @Override
        public void onStatusChanged(final String aProvider, final int aStatus, final Bundle aExtras) {
            // Logs only and has no effect on measurement.
            Log.d(Log.Tag.OTHER, "onStatusChanged provider = " + aProvider + ", status = aStatus");
        }
    };

    /**
     * Current countdown, or null when no auto stop is set; read and replaced only under
     * mAutoStopTimerTaskLock.
     */
    private AutoStopTimerTask mAutoStopTimerTask = null;
    private final Object mAutoStopTimerTaskLock = new Object();

    /**
     * new Handler() binds to the looper of the constructing thread, so every listener callback and
     * more-alert write posted below runs on that thread. The copy-on-write list lets listeners be
     * added or removed while a notification is iterating.
     */
    public SpeedServer(final GattClientService aService) {
        mGattClientService = aService;
        mLocationManager = (LocationManager)mGattClientService.getSystemService(Context.LOCATION_SERVICE);
        mServiceHandler = new Handler();
        mListeners = new CopyOnWriteArrayList<IOnStateChangedListener>();
    }

    /**
     * A countdown above zero means a measurement was running when the device disconnected, because
     * a DISCONNECT stop leaves the auto-stop timer alone. The measurement is resumed with
     * aContinue true, so the remaining minutes are kept.
     */
    public void onFinishedConfiguration() {
        Log.d(Log.Tag.OTHER, "onFinishedConfiguration");

        // Resume a measurement whose auto stop timer is still running.
        final int autoStopTime = getAutoStopTimerTime();
        if (autoStopTime > 0) {
            final GshockplusUtil.DeviceType deviceType = mGattClientService.getConnectionDeviceType();
            // Processing is performed only for the possible devices measuring speed.
            if (deviceType != null && deviceType.isWorkSpeedServer()) {
                startSpeedMeasurement(true);
            }
        }
    }

    /**
     * The DISCONNECT reason keeps the auto-stop countdown alive so that onFinishedConfiguration
     * can resume after reconnecting.
     */
    public void onDeviceDisconnected() {
        Log.d(Log.Tag.OTHER, "onDeviceDisconnected");

        final State state;
        synchronized (mStateLock) {
            state = mState;
        }
        if (state != State.CLOSED) {
            stopSpeedMeasurement(ClosedReason.DISCONNECT);
        }
    }

    /** End of life cycle. */
    public void close() {
        // A REQUEST stop also clears the auto-stop timer. The three named tasks are then cancelled
        // directly, because the stop skips them when the state is already CLOSED or there is no
        // location manager.
        stopSpeedMeasurement(ClosedReason.REQUEST);
        mGattClientService.cancel("private/speed_auto_stop");
        mGattClientService.cancel("private/speed_timeout");
        mGattClientService.cancel("private/speed_update");
    }

    /**
     * The reason is captured when the runnable is posted, but the state is read when it runs, so a
     * listener may see a later state than the one that triggered the notification.
     */
    private void notifyOnStateChanged(final ClosedReason aReason) {
        mServiceHandler.post(new Runnable() {
            @Override
            public void run() {
                final State state;
                synchronized (mStateLock) {
                    state = mState;
                }

                // Iterates a copy, so a listener may add or remove listeners from inside its
                // callback.
                final List<IOnStateChangedListener> listeners = new ArrayList<IOnStateChangedListener>(mListeners);
                for (IOnStateChangedListener listener : listeners) {
                    listener.onStateChanged(state, aReason);
                }
            }
        });
    }

    /** <pre>
     * 現在の線速度を通知する。
     * 指定された時間ごとに更新する。
     * </pre> */
    public void notifyOnUpdate() {
        // Runs on the handler thread. It reads the state and speed together under the lock so that
        // they match, then converts, formats and delivers them.
        mServiceHandler.post(new Runnable() {
            @Override
            public void run() {
                final State state;
                final float speed;
                synchronized (mStateLock) {
                    state = mState;
                    // MIN_SPEED is 3.6 km/h, which is 1 m/s; anything slower is reported as 0.
                    if (mSpeed < MIN_SPEED) {
                        // Speeds below walking pace are treated as stationary.
                        speed = 0f;
                    }
                    else {
                        speed = mSpeed;
                    }
                }

                // The cutoff above is applied in km/h before conversion, while the 1999.99 clamp
                // in toSpeedString applies to whichever unit is displayed.
                final float displaySpeed = (GshockplusPrefs.getSpeedUnit(mGattClientService) == GshockplusPrefs.SpeedUnit.MILES_PER_HOUR)
                        ? GshockplusUtil.toMileFromKilometer(speed)
                        : speed;
                final String display = toSpeedString(displaySpeed, state);

                Log.d(Log.Tag.OTHER, "speed - " + displaySpeed + ", state=" + state + ", display=" + display);
                final List<IOnStateChangedListener> listeners = new ArrayList<IOnStateChangedListener>(mListeners);
                for (IOnStateChangedListener listener : listeners) {
                    listener.onUpdate(SpeedServer.this, display, displaySpeed, state);
                }

                // Sent on every update, including "---" while not measuring.
                requestMoreAlert(display);
            }
        });
    }

    /**
     * Only MEASURING produces digits. The value is clamped to 1999.99, multiplied by 100 and
     * rounded, and the result has no decimal point. Examples: 12.5 gives "1250", and 1999.99 gives
     * "199999".
     */
    private String toSpeedString(final float aSpeed, final State aState) {
        final String display;
        if (aState == State.MEASURING) {
            final float speedLimit = (aSpeed > MAX_SPEED) ? MAX_SPEED : aSpeed;
            final int speed100 = Math.round(speedLimit * UPDATE_MULTIPLE_NUMBER);
            // Values below 100 are left-padded to exactly three characters by taking the last
            // UPDATE_DECIMAL_LENGTH + 1 characters. Examples: 0 gives "000", 7 gives "007" and 50
            // gives "050".
            if (speed100 < 100) {
                final StringBuilder displaySb = new StringBuilder("00");
                displaySb.append(speed100);
                display = displaySb.substring(displaySb.length() - UPDATE_DECIMAL_LENGTH - 1);
            }
            else {
                display = Integer.toString(speed100);
            }
        }
        else {
            // No valid speed has been measured yet.
            display = "---";
        }
        return display;
    }

    /**
     * Posted to the handler thread like the other notifications, so listeners receive it in
     * posting order relative to them.
     */
    private void notifyOnAutoStopTimeChanged(final int aTime) {
        mServiceHandler.post(new Runnable() {
            @Override
            public void run() {
                final List<IOnStateChangedListener> listeners = new ArrayList<IOnStateChangedListener>(mListeners);
                for (IOnStateChangedListener listener : listeners) {
                    listener.onAutoStopTimeChanged(aTime);
                }
            }
        });
    }

    /**
     * The write happens only if the service currently has a more-alert service;
     * stopSpeedMeasurement passes null.
     */
    private void requestMoreAlert(final String aValue) {
        mServiceHandler.post(new Runnable() {
            @Override
            public void run() {
                final RemoteMoreAlertNotificationService mans = mGattClientService.getMoreAlertNotificationService();
                if (mans != null) {
                    mans.writeMoreAlert(aValue);
                }
            }
        });
    }

    /** <pre>
     * 速度測定を開始する。
     * </pre> */
    public boolean startSpeedMeasurement() {
        // A fresh start that arms the auto-stop timer with the default time.
        return startSpeedMeasurement(false);
    }

    /** <pre>
     * 速度測定を開始する。
     *
     * Parameter
     * aContinue: true if a previous measurement is resumed.
     *            The auto stop timer is kept and the first update is delayed.
     * </pre> */
    public boolean startSpeedMeasurement(final boolean aContinue) {
        // Returns false when there is no location manager or when neither provider is on. Returns
        // true without changing anything when a measurement is already running.
        if (mLocationManager == null) {
            return false;
        }

        if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            synchronized (mStateLock) {
                if (mState == State.CLOSED) {
                    mEnableGPSProvider = false;
                    mEnableNetworkProvider = false;

                    // Removing first ensures the listener is never registered twice with a
                    // provider.
                    mLocationManager.removeUpdates(mLocationListener);
                    if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        mEnableGPSProvider = true;
                        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                                MIN_GPS_UPDATE_TIME_PERIOD,
                                MIN_GPS_UPDATE_DISTANCE,
                                mLocationListener);
                    }
                    if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                        mEnableNetworkProvider = true;
                        mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                                MIN_GPS_UPDATE_TIME_PERIOD,
                                MIN_GPS_UPDATE_DISTANCE,
                                mLocationListener);
                    }
                    // Each task is cancelled before being scheduled under the same name, so a
                    // restart never leaves duplicate tasks running.
                    mGattClientService.cancel("private/speed_timeout");
                    mGattClientService.schedule("private/speed_timeout", new TimeoutTask(), 0, TIMEOUT_TASK_PERIOD);
                    mGattClientService.cancel("private/speed_update");
                    // The timeout check starts at once. On a fresh start the first update is
                    // immediate, so "---" is shown right away.
                    mGattClientService.schedule("private/speed_update",
                            new UpdateTask(),
                            aContinue ? UPDATE_TASK_PERIOD : 0,
                            UPDATE_TASK_PERIOD);

                    // Wait until a sufficiently accurate location arrives.
                    mState = State.WAIT;
                    mSpeed = 0.f;
                    notifyOnStateChanged(ClosedReason.NONE);
                    // Start the auto stop timer with the default time.
                    if (!aContinue) {
                        // The default minute count comes from a resource. On a resume the running
                        // countdown is left as it is.
                        setAutoStopTimer(mGattClientService.getResources().getInteger(R.integer.speed_auto_stop_default_time));
                    }
                }
            }
            return true;
        }

        return false;
    }

    /** <pre>
     * 速度測定を終了する。
     *
     * Parameter
     * aReason: 終了の理由
     * </pre> */
    public void stopSpeedMeasurement(final ClosedReason aReason) {
        // Every reason except DISCONNECT cancels the auto-stop timer and notifies listeners of 0.
        if (aReason != ClosedReason.DISCONNECT) {
            setAutoStopTimer(0);
        }
        if (mLocationManager != null) {
            // Posted even when the state is already CLOSED.
            requestMoreAlert(null);
            synchronized (mStateLock) {
                // The CLOSED check makes repeated stops harmless, so the state notification is
                // sent only once.
                if (mState != State.CLOSED) {
                    mGattClientService.cancel("private/speed_timeout");
                    mGattClientService.cancel("private/speed_update");
                    mLocationManager.removeUpdates(mLocationListener);
                    mState = State.CLOSED;
                    mSpeed = 0.0f;
                    notifyOnStateChanged(aReason);
                }
            }
        }

    }

    /** <pre>
     * 速度測定を自動停止するまでの残り時間（分）
     *
     * Return
     * 0の場合、自動停止は設定されていない
     * </pre> */
    public int getAutoStopTimerTime() {
        // Returns the remaining minutes, or 0 when no countdown exists.
        synchronized (mAutoStopTimerTaskLock) {
            return (mAutoStopTimerTask == null) ? 0 : mAutoStopTimerTask.getCount();
        }
    }

    /** <pre>
     * 速度測定を自動停止する時間設定。
     * 指定された時間に達した場合、自動的に速度測定を止める。
     *
     * Parameter
     * aTimeAtMinute: 自動停止時間（分）
     * 0以下を設定すると解除
     * </pre> */
    public void setAutoStopTimer(final int aTimeAtMinute) {
        // Any existing countdown is dropped and its schedule cancelled before a new one is
        // created. Example: a value of 30 ticks once a minute and stops the measurement after 30
        // minutes.
        synchronized (mAutoStopTimerTaskLock) {
            mAutoStopTimerTask = null;
            mGattClientService.cancel("private/speed_auto_stop");
            if (aTimeAtMinute > 0) {
                mAutoStopTimerTask = new AutoStopTimerTask(aTimeAtMinute);
                // Both the first delay and the period are one minute, so nothing is decremented
                // right after setting.
                final long minutePeriod = TimeUnit.MINUTES.toMillis(1);
                mGattClientService.schedule("private/speed_auto_stop", mAutoStopTimerTask, minutePeriod, minutePeriod);
            }
        }
        // Listeners receive the requested minutes, with zero and negative values reported as 0.
        notifyOnAutoStopTimeChanged((aTimeAtMinute <= 0) ? 0 : aTimeAtMinute);
    }

    /** <pre>
     * 速度測定の状態を取得する。
     * </pre> */
    public State getState() {
        synchronized (mStateLock) {
            return mState;
        }
    }

    /** <pre>
     * 現在の線速を取得する。
     *
     * Return
     * 0.0f : 測定が出来てないか止まっている
     * それ以外 : 測定実施中
     * </pre> */
    public float getSpeed() {
        // Unlike notifyOnUpdate, this applies no MIN_SPEED cutoff and no MAX_SPEED clamp. It only
        // converts to the preferred unit.
        final float speed;
        synchronized (mStateLock) {
            speed = mSpeed;
        }
        return (GshockplusPrefs.getSpeedUnit(mGattClientService) == GshockplusPrefs.SpeedUnit.MILES_PER_HOUR) ? GshockplusUtil.toMileFromKilometer(speed)
                : speed;
    }

    /** <pre>
     * リスナーを追加する
     *
     * Parameter
     * aListener: こちらの通知イベント
     * </pre> */
    public void addListener(final IOnStateChangedListener aListener) {
        // List.add allows duplicates, so a listener added twice is notified twice, and remove
        // takes out only one occurrence.
        mListeners.add(aListener);
    }

    /** <pre>
     * リスナーを削除する
     * </pre> */
    public void removeListener(final IOnStateChangedListener aListener) {
        mListeners.remove(aListener);
    }

    // --------------------------------------------------
    // public class:
    // --------------------------------------------------
    /**
     * Speed server state.
     * 
     */
    public enum State {
        /** Measurement started, waiting for GPS information. */
        WAIT,
        /** Measuring speed. */
        MEASURING,
        /** Location updates timed out. */
        FAILURE,
        /** No measurements */
        CLOSED
    }

    /**
     * Reason for closing.
     * 
     */
    public enum ClosedReason {
        /** Not closed. */
        NONE,
        /** Device disconnected. */
        DISCONNECT,
        /** Connection error. */
        CONNECT_ERROR,
        /** GPS has been disabled. */
        PROVIDER_OFF,
        /** Closed on request. */
        REQUEST
    }

    /**
     * Speed server state listener.
     * 
     */
    public interface IOnStateChangedListener {
        /** Of Speed server status has changed.
         * aState: Speed server state.
         * aReason: Reason for closing.
         */
        public void onStateChanged(final State aState, final ClosedReason aReason);

        /** State Update.
         * aServer: Speed server.
         * aDisplay: The display in the form of a character string speed.
         * aSpeed: Speed.
         * aState: Status.
         */
        public void onUpdate(final SpeedServer aServer, final String aDisplay, final float aSpeed, final State aState);

        /** Auto-stop time change notification.
         * aTime: Remaining time in minutes before the automatic stop.
         *
         * 0 means no automatic stop is set.
         */
        public void onAutoStopTimeChanged(final int aTime);
    }

    // --------------------------------------------------
    // private class:
    // --------------------------------------------------
    /**
     * Periodic task detecting location update timeouts.
     * 
     */
    private class TimeoutTask implements Runnable {
        /**
         * Runs every TIMEOUT_TASK_PERIOD and acts only in MEASURING, so WAIT never times out. It
         * covers the case where fixes stop arriving at all, which the interval check in
         * onLocationChanged cannot see. Example: last fix received at 10000 ms and this run at
         * 13100 ms gives 3100 > 3000, so the state goes to FAILURE.
         */
        @Override
        public void run() {
            Log.d(Log.Tag.OTHER, "TimeoutTask run()");

            final State state;
            final long lastTime;
            synchronized (mStateLock) {
                state = mState;
                lastTime = mLastTime;
            }
            if (state == State.MEASURING) {
                final long currentTime = SystemClock.elapsedRealtime();
                if ((currentTime - lastTime) > MAX_TIME) {
                    // The state is checked again under the lock so that only one FAILURE
                    // notification is posted.
                    synchronized (mStateLock) {
                        // Transition to the failure state.
                        mSpeed = 0;
                        if (mState != State.FAILURE) {
                            mState = State.FAILURE;
                            notifyOnStateChanged(ClosedReason.NONE);
                        }
                    }
                }
            }
        }
    }

    /**
     * Timer task notifying speed updates.
     * 
     */
    private class UpdateTask implements Runnable {
        /**
         * Scheduled every UPDATE_TASK_PERIOD while measuring; each run posts a single update.
         */
        @Override
        public void run() {
            Log.d(Log.Tag.OTHER, "UpdateTask run()");

            notifyOnUpdate();
        }
    }

    /**
     * <pre>
     * 自動で終了するタイマータスク
     *
     * 残り時間が0になった時点で速度測定を終了する。
     * </pre>
     */
    private class AutoStopTimerTask implements Runnable {
        /**
         * Remaining minutes. It is atomic because scheduled runs decrement it while
         * getAutoStopTimerTime reads it from other threads.
         */
        private final AtomicInteger mCountDown;

        /** コンストラクタ.
         * aCount: 自動停止までの時間（"分"単位） */
        public AutoStopTimerTask(final int aCount) {
            mCountDown = new AtomicInteger(aCount);
        }

        @Override
        public void run() {
            // Example: starting from 3, successive runs notify 2, 1 and then 0. At 0 the
            // measurement stops with REQUEST, which also clears mAutoStopTimerTask and posts 0;
            // the final notify then posts 0 a second time.
            final int count = mCountDown.decrementAndGet();
            Log.d(Log.Tag.OTHER, "AutoStopTimerTask#run() count=" + count);
            if (count == 0) {
                mGattClientService.cancel("private/speed_auto_stop");
                stopSpeedMeasurement(ClosedReason.REQUEST);
            }
            notifyOnAutoStopTimeChanged(count);
        }

        /** 自動停止までの残り時間（分）を取得する.
         */
        public int getCount() {
            return mCountDown.get();
        }
    };
}
