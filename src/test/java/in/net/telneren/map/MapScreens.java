/*
 * Helpers for the map screen tests, which drive the app under Robolectric against a stub server.
 * deviceAt stages granted permissions, provider state and a last fix, and it has to run before
 * openMap builds MapsActivity so the screen finds them at start. Markers are read back as the
 * ImageView children of the map fragment's view, titled by content description. tapMarker clicks
 * one and takes the view's last child as the info window, which text and count then read.
 * searchPlace drives the place search round trip back into the calling screen, and parked works
 * out expected counts from the server's seed data instead of fixed numbers.
 */
package in.net.telneren.map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.google.gson.JsonElement;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import in.net.telneren.Backend;
import in.net.telneren.activity.MapsActivity;
import in.net.telneren.server.StubServer;

/** What the map tests share: the device's location, the markers and info window, place search. */
final class MapScreens {

    /**
     * Only static helpers; the class is never instantiated.
     */
    private MapScreens() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        // Other tests open the same store name with mode 0, which is MODE_PRIVATE, so they all
        // read and write one file.
        return app().getSharedPreferences("in.net.telneren", Context.MODE_PRIVATE);
    }

    /** Location allowed, both providers on (or off), and the device's last fix at the point. */
    static void deviceAt(double latitude, double longitude, boolean providersOn) {
        // Fine and coarse are both granted so that opening the map raises no permission request.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = app().getSystemService(LocationManager.class);
        // Passing false turns off both providers, which is the setup for the location-off test.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, providersOn);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, providersOn);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // Stamped with the current time so the fix carries a real time rather than zero.
        fix.setTime(System.currentTimeMillis());
        // The fix is set under the GPS provider only; the network provider has no last fix.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    static MapsActivity openMap() {
        // setup() runs the activity through create, start, post-create, resume and visible, so its
        // start-up code has run by the time it returns.
        return Robolectric.buildActivity(MapsActivity.class).setup().get();
    }

    /** The titles of the markers drawn on the screen's map. */
    static List<String> markers(FragmentActivity screen, int mapId) {
        List<String> titles = new ArrayList<>();
        // The fragment must exist under mapId and its view must be a ViewGroup, or this line
        // throws.
        ViewGroup map = (ViewGroup) screen.getSupportFragmentManager().findFragmentById(mapId).getView();
        for (int i = 0; i < map.getChildCount(); i++) {
            // Only ImageView children count as markers, so an open info window or other overlay is
            // skipped; a missing description shows up as the string "null".
            if (map.getChildAt(i) instanceof ImageView) {
                titles.add(String.valueOf(map.getChildAt(i).getContentDescription()));
            }
        }
        return titles;
    }

    static List<String> waitForMarkers(FragmentActivity screen, int mapId, int count) {
        // Waits for the exact count, not a minimum, then reads the markers again so the titles
        // match the state that passed.
        Backend.waitFor(() -> markers(screen, mapId).size() == count);
        return markers(screen, mapId);
    }

    /** Taps the marker and returns the info window it opens. */
    static View tapMarker(FragmentActivity screen, int mapId, String title) {
        ViewGroup map = (ViewGroup) screen.getSupportFragmentManager().findFragmentById(mapId).getView();
        List<View> found = new ArrayList<>();
        for (int i = 0; i < map.getChildCount(); i++) {
            // Matches only when the content description is a String equal to the title, because
            // String.equals compares against other Strings.
            if (title.equals(map.getChildAt(i).getContentDescription())) {
                found.add(map.getChildAt(i));
            }
        }
        // With duplicate titles the first child is tapped; with none, get(0) throws
        // IndexOutOfBoundsException.
        found.get(0).performClick();
        // Relies on the click adding the info window as the map view's last child; the title check
        // below fails if some other view is there.
        View window = map.getChildAt(map.getChildCount() - 1);
        assertEquals(title, text(window, in.net.telneren.activity.R.id.loc_title));
        return window;
    }

    static String text(View view, int id) {
        // The id must name a TextView inside view, or the cast or the null lookup throws.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Taps the screen's search, types the place into the search screen and hands its answer back. */
    static void searchPlace(FragmentActivity screen, int searchId, String place) {
        screen.findViewById(searchId).performClick();
        ShadowActivity shadow = shadowOf(screen);
        // The tap must start an activity for result; its intent is kept so the answer can be
        // paired with the same request.
        Intent request = shadow.getNextStartedActivityForResult().intent;
        assertEquals(AutocompleteActivity.class.getName(), request.getComponent().getClassName());
        // Built from the request intent so the search screen sees the extras the app put in it.
        AutocompleteActivity search = Robolectric.buildActivity(AutocompleteActivity.class, request).setup().get();
        // The search field is taken to be the first child of the search screen's content view.
        EditText field = (EditText) ((ViewGroup) search.findViewById(android.R.id.content)).getChildAt(0);
        field.setText(place);
        // The search editor action submits the typed text, the same as pressing search on the
        // keyboard.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Backend.waitFor(search::isFinishing);
        // Replaying the original request lets Robolectric match its request code, so the answer
        // reaches the screen that tapped search with the search screen's result code and data.
        shadow.receiveResult(request, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
    }

    /** How many vehicles of the type (1: any bicycle without a motor) the seed parks at the station. */
    static int parked(StubServer server, long parkingId, int vehicleTypeId) {
        int count = 0;
        // Vehicles from both the ride and lock seeds are counted.
        for (String seed : new String[]{"ride", "lock"}) {
            for (JsonElement vehicle : server.seed(seed).getAsJsonArray("vehicles")) {
                int type = vehicle.getAsJsonObject().get("vehicleTypeId").getAsInt();
                // Type 1 counts every type except 3 and 4. If station 1 holds types 1, 2 and 3,
                // then parked(…, 1, 1) is 2 and parked(…, 1, 3) is 1.
                if (vehicle.getAsJsonObject().get("parkingId").getAsLong() == parkingId
                        && (type == vehicleTypeId || vehicleTypeId == 1 && type != 3 && type != 4)) {
                    count++;
                }
            }
        }
        return count;
    }

    /** The count a line of the info window tells ("- 2 Bicycles available"), 0 for "No ...". */
    static int count(View window, int id) {
        String line = text(window, id);
        // "- 2 Bicycles available" splits on spaces into "-", "2", …, giving 2. Any other shape
        // without the "No " prefix throws NumberFormatException.
        return line.startsWith("No ") ? 0 : Integer.parseInt(line.split(" ")[1]);
    }
}
