// Stand-in for the Google Maps SDK's MarkerOptions (Play services are not on these machines).
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    BitmapDescriptor icon;
    String title;
    LatLng position;
    String snippet;

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }
}
