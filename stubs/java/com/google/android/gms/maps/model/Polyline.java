// Stand-in for the Google Maps SDK's Polyline (Play services are not on these machines): a line
// kept by the plain GoogleMap until it is removed.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public final class Polyline {

    final List<LatLng> points;
    final int color;
    final float width;
    final int jointType;
    private final Consumer<Polyline> remover;

    /** Made by GoogleMap.addPolyline, which passes how its map lets go of this line. */
    public Polyline(PolylineOptions options, Consumer<Polyline> remover) {
        this.points = new ArrayList<>(options.points);
        this.color = options.color;
        this.width = options.width;
        this.jointType = options.jointType;
        this.remover = remover;
    }

    public void remove() {
        remover.accept(this);
    }
}
