// Stand-in for Google Play services' com.google.android.gms.maps.model.MarkerOptions (a map renderer).
// Plain stand-in.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    LatLng mPosition = null;
    String mTitle = null;
    BitmapDescriptor mIcon = null;

    public MarkerOptions() {
    }

    public MarkerOptions position(LatLng aPosition) {
        mPosition = aPosition;
        return this;
    }

    public MarkerOptions title(String aTitle) {
        mTitle = aTitle;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor aIcon) {
        mIcon = aIcon;
        return this;
    }
}
