// Stand-in for Google Play services' com.google.android.gms.maps.model.Marker (a map renderer).
// Plain stand-in: a marker as added to the in-memory GoogleMap.
package com.google.android.gms.maps.model;

public final class Marker {
    private final LatLng mPosition;
    private final String mTitle;

    /** Made by GoogleMap.addMarker. */
    public Marker(MarkerOptions aOptions) {
        mPosition = aOptions.mPosition;
        mTitle = aOptions.mTitle;
    }

    public String getTitle() {
        return mTitle;
    }

    public LatLng getPosition() {
        return mPosition;
    }
}
