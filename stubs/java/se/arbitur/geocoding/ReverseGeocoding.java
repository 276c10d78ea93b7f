// Stand-in for the se.arbitur geocoding library's ReverseGeocoding (the library is not served by
// any registry, and the web service it calls is not reachable here): the point is looked up with
// the device's android.location.Geocoder, on the caller's thread.
package se.arbitur.geocoding;

import android.app.ActivityThread;
import android.location.Address;
import android.location.Geocoder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ReverseGeocoding {

    private final double latitude;
    private final double longitude;

    /** The key is for the web service; the device geocoder needs none. */
    public ReverseGeocoding(double latitude, double longitude, String apiKey) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /** The device geocoder cannot filter by location type; its best match is taken. */
    public ReverseGeocoding setLocationTypes(String... locationTypes) {
        return this;
    }

    /** The device geocoder cannot filter by result type; its best match is taken. */
    public ReverseGeocoding setResultTypes(String... resultTypes) {
        return this;
    }

    /** Whether the point came from a sensor matters only to the web service. */
    public ReverseGeocoding isSensor(boolean sensor) {
        return this;
    }

    /**
     * Each address found becomes a result whose formatted address is its address lines joined
     * with ", ". No address, or a geocoder failure, goes to onFailed.
     */
    public void fetch(Callback callback) {
        Geocoder geocoder = new Geocoder(ActivityThread.currentApplication(), Locale.getDefault());
        List<Address> addresses;
        try {
            addresses = geocoder.getFromLocation(latitude, longitude, 1);
        } catch (IOException e) {
            callback.onFailed(new Response(new Result[0]), e);
            return;
        }
        if (addresses == null || addresses.isEmpty()) {
            callback.onFailed(new Response(new Result[0]), new IOException("No address found"));
            return;
        }
        Result[] results = new Result[addresses.size()];
        for (int i = 0; i < results.length; i++) {
            Address address = addresses.get(i);
            List<String> lines = new ArrayList<>();
            for (int line = 0; line <= address.getMaxAddressLineIndex(); line++) {
                lines.add(address.getAddressLine(line));
            }
            results[i] = new Result(String.join(", ", lines));
        }
        callback.onResponse(new Response(results));
    }
}
