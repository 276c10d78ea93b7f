/*
 * Tests the stations map for the device's city. It covers the per-type counts in info windows,
 * which are checked against the seed data through parked, and a refresh after a ride is started.
 * It also covers navigation from a window, a body-less server answer, a city without e-bicycles,
 * sending a user with an open ride to the ride screen, and location turned off. setUp only signs
 * in user 1; each test places the device itself so the location-off case can turn the providers
 * off before the map opens.
 */
package in.net.telneren.map;

import static in.net.telneren.map.MapScreens.count;
import static in.net.telneren.map.MapScreens.deviceAt;
import static in.net.telneren.map.MapScreens.openMap;
import static in.net.telneren.map.MapScreens.parked;
import static in.net.telneren.Backend.startRide;
import static in.net.telneren.map.MapScreens.tapMarker;
import static in.net.telneren.map.MapScreens.text;
import static in.net.telneren.map.MapScreens.waitForMarkers;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import in.net.telneren.Backend;
import in.net.telneren.activity.MapsActivity;
import in.net.telneren.activity.R;
import in.net.telneren.activity.RideActivity;
import in.net.telneren.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class StationsTest {

    private StubServer server;

    @Before
    public void setUp() {
        server = Backend.fresh();
        Backend.signIn(1);
    }

    // J15: the stations of the user's city with their vehicles; a refresh shows a bicycle taken since.
    @Test
    public void showsStationsWithCountsNearMe() {
        deviceAt(12.9716, 77.5946, true);
        MapsActivity maps = openMap();
        // Checks the order of the station titles as well as which stations appear.
        assertEquals(Arrays.asList("MG Road Metro Station", "Cubbon Park Gate", "Lalbagh West Gate (Restricted Parking)"),
                waitForMarkers(maps, R.id.map, 3));
        View window = tapMarker(maps, R.id.map, "MG Road Metro Station");
        // Expected counts come from the seeds: type 1 takes in every non-3, non-4 type, and types
        // 3 and 4 are e-bicycles and scooters here.
        int bicycles = parked(server, 1, 1);
        assertEquals(bicycles, count(window, R.id.cycle_available));
        assertEquals(parked(server, 1, 3), count(window, R.id.ebicycle_available));
        assertEquals(parked(server, 1, 4), count(window, R.id.scooter_available));
        // The second station's window is checked as well, so the counts are not all taken from the
        // first.
        assertEquals(parked(server, 2, 1), count(tapMarker(maps, R.id.map, "Cubbon Park Gate"), R.id.cycle_available));

        // User 2 starts a ride on TEL1001, and the final check expects one bicycle fewer at MG
        // Road Metro Station.
        startRide(2, "TEL1001");
        // Booking first asks for the camera; granting it must not stop the refresh.
        maps.findViewById(R.id.maps_bookride).performClick();
        // Robolectric does not answer the request itself, so the grant is set and the result
        // handed back by hand, using the request code of the last request the screen made.
        shadowOf(maps.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        maps.onRequestPermissionsResult(shadowOf(maps).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Refresh comes after the permission result, so a result that stopped the reload would
        // leave the old count and fail the last check.
        maps.findViewById(R.id.maps_refresh).performClick();
        waitForMarkers(maps, R.id.map, 3);
        assertEquals(bicycles - 1, count(tapMarker(maps, R.id.map, "MG Road Metro Station"), R.id.cycle_available));
    }

    // A success without a body (204) shows the generic error instead of crashing.
    @Test
    public void answerWithoutBodyShowsTheGenericError() {
        // Answers the stations request with status 204 and no body, while every other route keeps
        // its stub reply.
        server.override("GET", "/telneren/bicycles/{userId}/v2", req -> new StubServer.Reply(204, null));
        deviceAt(12.9716, 77.5946, true);
        openMap();
        // The generic message is read from the toast's custom view under R.id.message.
        Backend.waitFor(() -> ShadowToast.getLatestToast() != null
                && "Internal server error".equals(text(ShadowToast.getLatestToast().getView(), R.id.message)));
    }

    // J17: tapping a station's info window asks the maps app to drive there.
    @Test
    public void infoWindowStartsNavigation() {
        deviceAt(12.9716, 77.5946, true);
        MapsActivity maps = openMap();
        waitForMarkers(maps, R.id.map, 3);
        // The click goes to the info window itself, not to the marker.
        tapMarker(maps, R.id.map, "Cubbon Park Gate").performClick();
        Intent navigation = shadowOf(maps).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, navigation.getAction());
        // The destination is Cubbon Park Gate's coordinates with driving mode.
        assertEquals("google.navigation:q=12.9763,77.5929&mode=d", navigation.getDataString());
        // The intent is limited to one package so no app chooser is shown.
        assertEquals("com.google.android.apps.maps", navigation.getPackage());
    }

    // In a city with e-scooters but no e-bicycles the scooter count is the snippet's second part.
    @Test
    public void cityWithoutEBicyclesShowsScootersOnly() {
        // Signing in again replaces user 1 from setUp with user 2, whose city has a single
        // station.
        Backend.signIn(2);
        deviceAt(26.9124, 75.7873, true);
        MapsActivity maps = openMap();
        waitForMarkers(maps, R.id.map, 1);
        View window = tapMarker(maps, R.id.map, "Hawa Mahal Road");
        assertEquals("No bicycles available", text(window, R.id.cycle_available));
        assertEquals("No scooters available", text(window, R.id.scooter_available));
        // With no e-bicycles, their row is hidden and the scooter count fills the second line.
        assertEquals(View.GONE, window.findViewById(R.id.ebicycle_available_lay).getVisibility());
    }

    // A user whose ride is still open is sent from the map to the ride screen.
    @Test
    public void openRideGoesToRideScreen() {
        // The ride is opened before the map starts, so the map's first check finds it.
        startRide(1, "TEL1001");
        deviceAt(12.9716, 77.5946, true);
        MapsActivity maps = openMap();
        // A one-slot array lets the lambda keep the intent it finds.
        Intent[] next = new Intent[1];
        Backend.waitFor(() -> (next[0] = shadowOf(maps).getNextStartedActivity()) != null);
        assertEquals(RideActivity.class.getName(), next[0].getComponent().getClassName());
        // Exact equality: the intent must carry these two flags and no others.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next[0].getFlags());
    }

    // With location off nothing loads; the user is asked to turn it on in the settings.
    @Test
    public void locationOffAsksForLocationSettings() {
        // Permissions are granted but both providers are off.
        deviceAt(12.9716, 77.5946, false);
        MapsActivity maps = openMap();
        // Waits for a dialog with a positive button, which skips any earlier dialog without one.
        Backend.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.positiveBtn) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Turn on location service", text(dialog.findViewById(android.R.id.content), R.id.title));
        dialog.findViewById(R.id.positiveBtn).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(maps).getNextStartedActivity().getAction());
        // No stations loaded while location stayed off.
        assertEquals(0, MapScreens.markers(maps, R.id.map).size());
    }
}
