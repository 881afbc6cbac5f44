package com.dradania.gshockplus.gts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dradania.gshockplus.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Class for GPS client.
 *
 * Implement feature of acquire device location information by GPS.
 */
class GpsClient {

    /**
     * The time difference threshold when use the location information cached by the OS of device.
     */
    private static final long LOC_PASS_TIME_LIMIT = TimeUnit.SECONDS.toNanos(600); // 10 min.
    /**
     * Not used in this class.
     */
    private static final long TZ_PASS_TIME_LIMIT = TimeUnit.SECONDS.toNanos(600); // 10 min.

    /**
     * The network attempt waits 5 seconds before the GPS attempt starts, and GPS then waits up to
     * 180 seconds before giving up with null.
     */
    private static final long Network_MES_TimeOUT = TimeUnit.SECONDS.toMillis(5);
    private static final long GPS_MES_TimeOUT = TimeUnit.SECONDS.toMillis(180);
    private final LocationManager mLocationManager;
    private final Handler mHandler;

    /**
     * Constructor.
     */
    public GpsClient(Context context) {
        mLocationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        mHandler = new Handler();
    }

    /**
     * Callback interface that the event of GPS acquisition.
     */
    public interface IOnGpsLoadListener {
        /**
         * This method will be called when got location information.
         *
         * @param aLocation The location information.
         */
        public abstract void onLoad(Location aLocation);
    }

    /**
     * Load device Location.
     *
     * @param aGpsLoadListener The listener of GPS load events.
     * @param aLastKnownLocation The last known location of device. (may be null).
     */
    public void loadLocation(@NonNull final IOnGpsLoadListener aGpsLoadListener, @Nullable final Location aLastKnownLocation) {

        if (null == mLocationManager) {
            aGpsLoadListener.onLoad(null);

        } else {
            TimeCorrectInfo.getInstance().addFlowLog("Location from Cache=" + String.valueOf(aLastKnownLocation != null));
            if (null == aLastKnownLocation) {
                startNetworkLocation(aGpsLoadListener);
            } else {
                // Both times come from the elapsed-realtime clock, so changes to the wall clock do
                // not affect the age; a fix taken 300 s ago gives 300 s and is used.
                long locPassedTime = SystemClock.elapsedRealtimeNanos() - aLastKnownLocation.getElapsedRealtimeNanos();
                TimeCorrectInfo.getInstance().addFlowLog("check locPassedTime=" + TimeUnit.NANOSECONDS.toSeconds(locPassedTime));
                if (locPassedTime <= LOC_PASS_TIME_LIMIT) {
                    // Use the location information cached by the OS of device.
                    aGpsLoadListener.onLoad(aLastKnownLocation);
                } else {
                    // Get the current device location.
                    startNetworkLocation(aGpsLoadListener);
                }
            }
        }
    }

    /**
     * Get the location of last record from the cache by the OS of device.
     *
     * @param aLocationManager The LocationManager.
     * @return The location of last record from the cache. (may be null)
     */
    @SuppressLint("MissingPermission")
    public static Location getLastKnownLocation(final LocationManager aLocationManager) {
        Log.d(Log.Tag.GTS, "getLastKnownLocation()");
        TimeCorrectInfo.getInstance().addFlowLog("Start to get Location from Cache.");
        // Acquire location information by the last use of each LocationProvider.
        Location lastKnownLocation = null;

        List<String> provider = aLocationManager.getProviders(true);
        List<Location> lastKnownLocations = new ArrayList<>();
        for (String s : provider) {
            Location location = aLocationManager.getLastKnownLocation(s);
            Log.d(Log.Tag.GTS, "getLastKnownLocation(" + s + ")=" + location);
            if (null != location) {
                // Mock locations are skipped so a faked position never drives time correction.
                if (!location.isFromMockProvider()) {
                    lastKnownLocations.add(location);
                }
            }
        }

        if (false == lastKnownLocations.isEmpty()) {
            // Sort by location new is first.
            Collections.sort(lastKnownLocations, new Comparator<Location>() {
                @Override
                public int compare(Location lhs, Location rhs) {
                    long lElapsedRealtimeNanos = lhs.getElapsedRealtimeNanos();
                    long rElapsedRealtimeNanos = rhs.getElapsedRealtimeNanos();
                    // Newest location elapsed time is max.
                    return (lElapsedRealtimeNanos < rElapsedRealtimeNanos) ? 1
                            : (lElapsedRealtimeNanos == rElapsedRealtimeNanos) ? 0 : -1;
                }
            });
            // Get last record from the cache.
            lastKnownLocation = lastKnownLocations.get(0);
        }

        if (null == lastKnownLocation) {
            TimeCorrectInfo.getInstance().addFlowLog("Cached location not found.");
        } else {
            TimeCorrectInfo.getInstance().addFlowLog("Cached location found from " + lastKnownLocation.getProvider());
        }
        return lastKnownLocation;
    }

    /**
     * Start get the current location by network.
     *
     * @param aGpsLoadListener The listener of GPS load events.
     */
    @SuppressLint("MissingPermission")
    private void startNetworkLocation(final IOnGpsLoadListener aGpsLoadListener) {
        Log.d(Log.Tag.GTS, "startNetworkLocation()");
        TimeCorrectInfo.getInstance().addFlowLog("Start to get location by Network.");
        boolean providerEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        Log.d(Log.Tag.GTS, "providerEnabled=" + providerEnabled);

        final NetworkLocationTimeoutTask timeoutTask = new NetworkLocationTimeoutTask();
        LocationListener locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                Log.d(Log.Tag.GTS, "LocationListener[NW]|onLocationChanged");

                // The timeout is cancelled and the listener removed before the callback is made,
                // so only one of a fix or a timeout can reach the caller.
                mHandler.removeCallbacks(timeoutTask);
                // Updates are requested every 1000 ms, so unregistering after the first fix keeps
                // later fixes from calling onLoad again.
                mLocationManager.removeUpdates(this);

                // The location was acquired, I will advance information to the GPS client user.
                aGpsLoadListener.onLoad(location);


            }

            @Override
            public void onStatusChanged(String s, int i, Bundle bundle) {
                Log.d(Log.Tag.GTS, "LocationListener[NW]|onStatusChanged");
            }

            @Override
            public void onProviderEnabled(String s) {

                Log.d(Log.Tag.GTS, "LocationListener[NW]|onProviderEnabled");
            }

            @Override
            public void onProviderDisabled(String s) {
                Log.d(Log.Tag.GTS, "LocationListener[NW]|onProviderDisabled");
                TimeCorrectInfo.getInstance().addFlowLog("Disabled");

                //if provider is disable advance to get GPS location to the GPS client user.
                mHandler.removeCallbacks(timeoutTask);
                mLocationManager.removeUpdates(this);

                startGPSLocation(aGpsLoadListener);
            }
        };

        // The listener has to be handed to the task before the timeout is posted, because run()
        // unregisters it.
        timeoutTask.setLocationListenerAndCallback(locationListener, aGpsLoadListener);
        mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, locationListener);
        mHandler.postDelayed(timeoutTask, Network_MES_TimeOUT);
    }

    /**
     * Start get the current location by GPS.
     *
     * @param aGpsLoadListener The listener of GPS load events.
     */
    @SuppressLint("MissingPermission")
    private void startGPSLocation(final IOnGpsLoadListener aGpsLoadListener) {
        Log.d(Log.Tag.GTS, "startGPSLocation()");
        TimeCorrectInfo.getInstance().addFlowLog("Start to get location by GPS.");
        boolean providerEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        Log.d(Log.Tag.GTS, "providerEnabled=" + providerEnabled);

        final GPSLocationTimeoutTask timeoutTask = new GPSLocationTimeoutTask();
        LocationListener locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                Log.d(Log.Tag.GTS, "LocationListener[GPS]|onLocationChanged");

                mHandler.removeCallbacks(timeoutTask);
                mLocationManager.removeUpdates(this);

                // The location was acquired, I will advance information to the GPS client user.
                aGpsLoadListener.onLoad(location);


            }

            @Override
            public void onStatusChanged(String s, int i, Bundle bundle) {
                Log.d(Log.Tag.GTS, "LocationListener[GPS]|onStatusChanged");
            }

            @Override
            public void onProviderEnabled(String s) {

                Log.d(Log.Tag.GTS, "LocationListener[GPS]|onProviderEnabled");
            }

            @Override
            public void onProviderDisabled(String s) {
                Log.d(Log.Tag.GTS, "LocationListener[GPS]|onProviderDisabled");
                TimeCorrectInfo.getInstance().addFlowLog("Disabled");

                //if provider is disable advance information to the GPS client user.
                mHandler.removeCallbacks(timeoutTask);
                mLocationManager.removeUpdates(this);

                // No provider is left to try after GPS, so null means the location is unknown.
                aGpsLoadListener.onLoad(null);
            }
        };

        timeoutTask.setLocationListenerAndCallback(locationListener, aGpsLoadListener);
        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
        mHandler.postDelayed(timeoutTask, GPS_MES_TimeOUT);
    }

    /**
     * Runs on mHandler after the network timeout: it stops the network listener and starts GPS.
     */
    private class NetworkLocationTimeoutTask implements Runnable {

        private LocationListener mLocationListener;
        private GpsClient.IOnGpsLoadListener mGpsLoadListener;

        public void setLocationListenerAndCallback(LocationListener aLocationListener, IOnGpsLoadListener aGpsLoadListener) {
            mLocationListener = aLocationListener;
            mGpsLoadListener = aGpsLoadListener;
        }

        @Override
        public void run() {
            Log.d(Log.Tag.GTS, "NetworkLocationTimeoutTask#run()");

            TimeCorrectInfo.getInstance().addFlowLog("Timeout.");

            mLocationManager.removeUpdates(mLocationListener);

            //if timeout advance to get GPS location to the GPS client user.
            startGPSLocation(mGpsLoadListener);
        }
    };

    /**
     * Runs on mHandler after the GPS timeout: it stops the GPS listener and reports null.
     */
    private class GPSLocationTimeoutTask implements Runnable {

        private LocationListener mLocationListener;
        private IOnGpsLoadListener mGpsLoadListener;

        public void setLocationListenerAndCallback(LocationListener aLocationListener, IOnGpsLoadListener aGpsLoadListener) {
            mLocationListener = aLocationListener;
            mGpsLoadListener = aGpsLoadListener;
        }

        @Override
        public void run() {
            Log.d(Log.Tag.GTS, "GPSLocationTimeoutTask#run()");

            TimeCorrectInfo.getInstance().addFlowLog("Timeout.");

            mLocationManager.removeUpdates(mLocationListener);

            //if timeout advance information to the GPS client user.
            mGpsLoadListener.onLoad(null);
        }
    };
}
