/*
 * Checks the navigation drawer on the map and ride screens, and the map's double-back exit,
 * against a new stub server with a signed-in user and the device placed at a fixed spot. Each
 * screen is first left to show three markers. Then every drawer item is triggered in turn, and the
 * activity it starts is compared with the entry at the same index in SCREENS. The header's name
 * opens the profile, with a flag telling whether a ride is open.
 */
package in.net.telneren.map;

import static in.net.telneren.map.MapScreens.deviceAt;
import static in.net.telneren.map.MapScreens.openMap;
import static in.net.telneren.Backend.startRide;
import static in.net.telneren.map.MapScreens.waitForMarkers;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import in.net.telneren.Backend;
import in.net.telneren.activity.AboutUsActivity;
import in.net.telneren.activity.DiscountActivity;
import in.net.telneren.activity.HelpActivity;
import in.net.telneren.activity.MapsActivity;
import in.net.telneren.activity.ProfileActivity;
import in.net.telneren.activity.R;
import in.net.telneren.activity.RatesActivity;
import in.net.telneren.activity.ReferralActivity;
import in.net.telneren.activity.RideActivity;
import in.net.telneren.activity.RidesActivity;
import in.net.telneren.activity.SubscriptionActivity;
import in.net.telneren.activity.TermsActivity;
import in.net.telneren.activity.WalletActivity;
import in.net.telneren.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    /**
     * Paired with SCREENS by index: the item at i must open the screen at i, so both arrays must
     * keep the same order and length.
     */
    private static final int[] ITEMS = {R.id.my_wallet_menu, R.id.promotions_menu, R.id.my_rides_menu, R.id.terms_menu,
            R.id.help_menu, R.id.referal_menu, R.id.rates_menu, R.id.subscription_menu, R.id.about_us};
    private static final Class<?>[] SCREENS = {WalletActivity.class, DiscountActivity.class, RidesActivity.class,
            TermsActivity.class, HelpActivity.class, ReferralActivity.class, RatesActivity.class,
            SubscriptionActivity.class, AboutUsActivity.class};

    private StubServer server;

    @Before
    public void setUp() {
        server = Backend.fresh();
        Backend.signIn(1);
        deviceAt(12.9716, 77.5946, true);
    }

    // J32: each item of the map's drawer opens its screen, the header the profile.
    @Test
    public void mapDrawerOpensEachScreen() {
        MapsActivity maps = openMap();
        // Waiting for the markers lets the screen finish loading before the drawer is used.
        waitForMarkers(maps, R.id.map, 3);
        assertOpensEachScreen(maps, false);
    }

    // J32: the ride screen's drawer does the same, its profile told that a ride is open.
    @Test
    public void rideDrawerOpensEachScreen() {
        // The ride exists on the server before the ride screen is built, so the screen opens on
        // it.
        startRide(1, "TEL1001");
        RideActivity ride = Robolectric.buildActivity(RideActivity.class).setup().get();
        waitForMarkers(ride, R.id.ridemaps, 3);
        assertOpensEachScreen(ride, true);
    }

    // J32: back once only warns; a second back within five seconds leaves, a later one warns again.
    @Test
    public void doubleBackExits() {
        MapsActivity maps = openMap();
        waitForMarkers(maps, R.id.map, 3);
        maps.onBackPressed();
        // The first back only shows the warning toast; the screen is not closed.
        assertEquals("Press again to close Telneren", toast());
        // Six seconds of looper time takes the next back past the five-second window, so it must
        // only warn again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        maps.onBackPressed();
        // Still open after the back that came too late; the back straight after it closes the
        // screen.
        assertFalse(maps.isFinishing());
        maps.onBackPressed();
        assertTrue(maps.isFinishing());
    }

    private static void assertOpensEachScreen(Activity screen, boolean rideExists) {
        NavigationView drawer = screen.findViewById(R.id.nav_view);
        // Screens the activity started by itself while loading would otherwise be taken for the
        // first item's screen.
        drainNextStarted(screen);
        for (int i = 0; i < ITEMS.length; i++) {
            // Each item is triggered through the menu directly, so the drawer never has to be
            // opened.
            drawer.getMenu().performIdentifierAction(ITEMS[i], 0);
            assertEquals(SCREENS[i].getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        }
        drawer.getHeaderView(0).findViewById(R.id.profile_name).performClick();
        Intent profile = shadowOf(screen).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        // The default is the opposite of the expected value, so a missing extra fails the check
        // for both screens.
        assertEquals(rideExists, profile.getBooleanExtra("EXTRA_RIDE_EXISTS", !rideExists));
    }

    /** Drops what the screen started on its own while opening. */
    private static void drainNextStarted(Activity screen) {
        // Each call removes one started Intent; the empty body loops until the queue is empty.
        while (shadowOf(screen).getNextStartedActivity() != null) {
        }
    }

    private static String toast() {
        // Reads only the app's own toast layout and expects a toast to have shown.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message)).getText().toString();
    }
}
