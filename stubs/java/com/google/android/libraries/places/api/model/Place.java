// Stand-in for the Places SDK's Place (the SDK needs Google's servers and Play services, which
// these machines lack): a place found by the autocomplete screen.
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

public final class Place {

    private final LatLng latLng;

    /** Made by Autocomplete from a returned result; latLng is null unless LAT_LNG was asked for. */
    public Place(LatLng latLng) {
        this.latLng = latLng;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public enum Field {
        ID,
        NAME,
        LAT_LNG
    }
}
