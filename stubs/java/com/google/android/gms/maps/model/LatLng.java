// Stand-in for the Google Maps SDK's LatLng (Play services are not on these machines): a point in
// degrees, with the constructor and fields that android-maps-utils' PolyUtil also uses.
package com.google.android.gms.maps.model;

public final class LatLng {

    public final double latitude;
    public final double longitude;

    /**
     * Values are kept as given in this stub; the real LatLng clamps latitude and wraps longitude.
     */
    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
