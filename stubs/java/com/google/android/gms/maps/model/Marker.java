// Stand-in for the Google Maps SDK's Marker (Play services are not on these machines): a marker
// kept by the plain GoogleMap, drawn as its icon, which shows its info window on request.
package com.google.android.gms.maps.model;

import android.widget.ImageView;

import java.util.function.Consumer;

public final class Marker {

    final BitmapDescriptor icon;
    private final String title;
    private final LatLng position;
    private final String snippet;
    private final Consumer<Marker> infoWindowShower;

    /**
     * Made by GoogleMap.addMarker, which passes the view the marker is drawn in (its icon, and its
     * title for accessibility) and how its map shows this marker's info window.
     */
    public Marker(MarkerOptions options, ImageView view, Consumer<Marker> infoWindowShower) {
        this.icon = options.icon;
        this.title = options.title;
        this.position = options.position;
        this.snippet = options.snippet;
        this.infoWindowShower = infoWindowShower;
        // With no icon the view keeps whatever image it had, where the real map draws its default
        // marker.
        if (icon != null) {
            view.setImageResource(icon.resourceId);
        }
        view.setContentDescription(title);
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public LatLng getPosition() {
        return position;
    }

    public void showInfoWindow() {
        infoWindowShower.accept(this);
    }
}
