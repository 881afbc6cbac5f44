// Stand-in for Google Play services' com.google.android.gms.maps.model.BitmapDescriptor (a map renderer).
// Plain stand-in: names the drawable a marker would show.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final int mResourceId;

    BitmapDescriptor(int aResourceId) {
        mResourceId = aResourceId;
    }
}
