// Stand-in for Play services' LocationServices (Play services are not on these machines): fused
// location hands on to android.location.LocationManager, GPS for high accuracy and the network
// provider otherwise, with updates delivered on the main thread.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class LocationServices {

    public static final Api API = new Api();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi() {

        /** The platform listener standing for each fused listener, with the client it came through. */
        private final Map<LocationListener, Registration> registrations = new HashMap<>();

        @Override
        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
            // Requests made through a client end when it disconnects, and a listener asked for
            // again replaces its earlier request.
            Iterator<Map.Entry<LocationListener, Registration>> entries = registrations.entrySet().iterator();
            while (entries.hasNext()) {
                Map.Entry<LocationListener, Registration> entry = entries.next();
                if (entry.getKey() == listener || !entry.getValue().client.isConnected()) {
                    entry.getValue().remove();
                    entries.remove();
                }
            }
            // The client is not checked for a connection here, unlike Play services, which throws
            // IllegalStateException when the client is not connected yet.
            final Registration registration = new Registration(client);
            registration.platformListener = location -> {
                if (client.isConnected()) {
                    listener.onLocationChanged(location);
                }
            };
            android.location.LocationRequest platformRequest = new android.location.LocationRequest.Builder(request.interval)
                    .setMinUpdateIntervalMillis(request.fastestInterval)
                    .setMinUpdateDistanceMeters(request.smallestDisplacement)
                    .setQuality(request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY
                            ? android.location.LocationRequest.QUALITY_HIGH_ACCURACY
                            : android.location.LocationRequest.QUALITY_BALANCED_POWER_ACCURACY)
                    .build();
            String provider = request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY
                    ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
            registration.locationManager.requestLocationUpdates(provider, platformRequest,
                    registration.context.getMainExecutor(), registration.platformListener);
            registrations.put(listener, registration);
        }

        @Override
        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            Registration registration = registrations.remove(listener);
            if (registration != null) {
                registration.remove();
            }
        }
    };

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }

    private static class Registration {

        final GoogleApiClient client;
        final Context context;
        final LocationManager locationManager;
        android.location.LocationListener platformListener;

        Registration(GoogleApiClient client) {
            this.client = client;
            this.context = client.getContext().getApplicationContext();
            this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }

        void remove() {
            locationManager.removeUpdates(platformListener);
        }
    }
}
