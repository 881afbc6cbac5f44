// Stand-in for Google Play services' com.google.android.gms.maps.OnMapReadyCallback (a map renderer).
// Plain stand-in.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap aGoogleMap);
}
