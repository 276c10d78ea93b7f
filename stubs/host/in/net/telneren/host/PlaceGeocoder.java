// Stand-in for the phone's geocoder under Robolectric (whose own answers only the instance a test made):
// the places a test names, found for every android.location.Geocoder by name and by position. Use it
// with @Config(shadows = PlaceGeocoder.class).
package in.net.telneren.host;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

@Implements(Geocoder.class)
public class PlaceGeocoder {

    /** A place is found from a point up to this far from it. */
    private static final float REACH_METRES = 25_000;

    private static final List<Address> places = new ArrayList<>();

    /** From now on the geocoder knows just this place: the locality at the point. */
    public static void knowsOnly(String locality, double latitude, double longitude) {
        Address place = new Address(Locale.getDefault());
        place.setLocality(locality);
        place.setAddressLine(0, locality);
        place.setLatitude(latitude);
        place.setLongitude(longitude);
        places.clear();
        places.add(place);
    }

    /**
     * Always true in this stub, whereas Android's Geocoder.isPresent can be false on a device
     * without a geocoding backend.
     */
    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    /** The known places within reach of the point, nearest first. */
    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        // There is no range check here, whereas Android's Geocoder throws IllegalArgumentException
        // for a latitude outside -90 to 90 or a longitude outside -180 to 180, and IOException
        // when its service fails.
        List<Address> found = new ArrayList<>();
        for (Address place : places) {
            if (distance(place, latitude, longitude) <= REACH_METRES) {
                found.add(place);
            }
        }
        found.sort(Comparator.comparingDouble(place -> distance(place, latitude, longitude)));
        return found.subList(0, Math.min(maxResults, found.size()));
    }

    @Implementation
    protected void getFromLocation(double latitude, double longitude, int maxResults, Geocoder.GeocodeListener listener) {
        listener.onGeocode(getFromLocation(latitude, longitude, maxResults));
    }

    /** The known places whose locality the name holds, as "Mysuru palace" finds Mysuru. */
    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) {
        List<Address> found = new ArrayList<>();
        for (Address place : places) {
            if (locationName.toLowerCase(Locale.ROOT).contains(place.getLocality().toLowerCase(Locale.ROOT))
                    && found.size() < maxResults) {
                found.add(place);
            }
        }
        return found;
    }

    @Implementation
    protected void getFromLocationName(String locationName, int maxResults, Geocoder.GeocodeListener listener) {
        listener.onGeocode(getFromLocationName(locationName, maxResults));
    }

    private static float distance(Address place, double latitude, double longitude) {
        float[] metres = new float[1];
        Location.distanceBetween(place.getLatitude(), place.getLongitude(), latitude, longitude, metres);
        return metres[0];
    }
}
