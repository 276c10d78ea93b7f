// Stand-in for the Google Maps SDK's BitmapDescriptor (Play services are not on these machines):
// names the drawable a marker is drawn with.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
