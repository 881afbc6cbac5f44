// Stand-in for Google Play services' com.google.android.gms.maps.UiSettings (a map renderer).
// Plain stand-in: keeps the switches, nothing reads them.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean mCompassEnabled = true;
    private boolean mRotateGesturesEnabled = true;
    private boolean mTiltGesturesEnabled = true;
    private boolean mZoomControlsEnabled = false;
    private boolean mMapToolbarEnabled = true;

    UiSettings() {
    }

    public void setCompassEnabled(boolean aEnabled) {
        mCompassEnabled = aEnabled;
    }

    public void setRotateGesturesEnabled(boolean aEnabled) {
        mRotateGesturesEnabled = aEnabled;
    }

    public void setTiltGesturesEnabled(boolean aEnabled) {
        mTiltGesturesEnabled = aEnabled;
    }

    public void setZoomControlsEnabled(boolean aEnabled) {
        mZoomControlsEnabled = aEnabled;
    }

    public void setMapToolbarEnabled(boolean aEnabled) {
        mMapToolbarEnabled = aEnabled;
    }

    /**
     * Only rotate and tilt change here, whereas the library also switches scroll and zoom
     * gestures.
     */
    public void setAllGesturesEnabled(boolean aEnabled) {
        mRotateGesturesEnabled = aEnabled;
        mTiltGesturesEnabled = aEnabled;
    }
}
