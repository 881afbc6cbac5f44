// Stand-in for Google Play services' com.google.android.gms.maps.CameraUpdateFactory (a map renderer).
// Plain stand-in.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate zoomTo(float aZoom) {
        return new CameraUpdate(null, aZoom);
    }

    public static CameraUpdate newLatLngZoom(LatLng aLatLng, float aZoom) {
        return new CameraUpdate(aLatLng, aZoom);
    }
}
