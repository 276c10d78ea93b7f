// Stand-in for the Google Maps SDK's UiSettings (Play services are not on these machines): the
// plain map draws no compass or location button, so these only record the choice.
package com.google.android.gms.maps;

public final class UiSettings {

    boolean compassEnabled = true;
    boolean myLocationButtonEnabled = true;

    UiSettings() {
    }

    public void setCompassEnabled(boolean enabled) {
        // Only stored in this stub; the real setting shows or hides the map's compass.
        compassEnabled = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }
}
