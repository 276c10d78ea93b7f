// Stand-in for the Google Maps SDK's BitmapDescriptorFactory (Play services are not on these
// machines): the plain map draws no markers, so the resource is only named, not decoded.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    /**
     * Unlike the real factory, this works before the maps SDK is initialized.
     */
    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
