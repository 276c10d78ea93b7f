/*
 * Tests place search from the map and ride screens. PlaceGeocoder is installed as a Robolectric
 * shadow, so geocoding knows only the one city set with knowsOnly. Each test waits for the three
 * markers near the device before it searches, so the search always replaces a loaded map. owner
 * and waitForDialog find the screen that shows the "Stations unavailable" dialog, so a test can
 * check that the search answer went to the screen that asked.
 */
package in.net.telneren.map;

import static in.net.telneren.map.MapScreens.deviceAt;
import static in.net.telneren.map.MapScreens.openMap;
import static in.net.telneren.map.MapScreens.searchPlace;
import static in.net.telneren.Backend.startRide;
import static in.net.telneren.map.MapScreens.tapMarker;
import static in.net.telneren.map.MapScreens.text;
import static in.net.telneren.map.MapScreens.waitForMarkers;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import in.net.telneren.Backend;
import in.net.telneren.activity.MapsActivity;
import in.net.telneren.activity.R;
import in.net.telneren.activity.RideActivity;
import in.net.telneren.host.PlaceGeocoder;
import in.net.telneren.server.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaceGeocoder.class)
public class SearchTest {

    private StubServer server;

    @Before
    public void setUp() {
        server = Backend.fresh();
        Backend.signIn(1);
        deviceAt(12.9716, 77.5946, true);
    }

    // J16: a place typed in the search shows a pin there and the parking of its city; the info
    // windows of both open (after a load in a city with e-vehicles).
    @Test
    public void searchShowsParkingOfThePlacesCity() {
        MapsActivity maps = openMap();
        waitForMarkers(maps, R.id.map, 3);
        // Set after the first load so only the search's lookup goes through it.
        PlaceGeocoder.knowsOnly("Mysuru", 12.3100, 76.6500);
        searchPlace(maps, R.id.searchParking, "Mysuru palace");
        // The pin for the searched place comes first, followed by the one station of that city.
        assertEquals(Arrays.asList("Searched location", "Palace North Gate"), waitForMarkers(maps, R.id.map, 2));

        View station = tapMarker(maps, R.id.map, "Palace North Gate");
        // This station has no bicycles and ten free spaces, both shown in one text view.
        assertEquals("No bicycles available\nParking space available - 10", text(station, R.id.cycle_available));
        // The scooter row is hidden for a city that has no scooters.
        assertEquals(View.GONE, station.findViewById(R.id.scooter_available_lay).getVisibility());
        // The searched pin's window shows a zoom hint instead of vehicle counts.
        assertEquals("Zoom in to see near by parking", text(tapMarker(maps, R.id.map, "Searched location"), R.id.cycle_available));
    }

    // A place in a city with no stations.
    @Test
    public void cityWithoutStationsIsReported() {
        MapsActivity maps = openMap();
        waitForMarkers(maps, R.id.map, 3);
        PlaceGeocoder.knowsOnly("Hubballi", 15.3647, 75.1240);
        searchPlace(maps, R.id.searchParking, "Hubballi");
        Dialog dialog = waitForDialog("Stations unavailable");
        // The dialog has to belong to the map screen that searched.
        assertSame(maps, owner(dialog));
        // The three markers from the first load are cleared and no station takes their place.
        assertEquals(0, MapScreens.markers(maps, R.id.map).size());
    }

    // A search from the ride screen answers the ride screen, not the map screen opened before it.
    @Test
    public void searchFromRideScreenAnswersRideScreen() {
        MapsActivity maps = openMap();
        waitForMarkers(maps, R.id.map, 3);
        // Gives user 1 an open ride so the ride screen has something to show.
        startRide(1, "TEL1001");
        // The ride screen is built on its own while the map screen stays alive, so both could take
        // the search answer.
        RideActivity ride = Robolectric.buildActivity(RideActivity.class).setup().get();
        waitForMarkers(ride, R.id.ridemaps, 3);
        PlaceGeocoder.knowsOnly("Hubballi", 15.3647, 75.1240);
        searchPlace(ride, R.id.searchRideParking, "Hubballi");
        assertSame(ride, owner(waitForDialog("Stations unavailable")));
    }

    /** The activity whose window shows the dialog. */
    private static Activity owner(Dialog dialog) {
        Context context = dialog.getContext();
        // Unwraps the ContextWrapper chain to the first Activity; a context that is neither would
        // throw ClassCastException.
        while (!(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return (Activity) context;
    }

    private static Dialog waitForDialog(String title) {
        // All three parts are needed: a dialog is shown, it has a title view, and that title
        // matches, which skips earlier dialogs and ones without R.id.title.
        Backend.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.title) != null
                && title.equals(text(ShadowDialog.getLatestDialog().findViewById(android.R.id.content), R.id.title)));
        // Reads the latest dialog again, the same one the wait just checked.
        return ShadowDialog.getLatestDialog();
    }
}
