/*
 * Tests the first-run path for a user with no city or gender saved. The map shows seven
 * walkthrough steps, then a city dialog whose choice loads that city's stations and is saved on
 * the server, then a note dialog, then a gender dialog, and after that it starts the city screen
 * once. The steps have to be completed in this order, because each dialog only appears after the
 * one before it is answered. intro and dialog find the current step view and dialog fragments.
 */
package in.net.telneren.map;

import static in.net.telneren.map.MapScreens.deviceAt;
import static in.net.telneren.map.MapScreens.openMap;
import static in.net.telneren.map.MapScreens.prefs;
import static in.net.telneren.map.MapScreens.text;
import static in.net.telneren.map.MapScreens.waitForMarkers;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import co.mobiwise.materialintro.view.MaterialIntroView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import in.net.telneren.Backend;
import in.net.telneren.activity.CityActivity;
import in.net.telneren.activity.MapsActivity;
import in.net.telneren.activity.R;
import in.net.telneren.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class WalkthroughTest {

    private StubServer server;

    @Before
    public void setUp() {
        server = Backend.fresh();
        Backend.signIn(1);
        // Removing the saved city and gender is what makes the map run the walkthrough.
        prefs().edit().remove("userCity").remove("userGender").apply();
        // The device is placed at a point of its own rather than at the other map tests' position.
        deviceAt(12.3052, 76.6552, true);
    }

    // J18: without a city the map walks through its seven steps, then asks the city (its stations
    // load, with the note on changing it), then the gender, then shows the city's screen once.
    @Test
    public void walkthroughThenCityThenGender() {
        MapsActivity maps = openMap();
        List<String> steps = new ArrayList<>();
        for (int step = 0; step < 7; step++) {
            // Moves the main looper on 200 ms before each step so a step view posted with a delay
            // is on screen.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            MaterialIntroView intro = intro(maps);
            // The step's text is taken from the step view's first child.
            steps.add(((TextView) intro.getChildAt(0)).getText().toString());
            // Clicking the step view moves on to the next step; after the seventh, the city dialog
            // follows.
            intro.performClick();
        }
        assertEquals("Click here to scan QR code and start your Ride", steps.get(0));
        assertEquals("Click here to view profile.", steps.get(6));

        DialogFragment city = dialog(maps, "fragment_edit_name");
        Spinner cities = city.requireView().findViewById(R.id.city);
        // The spinner's adapter is set only once the cities have loaded, so reading it earlier
        // would fail.
        Backend.waitFor(() -> cities.getAdapter() != null);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < cities.getAdapter().getCount(); i++) {
            names.add((String) cities.getAdapter().getItem(i));
        }
        // Selects by position in the adapter's own list rather than a fixed index, so the order of
        // cities does not matter.
        cities.setSelection(names.indexOf("Mysuru"));
        city.requireView().findViewById(R.id.okLocation).performClick();

        assertEquals(Arrays.asList("Palace North Gate"), waitForMarkers(maps, R.id.map, 1));
        assertEquals("Mysuru", server.users.get(1L).get("city").getAsString());
        // The note dialog may show after the markers, so the test waits for its button.
        Backend.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.positiveBtn) != null);
        assertEquals("Use profile screen to change the logged in city",
                text(ShadowDialog.getLatestDialog().findViewById(android.R.id.content), R.id.message));
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveBtn).performClick();

        DialogFragment gender = dialog(maps, "edit_gender");
        gender.requireView().findViewById(R.id.male).performClick();
        gender.requireView().findViewById(R.id.ok_gender_dialog).performClick();
        Intent[] next = new Intent[1];
        Backend.waitFor(() -> (next[0] = shadowOf(maps).getNextStartedActivity()) != null);
        assertEquals(CityActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals("Male", server.users.get(1L).get("gender").getAsString());
        // The default true makes the check fail unless the screen wrote false after showing the
        // city screen.
        assertEquals(false, prefs().getBoolean("isCityShow", true));
    }

    private static MaterialIntroView intro(MapsActivity maps) {
        ViewGroup content = maps.findViewById(android.R.id.content);
        // Searches from the last child so the step view on top is found first.
        for (int i = content.getChildCount() - 1; i >= 0; i--) {
            if (content.getChildAt(i) instanceof MaterialIntroView) {
                return (MaterialIntroView) content.getChildAt(i);
            }
        }
        throw new AssertionError("no walkthrough step shown");
    }

    private static DialogFragment dialog(MapsActivity maps, String tag) {
        // Waits for the fragment and its view, because the fragment can be added before its view
        // is created.
        Backend.waitFor(() -> maps.getSupportFragmentManager().findFragmentByTag(tag) != null
                && maps.getSupportFragmentManager().findFragmentByTag(tag).getView() != null);
        return (DialogFragment) maps.getSupportFragmentManager().findFragmentByTag(tag);
    }
}
