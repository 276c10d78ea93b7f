/*
 * Robolectric tests of the app's entry point. MainActivity chooses between onboarding, login, the
 * map, a ride in progress and the location gate, shows a retry button when there is no network,
 * and can offer or force an update from remote-config values. Each test starts from Backend.fresh
 * with both location providers on. It arranges the state one branch needs (a stored session, a
 * started ride, a pref, console values, no network), opens MainActivity and asserts on the next
 * screen it starts. The remote-config values live in a static map, which tearDown empties after
 * every test.
 */
package in.net.telneren.account;

import static in.net.telneren.account.Screens.app;
import static in.net.telneren.account.Screens.click;
import static in.net.telneren.account.Screens.location;
import static in.net.telneren.account.Screens.next;
import static in.net.telneren.account.Screens.open;
import static in.net.telneren.account.Screens.prefs;
import static in.net.telneren.account.Screens.text;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import in.net.telneren.Backend;
import in.net.telneren.activity.LocationActivity;
import in.net.telneren.activity.LoginActivity;
import in.net.telneren.activity.MainActivity;
import in.net.telneren.activity.MapsActivity;
import in.net.telneren.activity.OnboardingActivity;
import in.net.telneren.activity.R;
import in.net.telneren.activity.RideActivity;
import in.net.telneren.server.StubServer;

/** J1 start and routing, J2 update prompt, J3 onboarding. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private StubServer server;

    @Before
    public void setUp() {
        // Each test gets a new stub backend. Location is on by default, so the session tests reach
        // the map or the ride rather than the location gate.
        server = Backend.fresh();
        location(true);
    }

    @After
    public void tearDown() throws Exception {
        // The console map is static and outlives a test, so update values put by one test would
        // otherwise reach the next test's start-up.
        console().clear();
    }

    /** The values the remote-config console holds, which the app fetches at start. */
    @SuppressWarnings("unchecked")
    private static Map<String, String> console() throws Exception {
        // The private static consoleValues field is read by reflection; get(null) works because
        // the field is static, and the map returned is the field's own object, so puts land in
        // what the app fetches.
        Field values = FirebaseRemoteConfig.class.getDeclaredField("consoleValues");
        values.setAccessible(true);
        return (Map<String, String>) values.get(null);
    }

    private static void notFirstRun() {
        // Records onboarding as already seen in the app's config prefs, so MainActivity goes on to
        // login. firstRunShowsOnboardingOnce relies on this flag being unset in a fresh run.
        app().getSharedPreferences("in.net.telneren.config", 0).edit().putBoolean("firstLaunch1", false).apply();
    }

    @Test
    public void noNetworkShowsRetryThenGoesOn() {
        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        // The current network is kept so it can be restored later, letting the same screen carry
        // on.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        notFirstRun();
        MainActivity main = open(MainActivity.class);
        Button retry = main.findViewById(R.id.retry);
        // A tap with no network turns the button into a disabled "Retrying..." state. Idling the
        // main looper for one second of fake time runs the delayed step that enables it again.
        retry.performClick();
        assertEquals("Retrying...", retry.getText().toString());
        assertFalse(retry.isEnabled());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(((Button) main.findViewById(R.id.retry)).isEnabled());

        // With the network back, the same retry button moves on to login, because no session is
        // stored.
        shadowOf(cm).setActiveNetworkInfo(network);
        click(main, R.id.retry);
        next(LoginActivity.class);
    }

    @Test
    public void firstRunShowsOnboardingOnce() {
        // The first start records onboarding as seen, so the second MainActivity in the same test
        // skips it and goes to login.
        open(MainActivity.class);
        next(OnboardingActivity.class);
        open(MainActivity.class);
        next(LoginActivity.class);
    }

    @Test
    public void savedSessionLoadsTheUserThenOpensTheMap() {
        // signIn stores a session for user 1. Start-up then writes that user's data into the
        // telneren_email and telneren_amount prefs and opens the map with LoadNotification set,
        // asking for the notifications pop-up.
        Backend.signIn(1);
        open(MainActivity.class);
        Intent map = next(MapsActivity.class);
        assertTrue(map.getBooleanExtra("LoadNotification", false));
        assertEquals("asha@example.com", prefs().getString("telneren_email", null));
        assertEquals("200.0", prefs().getString("telneren_amount", null));
    }

    @Test
    public void savedSessionGoesToTheRideOrTheLocationGate() {
        Backend.signIn(1);
        // A ride started for the user sends start-up to RideActivity. The same session with
        // location turned off goes to LocationActivity instead, so the location check wins over
        // the ride.
        Backend.startRide(1, "TEL1001");
        open(MainActivity.class);
        next(RideActivity.class);

        location(false);
        open(MainActivity.class);
        next(LocationActivity.class);
    }

    @Test
    public void optionalUpdateCanBeDeclined() throws Exception {
        // force_update_required is not set here, so the dialog is the optional one with a negative
        // button; declining it lets start-up carry on to login.
        console().put("force_update_current_version", "80");
        console().put("force_update_base_version", "70");
        console().put("force_update_store_url", "https://store.example/telneren");
        notFirstRun();
        open(MainActivity.class);
        Backend.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("New version available", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        dialog.findViewById(R.id.negativeBtn).performClick();
        next(LoginActivity.class);
    }

    @Test
    public void forcedUpdateOnlyLeadsToTheStore() throws Exception {
        // With force_update_required set, the dialog hides its negative button. The only way out
        // is the positive one, which starts a VIEW intent for the store URL.
        console().put("force_update_current_version", "80");
        console().put("force_update_required", "true");
        console().put("force_update_store_url", "https://store.example/telneren");
        notFirstRun();
        open(MainActivity.class);
        Backend.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Update Required", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.negativeBtn).getVisibility());
        dialog.findViewById(R.id.positiveBtn).performClick();
        Intent store = next();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://store.example/telneren", store.getDataString());
    }

    @Test
    public void onboardingSlidesThenPermissionsThenLogin() {
        OnboardingActivity onboarding = open(OnboardingActivity.class);
        // The first slide hides the back button. Three NEXT taps reach the last slide, where the
        // button reads GET STARTED, and one back tap turns it into NEXT again.
        assertEquals(View.INVISIBLE, onboarding.findViewById(R.id.prev).getVisibility());
        for (int page = 0; page < 3; page++) {
            click(onboarding, R.id.next);
        }
        assertEquals("GET STARTED", text(onboarding, R.id.next));
        click(onboarding, R.id.prev);
        assertEquals("NEXT", text(onboarding, R.id.next));
        // The second of these taps is GET STARTED, which asks for three permissions at once.
        click(onboarding, R.id.next);
        click(onboarding, R.id.next);

        String[] asked = shadowOf(onboarding).getLastRequestedPermission().requestedPermissions;
        assertEquals(3, asked.length);
        // Only the first permission is granted, yet login still follows, so denials do not hold
        // the user on onboarding. Login starts with CLEAR_TASK, so back cannot return here.
        onboarding.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        Intent login = next(LoginActivity.class);
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void onboardingSkippedWithASessionOpensTheMap() {
        // With a session stored and all three permissions already granted, skip goes straight to
        // the map.
        Backend.signIn(1);
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        OnboardingActivity onboarding = open(OnboardingActivity.class);
        click(onboarding, R.id.skip);
        next(MapsActivity.class);
    }
}
