// Stand-in for the phone's GPS receiver, on Robolectric's location shadows: while on, it reports a
// fix a second (as the run lets time pass on the main looper) of a phone moving east along the
// equator at the speed the run sets, with the accuracy the run sets; the position is where that
// speed has taken it since the last fix. Switching it off turns the GPS provider off as the
// phone's location setting does. Host side only.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

public class GpsStandIn {

    private static final long FIX_INTERVAL = 1000L;
    /** WGS84 equatorial radius [m]: along the equator a distance is this times the longitude in radians. */
    private static final double EQUATOR_RADIUS = 6378137.0;

    private final LocationManager mLocationManager;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private double mLongitude = 139.0;
    private double mMetresPerSecond = 0;
    private float mAccuracy = 5f;
    private long mLastFix = -1;
    private boolean mFixing = false;

    private final Runnable mFix = new Runnable() {
        @Override
        public void run() {
            fix();
            mHandler.postDelayed(this, FIX_INTERVAL);
        }
    };

    /** The GPS is on (and the network provider off), giving no fix until told to. */
    public GpsStandIn(Context aContext) {
        mLocationManager = (LocationManager) aContext.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(mLocationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(mLocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** The phone moves at this speed from now on; fixes come once a second. */
    public void move(double aMetresPerSecond) {
        mMetresPerSecond = aMetresPerSecond;
        if (!mFixing) {
            mFixing = true;
            mHandler.post(mFix);
        }
    }

    /** How far off the fixes may be [m] from now on (the receiver loses the sky). */
    public void setAccuracy(float aMetres) {
        mAccuracy = aMetres;
    }

    /** No more fixes (the phone is indoors); the provider stays on. */
    public void lose() {
        mFixing = false;
        mHandler.removeCallbacks(mFix);
    }

    /** The phone's GPS switched on or off in its settings. */
    public void setEnabled(boolean aEnabled) {
        if (!aEnabled) {
            lose();
        }
        shadowOf(mLocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, aEnabled);
    }

    private void fix() {
        long now = SystemClock.elapsedRealtime();
        if (mLastFix >= 0) {
            mLongitude += Math.toDegrees(mMetresPerSecond * (now - mLastFix) / 1000.0 / EQUATOR_RADIUS);
        }
        mLastFix = now;
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(0);
        location.setLongitude(mLongitude);
        location.setAccuracy(mAccuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(mLocationManager).simulateLocation(location);
    }
}
