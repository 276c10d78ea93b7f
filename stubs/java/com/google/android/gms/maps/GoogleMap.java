// Stand-in for the Google Maps SDK's GoogleMap (Play services are not on these machines): a plain
// map that keeps the markers, polylines, camera position and listeners it is given, draws no tiles,
// draws each marker as its icon (a tap on it goes to the marker-click listener), and shows a
// marker's info window in its view.
package com.google.android.gms.maps;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    private final FrameLayout mapView;
    private final UiSettings uiSettings = new UiSettings();

    final List<Marker> markers = new ArrayList<>();
    final List<Polyline> polylines = new ArrayList<>();
    private final List<View> markerViews = new ArrayList<>();
    LatLng cameraTarget = new LatLng(0, 0);
    float cameraZoom;
    MapStyleOptions mapStyle;
    boolean myLocationEnabled;

    OnMarkerClickListener onMarkerClickListener;
    InfoWindowAdapter infoWindowAdapter;
    OnInfoWindowClickListener onInfoWindowClickListener;
    OnMapClickListener onMapClickListener;

    private View infoWindow;

    GoogleMap(FrameLayout mapView) {
        this.mapView = mapView;
        // A tap on the map closes the open info window and is reported at the camera target, the
        // only point this plain map can name.
        mapView.setOnClickListener(v -> {
            hideInfoWindow();
            if (onMapClickListener != null) {
                onMapClickListener.onMapClick(cameraTarget);
            }
        });
    }

    public boolean setMapStyle(MapStyleOptions style) {
        mapStyle = style;
        // Any non-null style counts as applied, unlike the Maps SDK, which returns false when it
        // cannot parse the style.
        return style != null;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // Only the flag is kept, so no location dot is drawn and no permission is checked; the
        // Maps SDK throws SecurityException without location permission.
        myLocationEnabled = enabled;
    }

    public void moveCamera(CameraUpdate update) {
        cameraTarget = update.target;
        cameraZoom = update.zoom;
    }

    public void clear() {
        hideInfoWindow();
        markers.clear();
        polylines.clear();
        for (View markerView : markerViews) {
            mapView.removeView(markerView);
        }
        markerViews.clear();
    }

    /** Unless the marker-click listener consumes a tap on the marker, its info window opens. */
    public Marker addMarker(MarkerOptions options) {
        ImageView markerView = new ImageView(mapView.getContext());
        Marker marker = new Marker(options, markerView, this::showInfoWindow);
        markerView.setOnClickListener(v -> {
            // A false return only opens the info window; the Maps SDK also moves the camera to
            // centre the marker.
            if (onMarkerClickListener == null || !onMarkerClickListener.onMarkerClick(marker)) {
                showInfoWindow(marker);
            }
        });
        markers.add(marker);
        markerViews.add(markerView);
        // Every marker sits at the centre of the view whatever its position, unlike the Maps SDK,
        // which draws it at its LatLng.
        mapView.addView(markerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, polylines::remove);
        polylines.add(polyline);
        return polyline;
    }

    /**
     * The adapter's window is used whole; failing that its contents, and failing both a plain
     * title. A tap on the window goes to the info-window click listener.
     */
    private void showInfoWindow(final Marker marker) {
        hideInfoWindow();
        View view = null;
        if (infoWindowAdapter != null) {
            view = infoWindowAdapter.getInfoWindow(marker);
            if (view == null) {
                view = infoWindowAdapter.getInfoContents(marker);
            }
        }
        // The fallback shows the title alone, while the Maps SDK's default window also shows the
        // snippet.
        if (view == null) {
            TextView title = new TextView(mapView.getContext());
            title.setText(marker.getTitle());
            view = title;
        }
        view.setOnClickListener(v -> {
            if (onInfoWindowClickListener != null) {
                onInfoWindowClickListener.onInfoWindowClick(marker);
            }
        });
        mapView.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        infoWindow = view;
    }

    private void hideInfoWindow() {
        if (infoWindow != null) {
            mapView.removeView(infoWindow);
            infoWindow = null;
        }
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }
}
