/*
 * Robolectric tests of the screens around the account: the location gate, the about-us and terms
 * web pages, the user manual's video pager and the city splash. The gate sends the user to the
 * system settings and then on to the map or the ride, and the splash closes itself on a timer.
 * Each test starts from a fresh backend with user 1 signed in and opens a screen through the
 * Screens helpers. It drives the screen with clicks and simulated activity results, then checks
 * the next started activity, toasts or the state of the views.
 */
package in.net.telneren.account;

import static in.net.telneren.account.Screens.app;
import static in.net.telneren.account.Screens.click;
import static in.net.telneren.account.Screens.follow;
import static in.net.telneren.account.Screens.location;
import static in.net.telneren.account.Screens.next;
import static in.net.telneren.account.Screens.open;
import static in.net.telneren.account.Screens.prefs;
import static in.net.telneren.account.Screens.text;
import static in.net.telneren.account.Screens.waitForToast;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.InputStream;

import in.net.telneren.Backend;
import in.net.telneren.activity.AboutUsActivity;
import in.net.telneren.activity.CityActivity;
import in.net.telneren.activity.LocationActivity;
import in.net.telneren.activity.MapsActivity;
import in.net.telneren.activity.R;
import in.net.telneren.activity.RideActivity;
import in.net.telneren.activity.SubscriptionActivity;
import in.net.telneren.activity.TermsActivity;
import in.net.telneren.activity.UnlockActivity;
import in.net.telneren.activity.UserManualActivity;

/** J7 location gate, J12 about us and terms, J13 user manual, J14 city splash. */
@RunWith(RobolectricTestRunner.class)
public class GuideTest {

    @Before
    public void setUp() {
        // The backend is made fresh before user 1 is signed in, so every test starts from the same
        // signed-in state.
        Backend.fresh();
        Backend.signIn(1);
    }

    /** Opens the system's location settings from the gate and comes back from them. */
    private static void visitSettings(LocationActivity gate) {
        click(gate, R.id.location_edit);
        // The gate must start the settings screen for a result, not plainly, so that its answer
        // can be fed back through receiveResult below.
        ShadowActivity.IntentForResult settings = shadowOf(gate).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        // RESULT_CANCELED is passed back, as from a system settings screen. The gate must finish
        // anyway and leave the next step to the activity it starts.
        shadowOf(gate).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertTrue(gate.isFinishing());
    }

    @Test
    public void locationGateWaitsForAProviderThenOpensTheMap() {
        // With no location provider, coming back from settings must open another gate instead of
        // the map; follow returns that newly started gate.
        location(false);
        visitSettings(open(LocationActivity.class));
        LocationActivity again = follow(LocationActivity.class);
        // Location is turned on before the second return, so the second gate must move on to the
        // map.
        location(true);
        visitSettings(again);
        next(MapsActivity.class);

        // With telneren_isRideExists set in the preferences, the same return from settings must
        // lead to the ride screen instead of the map.
        prefs().edit().putBoolean("telneren_isRideExists", true).apply();
        visitSettings(open(LocationActivity.class));
        next(RideActivity.class);
    }

    @Test
    public void aboutUsAndTermsLoadTheirPages() {
        // Both pages are WebViews, and their shadows record the last URL loaded, which is what the
        // assertions read.
        AboutUsActivity about = open(AboutUsActivity.class);
        WebView page = about.findViewById(R.id.webview);
        assertEquals("https://rides.example/about.php", shadowOf(page).getLastLoadedUrl());
        assertTrue(page.getSettings().getJavaScriptEnabled());
        click(about, R.id.navigation_back);
        assertTrue(about.isFinishing());

        TermsActivity terms = open(TermsActivity.class);
        page = terms.findViewById(R.id.webview);
        assertEquals("https://rentals.example/terms-and-conditions.php", shadowOf(page).getLastLoadedUrl());
        click(terms, R.id.navigation_back);
        assertTrue(terms.isFinishing());
    }

    @Test
    public void userManualPlaysItsVideosAndItsButtonsGoWhereTheySay() throws Exception {
        // The first pager page's VideoView must point at a URI whose bytes equal the raw
        // membership_purchase_demo resource, which ties page one to that video.
        UserManualActivity manual = open(UserManualActivity.class);
        ViewPager pager = manual.findViewById(R.id.video_viewPager);
        String video = shadowOf((VideoView) pager.getChildAt(0).findViewById(R.id.video_view)).getVideoURIString();
        try (InputStream in = app().getContentResolver().openInputStream(Uri.parse(video));
             InputStream raw = app().getResources().openRawResource(R.raw.membership_purchase_demo)) {
            assertArrayEquals(raw.readAllBytes(), in.readAllBytes());
        }

        // One button is relabelled on each page. Page one says Purchase Membership and opens the
        // subscription screen. Page two says Start Ride and asks for the camera, then opens
        // unlock. Page three says End Ride and page four says Finish.
        assertEquals("Purchase Membership", text(manual, R.id.video_button));
        click(manual, R.id.video_button);
        next(SubscriptionActivity.class);

        click(manual, R.id.video_next);
        assertEquals("Start Ride", text(manual, R.id.video_button));
        click(manual, R.id.video_button);
        // Start Ride asks for CAMERA first. The grant is set on the app and then delivered with
        // request code 2, the code the manual must react to.
        String[] asked = shadowOf(manual).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.CAMERA, asked[0]);
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        manual.onRequestPermissionsResult(2, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        // From the manual, the unlock screen must get telneren_ride_screen set to false. The
        // default of true makes a missing extra fail the check.
        assertFalse(next(UnlockActivity.class).getBooleanExtra("telneren_ride_screen", true));

        click(manual, R.id.video_next);
        assertEquals("End Ride", text(manual, R.id.video_button));
        click(manual, R.id.video_button);
        // With no ongoing ride, End Ride only shows this toast and starts nothing.
        waitForToast("There is no ongoing ride.");
        click(manual, R.id.video_next);
        assertEquals("Finish", text(manual, R.id.video_button));
        click(manual, R.id.video_button);
        assertTrue(manual.isFinishing());

        // Reopened with telneren_ride_screen true, two clicks on next reach the End Ride page. Its
        // button must now open the ride screen with end_ride_button set.
        manual = Screens.open(UserManualActivity.class, new Intent(app(), UserManualActivity.class).putExtra("telneren_ride_screen", true));
        click(manual, R.id.video_next);
        click(manual, R.id.video_next);
        click(manual, R.id.video_button);
        assertTrue(next(RideActivity.class).getBooleanExtra("end_ride_button", false));
    }

    @Test
    public void citySplashShowsTheCityThenClosesItself() {
        // The city is put in the preferences before the splash opens, so the splash has a city to
        // show.
        prefs().edit().putString("userCity", "Jaipur").apply();
        CityActivity city = open(CityActivity.class);
        // It closes itself on a timer of real time (2.5 s), which the image load below may outlast.
        assertFalse(city.isFinishing());
        ImageView image = city.findViewById(R.id.launcher_icon);
        // The image is waited for first, while the screen may still be open; then the wait for
        // finishing covers the rest of the real-time timer.
        Backend.waitFor(() -> image.getDrawable() != null);
        Backend.waitFor(city::isFinishing);
    }
}
