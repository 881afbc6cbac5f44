// Stand-in for Google Play services' com.google.android.gms.maps.model.LatLng (a map renderer).
// Plain stand-in: a latitude and longitude in degrees, Parcelable.
package com.google.android.gms.maps.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class LatLng implements Parcelable {
    public final double latitude;
    public final double longitude;

    /**
     * Keeps both values as given, unlike Google's LatLng, which clamps latitude to -90..90 and
     * wraps longitude to -180..180.
     */
    public LatLng(double aLatitude, double aLongitude) {
        latitude = aLatitude;
        longitude = aLongitude;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel aDest, int aFlags) {
        aDest.writeDouble(latitude);
        aDest.writeDouble(longitude);
    }

    public static final Parcelable.Creator<LatLng> CREATOR = new Parcelable.Creator<LatLng>() {
        @Override
        public LatLng createFromParcel(Parcel aSource) {
            return new LatLng(aSource.readDouble(), aSource.readDouble());
        }

        @Override
        public LatLng[] newArray(int aSize) {
            return new LatLng[aSize];
        }
    };

    @Override
    public String toString() {
        return "lat/lng: (" + latitude + "," + longitude + ")";
    }
}
