/*
 * Shows a world map with one pin per city the connected device supports, keeps the zoom at or
 * below a fixed maximum, and opens the city setting screen when a pin's info window is tapped.
 * Markers are added once, only after both the map and the device type are known; the map arrives
 * in onMapReady and the device type comes from the activity there or in onServiceConnected,
 * whichever supplies it. Both callbacks call loadMarkers, and the mLoadMarkers flag stops the
 * second call from adding every marker again. Each marker's title holds the city name, which the
 * info window displays and the click listener uses to find the matching CityInfo.
 */
package com.dradania.gshockplus.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dradania.gshockplus.R;
import com.dradania.gshockplus.application.CityInfo;
import com.dradania.gshockplus.application.GshockplusApplication;
import com.dradania.gshockplus.ble.client.GattClientService;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;

/**
 * World map view.<br>
 */
public final class CityMapFragment extends MapFragment
		implements OnMapReadyCallback {
	/** Greatest Zoom Level. */
	private static final float MAX_ZOOM = 6.5f;

	/** Google Map. */
	private GoogleMap mMap;
	/** Is Loaded a map Marker. */
	private boolean mLoadMarkers = false;
	/** The type of connecting device. */
	private GshockplusUtil.DeviceType mDeviceType = null;

	@Override
	public void onActivityCreated(final Bundle aSavedInstanceState) {
		super.onActivityCreated(aSavedInstanceState);

        // Map creation is asynchronous; onMapReady on this fragment receives the map later, so
        // nothing may touch mMap before then.
        getMapAsync(this);
	}

	@Override
	public void onMapReady(final GoogleMap aGoogleMap) {
		mMap = aGoogleMap;

		if (mMap != null) {
			mMap.setOnCameraChangeListener(mOnCameraChangeListener);
			mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

			UiSettings uiSettings = mMap.getUiSettings();
			uiSettings.setCompassEnabled(false);
			uiSettings.setRotateGesturesEnabled(false);
			uiSettings.setTiltGesturesEnabled(false);
			uiSettings.setZoomControlsEnabled(false);
			// remove "GO TO MAP" button
			uiSettings.setMapToolbarEnabled(false);

			mMap.setInfoWindowAdapter(new CustomInfoAdapter());
			mMap.setOnInfoWindowClickListener(mOnInfoWindowClickListener);

	        CityActivity activity = (CityActivity) getActivity();
			if (activity != null) {
				// The device may not be connected yet, leaving mDeviceType null; loadMarkers then
				// does nothing until onServiceConnected supplies the type.
				mDeviceType = activity.getConnectedDeviceType();
			}

			loadMarkers();
		}
	}

	/**
	 * Call back of connecting the GattClientService.
	 * @param aService Connecting service.
	 **/
	public void onServiceConnected(final GattClientService aService) {
        CityActivity activity = (CityActivity) getActivity();
		// A type already taken from onMapReady is kept rather than read again.
		if (mDeviceType == null) {
			mDeviceType = activity.getConnectedDeviceType();
		}

		// If the map is not ready yet this call returns without adding markers, and onMapReady
		// loads them later.
		loadMarkers();
	}

	/**
	 * Load a Marker of City.<br>
	 * Requirements : mMap != null &&
	 *                mDeviceType != null &&
	 *                mLoadMarkers == false
	 **/
	private void loadMarkers() {
		if (mLoadMarkers == false && mMap != null && mDeviceType != null) {
			// The flag is set before any marker is added, so a call from the other callback skips
			// the whole load, even though both run the same guard.
			mLoadMarkers = true;

			GshockplusApplication application =
					(GshockplusApplication) getActivity().getApplication();
			final List<CityInfo> cityInfoList = application.getCityInfoList();

			// One descriptor is built and shared by every marker instead of decoding the resource
			// per city.
			BitmapDescriptor markerIcon = BitmapDescriptorFactory.fromResource(
					R.drawable.fig_location_pin);

			for (CityInfo cityInfo : cityInfoList) {
				// UTC city and cities not enabled for the connecting device are not processed.
				if (!cityInfo.isUtc() && cityInfo.isEnableWT(mDeviceType)) {
					MarkerOptions cityMarker = new MarkerOptions();
					cityMarker.position(cityInfo.getLatLng());
					cityMarker.title(cityInfo.getCity());
					cityMarker.icon(markerIcon);

					mMap.addMarker(cityMarker);
				}
			}
		}
	}

	/**
	 * Change Camera Listener.<br>
	 */
	private final GoogleMap.OnCameraChangeListener
			mOnCameraChangeListener = new GoogleMap.OnCameraChangeListener() {

		@Override
		public void onCameraChange(final CameraPosition aPosition) {
			if (mMap != null) {
	            final float zoom = aPosition.zoom;
	            Log.d(Log.Tag.USER, "onCameraChange() zoom=" + zoom);

	            // Set the maximum zoom.
	            if (MAX_ZOOM < zoom) {
	            	// Example: a pinch that reaches zoom 8.0 is above 6.5, so the camera animates
	            	// back to 6.5; zoom 6.5 or below is left alone.
	            	mMap.animateCamera(CameraUpdateFactory.zoomTo(MAX_ZOOM));
	            }
	        }
		}
	};

    /**
     * City InfoWindow Adapter.<br>
     */
    private class CustomInfoAdapter implements GoogleMap.InfoWindowAdapter {
        /** View for InfoWindow. */
        private final View mInfoWindow;

        /**
         * Constructor.<br>
         */
        public CustomInfoAdapter() {
            // A single view is inflated once and reused for every marker, with its title
            // overwritten on each call.
            mInfoWindow = getActivity().getLayoutInflater().inflate(
            		R.layout.info_window, null);
        }

        @Override
        public View getInfoContents(final Marker aMarker) {
            // InfoWindow contents.
            TextView infoTitle = (TextView) mInfoWindow.findViewById(
            		R.id.text_title);
            // The title is the city name set in loadMarkers.
            infoTitle.setText(aMarker.getTitle());

            return mInfoWindow;
        }

        @Override
        public View getInfoWindow(final Marker aMarker) {
            // Returning null here makes the map keep its default window frame and place the view
            // from getInfoContents inside it.
            return null;
        }
    }

    /**
     * InfoWindow Click Listener.<br>
     */
    private final GoogleMap.OnInfoWindowClickListener
    		mOnInfoWindowClickListener
    			= new GoogleMap.OnInfoWindowClickListener() {

		@Override
		public void onInfoWindowClick(final Marker aMarker) {
            // Get CityInfo from the city title.
            CityActivity activity = (CityActivity) getActivity();
        	GshockplusApplication application =
        			(GshockplusApplication) activity.getApplication();
        	List<CityInfo> cityInfoList = application.getCityInfoList();

            // City name.
            String title = aMarker.getTitle();

            Log.d(Log.Tag.USER, "onInfoWindowClick() city=" + title);

            // The city is matched by name, so the first WT_APP entry with that name wins; if none
            // matches, the tap does nothing.
            for (CityInfo city : cityInfoList) {
				// Find only the city marker.
				if (city.getCityType() == CityInfo.CityType.WT_APP
						&& city.getCity().equals(title)) {
					// Start city setting screen at this time.
					activity.startCitySettingActivity(city);

					break;
				}
			}
		}
	};
}
