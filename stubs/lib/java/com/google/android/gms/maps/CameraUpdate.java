// Stand-in for Google Play services' com.google.android.gms.maps.CameraUpdate (a map renderer).
// Plain stand-in: a new zoom, and optionally a new target.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    private final LatLng mTarget;
    private final float mZoom;

    CameraUpdate(LatLng aTarget, float aZoom) {
        mTarget = aTarget;
        mZoom = aZoom;
    }

    CameraPosition apply(CameraPosition aPosition) {
        return new CameraPosition(mTarget != null ? mTarget : aPosition.target, mZoom);
    }
}
