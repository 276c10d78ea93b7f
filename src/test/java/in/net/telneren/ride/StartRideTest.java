/*
 * Robolectric tests of starting a ride by QR code. In the success path the rider scans on the
 * unlock screen, accepts the rates and reaches the unlocking and ride screens. The other tests
 * have the rider turned away for a low wallet, a members-only vehicle, an open ride, an unknown
 * code or a vehicle in use, or hit a gateway error or an expired session. setUp gives each test a
 * fresh stub server with user 1 signed in. The app is followed screen by screen: next() takes the
 * intent the app started and checks its class, and that intent builds the next activity, so each
 * screen gets the extras the previous one set.
 */
package in.net.telneren.ride;

import static in.net.telneren.ride.StartSteps.acceptRates;
import static in.net.telneren.ride.StartSteps.dialogWith;
import static in.net.telneren.ride.StartSteps.next;
import static in.net.telneren.ride.StartSteps.scan;
import static in.net.telneren.ride.StartSteps.text;
import static in.net.telneren.ride.StartSteps.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

import in.net.telneren.Backend;
import in.net.telneren.activity.LoginActivity;
import in.net.telneren.activity.MapsActivity;
import in.net.telneren.activity.R;
import in.net.telneren.activity.RideActivity;
import in.net.telneren.activity.SubscriptionActivity;
import in.net.telneren.activity.UnlockActivity;
import in.net.telneren.activity.UnlockingActivity;
import in.net.telneren.activity.WalletActivity;
import in.net.telneren.server.StubServer;
import me.dm7.barcodescanner.core.BarcodeScannerView;
import me.dm7.barcodescanner.core.CameraWrapper;

@RunWith(RobolectricTestRunner.class)
public class StartRideTest {

    private StubServer server;
    /**
     * The server's record of user 1; tests write its balance or membership here to change what the
     * server answers on the next scan.
     */
    private JsonObject rider;

    @Before
    public void setUp() {
        server = StartSteps.rider();
        rider = server.users.get(1L);
    }

    // J20: booked from the map: scan, accept the rates, the server starts the ride and opens its lock,
    // the ride screen follows.
    @Test
    public void startsRideByQrCode() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = app.getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(12.9716);
        here.setLongitude(77.5946);
        // Location is allowed, GPS is on and a last fix is known before the map screen is built,
        // so it starts with a position at hand.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class).setup().get();
        maps.findViewById(R.id.maps_bookride).performClick();

        UnlockActivity unlock = Robolectric.buildActivity(UnlockActivity.class, next(UnlockActivity.class)).setup().get();
        scan(unlock, "TEL1001");
        // The rates dialog is the showing one with a positive button; its message is read before
        // acceptRates presses that same button.
        assertEquals("Rs 10 for every 30 minutes, paid from your wallet when the ride ends.", text(dialogWith(R.id.positiveBtn), R.id.message));
        acceptRates();

        Robolectric.buildActivity(UnlockingActivity.class, next(UnlockingActivity.class)).setup();
        Intent ride = next(RideActivity.class);
        // NEW_TASK with CLEAR_TASK makes the ride screen the only one in a new task, so Back
        // cannot lead to the unlock screens.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, ride.getFlags());
    }

    // J22 (1120): a wallet below one slot's rate is sent to the wallet; a member rides without it
    // and is not shown the rates.
    @Test
    public void lowWalletGoesToWalletUnlessMember() {
        // 5.0 is under the Rs 10 slot rate, so the start is refused, but only after the rates are
        // shown and accepted.
        rider.addProperty("balanceAmount", 5.0);
        // The controller is kept, not only the activity, so the same screen can be paused and
        // resumed below.
        ActivityController<UnlockActivity> unlock = Robolectric.buildActivity(UnlockActivity.class).setup();
        scan(unlock.get(), "TEL1001");
        acceptRates();
        Dialog refused = dialogWith(R.id.positiveBtn);
        assertEquals("Your wallet needs at least Rs 10 to start a ride", text(refused, R.id.message));
        refused.findViewById(R.id.positiveBtn).performClick();
        next(WalletActivity.class);

        rider.addProperty("member", true);
        // Pausing and resuming restarts the scanner; the balance is still 5.0, yet the member goes
        // straight to the unlocking screen with no rates to accept.
        unlock.pause().resume();
        scan(unlock.get(), "TEL1001");
        next(UnlockingActivity.class);
    }

    // J22 (1122): a members-only vehicle sends a rider without a membership to the memberships.
    @Test
    public void membersOnlyVehicleGoesToMemberships() {
        UnlockActivity unlock = Robolectric.buildActivity(UnlockActivity.class).setup().get();
        scan(unlock, "TEL1002");
        acceptRates();
        Dialog refused = dialogWith(R.id.positiveBtn);
        assertEquals("This vehicle is for members only. Please buy a membership", text(refused, R.id.message));
        refused.findViewById(R.id.positiveBtn).performClick();
        next(SubscriptionActivity.class);
    }

    // J22 (1037): a rider with a ride open is sent to the ride screen, alone in its task.
    @Test
    public void openRideGoesToRideScreen() {
        scan(Robolectric.buildActivity(UnlockActivity.class).setup().get(), "TEL1001");
        acceptRates();
        // The unlocking intent is taken but its screen is not built; the ride this start opened is
        // what the second scan runs into.
        next(UnlockingActivity.class);

        scan(Robolectric.buildActivity(UnlockActivity.class).setup().get(), "TEL3001");
        acceptRates();
        // TEL3001 is an e-bicycle, so its battery note, found by clean_check_unlock, must be
        // pressed before the server's refusal comes.
        dialogWith(R.id.clean_check_unlock).findViewById(R.id.clean_check_unlock).performClick();
        Intent ride = next(RideActivity.class);
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, ride.getFlags());
        assertEquals("You already have a ride in progress", toast());
    }

    // A gateway's error page in place of the server's answer to the scan: the generic error, no crash.
    @Test
    public void gatewayPageOnTheScanShowsTheGenericError() {
        // The stub now answers this route, the scan's lookup with the user id in its path, with a
        // gateway's error page in place of JSON.
        Backend.gatewayPage("GET", "/telneren/bicycles/qrCode/{userId}");
        scan(Robolectric.buildActivity(UnlockActivity.class).setup().get(), "TEL1001");
        assertEquals("Internal server error", toast());
    }

    // The rider leaves the scanner before the answer to the scan comes, which says the session has
    // expired (401): the login screen follows all the same.
    @Test
    public void expiredSessionAnsweredAfterLeavingTheScannerLeadsToLogin() {
        ActivityController<UnlockActivity> unlock = Robolectric.buildActivity(UnlockActivity.class).setup();
        Backend.answerAfter("GET", "/telneren/bicycles/qrCode/{userId}", StubServer.Reply.error(401, 0, "Unauthorized access"),
                () -> scan(unlock.get(), "TEL1001"), () -> unlock.pause().stop().destroy());
        next(LoginActivity.class);
    }

    // J22 (other refusals): an unknown code is told and a vehicle taken meanwhile by someone else is
    // explained in a dialog; each time the scanner goes on.
    @Test
    public void otherRefusalsKeepScanning() {
        UnlockActivity unlock = Robolectric.buildActivity(UnlockActivity.class).setup().get();
        // The same screen is used for every scan below, to show the scanner goes on after each
        // refusal.
        scan(unlock, "TEL9999");
        assertEquals("Invalid QR code", toast());

        scan(unlock, "TEL1001");
        Dialog rates = dialogWith(R.id.positiveBtn);
        // User 2 takes TEL1001 while the rates dialog is open, so the refusal comes when the rates
        // are accepted, not at the scan.
        Backend.startRide(2, "TEL1001");
        rates.findViewById(R.id.positiveBtn).performClick();
        Dialog refused = dialogWith(R.id.positiveBtn);
        assertEquals("This vehicle is already in use", text(refused, R.id.message));
        refused.findViewById(R.id.positiveBtn).performClick();

        scan(unlock, "TEL3001");
        assertEquals("Rates", text(dialogWith(R.id.positiveBtn), R.id.title));
    }

    // The scanner lets go of the camera while its screen is paused, and scans again on return.
    @Test
    public void scannerReleasesCameraWhilePaused() throws ReflectiveOperationException {
        ActivityController<UnlockActivity> unlock = Robolectric.buildActivity(UnlockActivity.class).setup();
        // Runs every looper's queued work so the scanner has opened its camera before its wrapper
        // field is read.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        // A private field of the barcode library's view, read by reflection; if the library
        // renames it, getDeclaredField throws, which the test declares.
        Field wrapper = BarcodeScannerView.class.getDeclaredField("mCameraWrapper");
        wrapper.setAccessible(true);
        Camera camera = ((CameraWrapper) wrapper.get(unlock.get().findViewById(R.id.booking_zxscan))).mCamera;

        unlock.pause();
        // Pausing alone releases the camera, before any stop or destroy.
        assertTrue(shadowOf(camera).isReleased());
        unlock.resume();
        // A scan that reaches the rates dialog after resuming shows the camera is taken up again;
        // acceptRates fails the test otherwise.
        scan(unlock.get(), "TEL1001");
        acceptRates();
    }
}
