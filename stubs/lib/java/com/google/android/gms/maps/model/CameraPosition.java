// Stand-in for Google Play services' com.google.android.gms.maps.model.CameraPosition (a map renderer).
// Plain stand-in: the camera's target and zoom.
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng aTarget, float aZoom) {
        target = aTarget;
        zoom = aZoom;
    }
}
