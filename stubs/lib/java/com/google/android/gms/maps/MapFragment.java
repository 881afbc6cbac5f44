// Stand-in for Google Play services' com.google.android.gms.maps.MapFragment (a map renderer).
// Plain stand-in: a Fragment showing a plain View; getMapAsync hands over one in-memory GoogleMap
// per fragment, posted to the main looper.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {
    private final GoogleMap mMap = new GoogleMap();

    public MapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater aInflater, ViewGroup aContainer, Bundle aSavedInstanceState) {
        return new View(getActivity());
    }

    /**
     * No main-thread check here; the library throws off it.
     */
    public void getMapAsync(final OnMapReadyCallback aCallback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                aCallback.onMapReady(mMap);
            }
        });
    }
}
