// Stand-in for Google Play services' com.google.android.gms.maps.GoogleMap (a map renderer).
// Plain stand-in: nothing is drawn; markers, camera, settings and listeners are kept in memory.
// Camera moves take effect at once and tell the camera change listener.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition aPosition);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker aMarker);

        View getInfoContents(Marker aMarker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker aMarker);
    }

    private final UiSettings mUiSettings = new UiSettings();
    private final List<Marker> mMarkers = new ArrayList<Marker>();
    private CameraPosition mCameraPosition = new CameraPosition(new LatLng(0, 0), 2.0f);
    private int mMapType = MAP_TYPE_NORMAL;
    private OnCameraChangeListener mOnCameraChangeListener = null;
    private InfoWindowAdapter mInfoWindowAdapter = null;
    private OnInfoWindowClickListener mOnInfoWindowClickListener = null;

    GoogleMap() {
    }

    public void setMapType(int aType) {
        mMapType = aType;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener aListener) {
        mOnCameraChangeListener = aListener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter aAdapter) {
        mInfoWindowAdapter = aAdapter;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener aListener) {
        mOnInfoWindowClickListener = aListener;
    }

    public Marker addMarker(MarkerOptions aOptions) {
        Marker marker = new Marker(aOptions);
        mMarkers.add(marker);
        return marker;
    }

    public CameraPosition getCameraPosition() {
        return mCameraPosition;
    }

    public void moveCamera(CameraUpdate aUpdate) {
        mCameraPosition = aUpdate.apply(mCameraPosition);
        if (mOnCameraChangeListener != null) {
            mOnCameraChangeListener.onCameraChange(mCameraPosition);
        }
    }

    /**
     * No animation here: the camera is at its target before this returns, unlike the library.
     */
    public void animateCamera(CameraUpdate aUpdate) {
        moveCamera(aUpdate);
    }

    /** Stand-in hook: the markers added so far. */
    public List<Marker> getMarkers() {
        return mMarkers;
    }

    /**
     * Stand-in hook: a tap on aMarker's info window. The window is built through the adapter first,
     * as it is shown before it can be tapped; the built View is returned.
     */
    public View clickInfoWindow(Marker aMarker) {
        View window = null;
        if (mInfoWindowAdapter != null) {
            window = mInfoWindowAdapter.getInfoWindow(aMarker);
            if (window == null) {
                window = mInfoWindowAdapter.getInfoContents(aMarker);
            }
        }
        if (mOnInfoWindowClickListener != null) {
            mOnInfoWindowClickListener.onInfoWindowClick(aMarker);
        }
        return window;
    }
}
