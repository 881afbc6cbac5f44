// Stand-in for Google Play services' com.google.android.gms.maps.model.BitmapDescriptorFactory
// (a map renderer). Plain stand-in.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int aResourceId) {
        return new BitmapDescriptor(aResourceId);
    }
}
