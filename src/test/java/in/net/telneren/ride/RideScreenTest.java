/*
 * Exercises the ride screen during a ride: labels, map markers, the distance counter, e-scooter
 * turn on and off, the battery dialog, trouble help dialogs and permission answers. Tests start a
 * ride on the backend, open the screen with Trips.rideScreen and move the phone with Trips.at.
 * Backend effects are checked on the vehicle record, whose locked flag stands for an e-scooter
 * being off. Asynchronous results are polled with Backend.waitFor, and the main looper is advanced
 * by hand where the screen acts after a delay.
 */
package in.net.telneren.ride;

import static android.os.Looper.getMainLooper;
import static in.net.telneren.ride.Trips.at;
import static in.net.telneren.ride.Trips.follow;
import static in.net.telneren.ride.StartSteps.next;
import static in.net.telneren.ride.Trips.rideScreen;
import static in.net.telneren.Backend.startRide;
import static in.net.telneren.ride.Trips.text;
import static in.net.telneren.ride.Trips.toast;
import static in.net.telneren.ride.Trips.vehicle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import in.net.telneren.Backend;
import in.net.telneren.activity.MapsActivity;
import in.net.telneren.activity.R;
import in.net.telneren.activity.RideActivity;
import in.net.telneren.activity.UnlockActivity;
import in.net.telneren.activity.UnlockingActivity;
import in.net.telneren.host.QrCamera;
import in.net.telneren.services.RideDistanceService;

/** J25 ride in progress, J26 resume, J27 e-scooter turn off, J28 battery, J30 trouble help. */
@RunWith(RobolectricTestRunner.class)
public class RideScreenTest {

    @Before
    public void setUp() {
        Trips.setUp();
    }

    /**
     * Counts the map fragment's direct ImageView children, which these tests take as the station
     * markers; the fragment's view must already exist, and nested views are not counted.
     */
    private static int markers(RideActivity ride) {
        ViewGroup map = (ViewGroup) ride.getSupportFragmentManager().findFragmentById(R.id.ridemaps).getView();
        int markers = 0;
        for (int i = 0; i < map.getChildCount(); i++) {
            markers += map.getChildAt(i) instanceof ImageView ? 1 : 0;
        }
        return markers;
    }

    /** The phone moves north by the given degrees of latitude, eleven seconds later. */
    private static void ride(double latitude) {
        // Moves the main looper's clock 11 seconds ahead so fixes come spaced in time; only the
        // latitude changes, while the longitude stays at MG Road.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(11));
        at(latitude, Trips.MG_ROAD[1]);
    }

    // J25: the vehicle, the time ridden, the stations near the phone, and the distance growing fix by fix.
    @Test
    public void showsRideInProgress() {
        startRide(1, "TEL3001");
        Trips.ridden(5);
        RideActivity ride = rideScreen();
        assertEquals("3001", text(ride, R.id.time_bike_no));
        // A bicycle's button reads CONTINUE; an e-scooter's reads TURN OFF or TURN ON depending on
        // its lock flag.
        assertEquals("CONTINUE", text(ride, R.id.unlock_button_text));
        // Five minutes ridden show as a time starting with 05:, whatever the seconds.
        assertTrue(text(ride, R.id.time).startsWith("05:"));
        Backend.waitFor(() -> markers(ride) == 3);

        Backend.waitFor(() -> "0.00 km".equals(text(ride, R.id.bike_distance)));
        ride(Trips.MG_ROAD[0] + 0.0004);
        // 0.0004° of latitude is about 44.5 m, shown as 0.04 km.
        Backend.waitFor(() -> "0.04 km".equals(text(ride, R.id.bike_distance)));
        ride(Trips.MG_ROAD[0] + 0.0008);
        // 0.0008° in all is about 89 m, which rounds to 0.09 km.
        Backend.waitFor(() -> "0.09 km".equals(text(ride, R.id.bike_distance)));
    }

    // A gateway's error page in place of the stations near the phone: the generic error, no crash.
    @Test
    public void gatewayPageOnTheStationsShowsTheGenericError() {
        startRide(1, "TEL3001");
        Backend.gatewayPage("GET", "/telneren/parking/{userId}");
        rideScreen();
        Backend.waitFor(() -> "Internal server error".equals(toast()));
    }

    // J25 on a phone with no fix kept (just restarted): the distance still grows fix by fix.
    @Test
    public void distanceGrowsWithoutAnEarlierFix() {
        LocationManager lm = Trips.app().getSystemService(LocationManager.class);
        for (String provider : lm.getAllProviders()) {
            // Clearing every provider's last fix makes the ride start with no known position.
            shadowOf(lm).setLastKnownLocation(provider, null);
        }
        startRide(1, "TEL3001");
        RideActivity ride = rideScreen();
        Backend.waitFor(() -> "0.00 km".equals(text(ride, R.id.bike_distance)));
        // This first fix at the start point only sets where counting begins and adds no distance.
        ride(Trips.MG_ROAD[0]);
        ride(Trips.MG_ROAD[0] + 0.0004);
        // One step of 0.0004° after it gives 0.04 km, the same as when an earlier fix exists.
        Backend.waitFor(() -> "0.04 km".equals(text(ride, R.id.bike_distance)));
    }

    // The distance service stopped before the phone's last fix is read leaves no location updates
    // running.
    @Test
    public void distanceServiceStoppedAtOnceLeavesNoLocationUpdates() {
        RideDistanceService service = Robolectric.buildService(RideDistanceService.class).get();
        // The service is created and destroyed without the looper ever idling in between.
        service.onCreate();
        service.onDestroy();
        // Idling after onDestroy runs any work queued during onCreate, so the check below covers
        // it too.
        shadowOf(getMainLooper()).idle();
        LocationManager lm = Trips.app().getSystemService(LocationManager.class);
        assertTrue(shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    // Without a ride in progress the ride screen goes back to the map (1038).
    @Test
    public void withoutRideGoesBackToMap() {
        Robolectric.buildActivity(RideActivity.class).setup();
        // The map is started as a new task that clears the old one.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next(MapsActivity.class).getFlags());
        assertEquals("Ride does not exist", toast());
    }

    // J26: a parked (turned off) e-scooter: TURN ON, scan it, the server turns it on, back on the ride screen.
    @Test
    public void resumesParkedRide() {
        startRide(1, "TEL4001");
        // A locked e-scooter is one turned off, so the button offers TURN ON.
        vehicle("TEL4001").addProperty("locked", true);
        RideActivity ride = rideScreen();
        assertEquals("TURN ON", text(ride, R.id.unlock_button_text));
        ride.findViewById(R.id.ride_continue).performClick();

        // QrCamera is installed before the scanner opens so that show can hand it a code.
        QrCamera.install();
        UnlockActivity scanner = follow(UnlockActivity.class);
        QrCamera.show(scanner.findViewById(R.id.booking_zxscan), "TEL4001");
        UnlockingActivity unlocking = follow(UnlockingActivity.class);
        assertEquals("Turning on", text(unlocking, R.id.progress_unlocking_text));
        // The server turned the scooter on by clearing its lock flag.
        assertFalse(vehicle("TEL4001").get("locked").getAsBoolean());
        Intent back = next(RideActivity.class);
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, back.getFlags());
    }

    @Test
    public void resumeTakesOnlyTheRidesOwnVehicleTurnedOff() {
        startRide(1, "TEL4001");
        RideActivity ride = rideScreen();
        ride.findViewById(R.id.unlock_trouble_button).performClick();
        QrCamera.install();
        UnlockActivity scanner = follow(UnlockActivity.class);
        // Scanning any vehicle other than the ride's own is refused.
        QrCamera.show(scanner.findViewById(R.id.booking_zxscan), "TEL1001");
        Backend.waitFor(() -> "This is not the vehicle of your ride".equals(toast()));

        QrCamera.show(scanner.findViewById(R.id.booking_zxscan), "TEL4001");
        // The ride's own scooter is refused too while it is still on.
        Backend.waitFor(() -> "The e-scooter is already on".equals(toast()));
    }

    // J27: TURN OFF on the ride screen: the server turns the e-scooter off, the screen then offers TURN ON.
    @Test
    public void turnsEScooterOff() {
        startRide(1, "TEL4001");
        RideActivity ride = rideScreen();
        assertEquals("TURN OFF", text(ride, R.id.unlock_button_text));
        ride.findViewById(R.id.ride_continue).performClick();
        Backend.waitFor(() -> "Turn off request sent successfully".equals(toast()));
        assertTrue(vehicle("TEL4001").get("locked").getAsBoolean());
        // The label changes only after a delay, so the looper is run 3 seconds ahead.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        Backend.waitFor(() -> "TURN ON".equals(text(ride, R.id.unlock_button_text)));
    }

    // J28: the e-scooter's battery from the voltage it last reported (51.6 V of 42-54 V, 60 km when full).
    @Test
    public void showsEScooterBattery() {
        startRide(1, "TEL4001");
        RideActivity ride = rideScreen();
        ride.findViewById(R.id.view_battery_details_lay).performClick();
        // 80% is (51.6 − 42) / (54 − 42) = 9.6 / 12; 80 % of 60 km gives 48KM.
        Dialog battery = Trips.dialogWithView(R.id.escooter_battery_percentage);
        assertEquals("80%", text(battery.getWindow().getDecorView(), R.id.escooter_battery_percentage));
        assertEquals("48KM", text(battery.getWindow().getDecorView(), R.id.escooter_travel_range));
    }

    // J30: the unlock help of a bicycle scans again; the turn on/off help of an e-scooter turns it off.
    @Test
    public void troubleHelpRetries() {
        startRide(1, "TEL1001");
        RideActivity ride = rideScreen();
        ride.findViewById(R.id.unlock_trouble_info).performClick();
        // The bicycle's help dialog has the tag fragment_edit_name; its retry opens the scanner
        // marked as coming from the ride screen.
        helpButton(ride, "fragment_edit_name", R.id.close_try_unlock).performClick();
        assertTrue(next(UnlockActivity.class).getBooleanExtra("telneren_ride_screen", false));
    }

    @Test
    public void turnOnTroubleHelpTurnsEScooterOff() {
        startRide(1, "TEL4001");
        RideActivity ride = rideScreen();
        ride.findViewById(R.id.unlock_trouble_info_tag).performClick();
        helpButton(ride, "turn_on", R.id.try_turn_off_btn).performClick();
        Backend.waitFor(() -> "Turn off request sent successfully".equals(toast()));
        assertTrue(vehicle("TEL4001").get("locked").getAsBoolean());
    }

    /**
     * Both the fragment and its view are waited for, since the fragment can be found before its
     * view exists and requireView would then throw.
     */
    private static View helpButton(RideActivity ride, String tag, int id) {
        Backend.waitFor(() -> ride.getSupportFragmentManager().findFragmentByTag(tag) != null
                && ride.getSupportFragmentManager().findFragmentByTag(tag).getView() != null);
        return ((DialogFragment) ride.getSupportFragmentManager().findFragmentByTag(tag)).requireView().findViewById(id);
    }

    // The Bluetooth permissions asked before continuing are not taken for the location permission.
    @Test
    public void bluetoothPermissionAnswerIsNotTakenForLocation() {
        // Bluetooth permissions are denied first so that pressing continue asks for them.
        shadowOf(Trips.app()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        startRide(1, "TEL1001");
        RideActivity ride = rideScreen();
        ride.findViewById(R.id.ride_continue).performClick();
        // The answer is fed back under the request code the screen itself used, as the system
        // would do.
        int requestCode = shadowOf(ride).getLastRequestedPermission().requestCode;
        ride.onRequestPermissionsResult(requestCode, new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        shadowOf(getMainLooper()).idle();
        // A Bluetooth denial must not be read as a refused location permission.
        assertNotEquals("Location permission is required", toast());
    }
}
