/*
 * Helpers the riding tests share. setUp() makes a fresh stub server, signs in user 1 and grants
 * location, camera and Bluetooth permissions. It also turns on GPS, network location and Bluetooth
 * and puts the phone at MG Road. It keeps the server in a static field that rides(), vehicle(),
 * user() and ridden() read, so it must run first. The other helpers edit the server's rides and
 * vehicles directly, place the phone, build screens and wait through Backend.waitFor for dialogs,
 * list rows and toasts.
 */
package in.net.telneren.ride;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import in.net.telneren.Backend;
import in.net.telneren.activity.R;
import in.net.telneren.activity.RideActivity;
import in.net.telneren.server.StubServer;

/**
 * What the riding tests share: the signed-in user with location and Bluetooth allowed, a ride
 * opened on the server, the phone's position, screens started, dialogs and toasts.
 */
final class Trips {

    /** The stations of the seed (map.json): MG Road, where every vehicle stands, and Cubbon Park. */
    static final double[] MG_ROAD = {12.9756, 77.6066}, CUBBON_PARK = {12.9763, 77.5929};

    /**
     * Replaced on each setUp; null before the first one, when the helpers that read it would throw
     * a NullPointerException.
     */
    static StubServer server;

    private Trips() {
    }

    /** A fresh server, the seeded user signed in, the phone at MG Road with location on. */
    static void setUp() {
        server = Backend.fresh();
        Backend.signIn(1);
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        LocationManager lm = app().getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        at(MG_ROAD[0], MG_ROAD[1]);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return app().getSharedPreferences("in.net.telneren", Context.MODE_PRIVATE);
    }

    /** A GPS fix at the point, as the phone reports it. */
    static void at(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // A 5 m accuracy and time stamps of now on both clocks make the fix precise and fresh to
        // any code that checks its accuracy or age.
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app().getSystemService(LocationManager.class)).simulateLocation(fix);
    }

    /** The open ride began minutes ago. */
    static void ridden(double minutes) {
        // The open ride is taken to be the one whose id equals the number of rides, which holds
        // while ids run 1, 2, 3 with none removed: with two rides stored, ride 2 is moved.
        JsonObject ride = rides().get((long) rides().size());
        // Moves the start back by the minutes: ridden(2.5) sets it 150000 ms before now; fractions
        // of a millisecond are cut off by the cast.
        ride.addProperty("startMillis", System.currentTimeMillis() - (long) (minutes * 60_000));
    }

    /** The server's rides by id (kept by its ride area). */
    static Map<Long, JsonObject> rides() {
        return server.ride.rides;
    }

    /** The server's fleet by QR code; a test sets "locked" where the rider closes a lock by hand. */
    static JsonObject vehicle(String qrCode) {
        return server.ride.vehicles.get(qrCode);
    }

    static JsonObject user() {
        return server.users.get(1L);
    }

    /** The ride screen, once the server's ride info is shown on it. */
    static RideActivity rideScreen() {
        RideActivity ride = Robolectric.buildActivity(RideActivity.class).setup().get();
        Backend.waitFor(() -> ride.findViewById(R.id.timer_card).getVisibility() == View.VISIBLE);
        return ride;
    }

    static <T extends Activity> T follow(Class<T> screen) {
        // Takes the next started intent, checks its class and builds the screen with it, so the
        // screen receives the extras the previous one set.
        return Robolectric.buildActivity(screen, StartSteps.next(screen)).setup().get();
    }

    /** Waits for the app's dialog (DialogBox) with this message on screen. */
    static Dialog dialog(String message) {
        Dialog[] found = new Dialog[1];
        Backend.waitFor(() -> {
            // The loop does not stop at a match, so the last matching dialog in the shown list
            // wins; found[0] also keeps a match from an earlier check.
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing() && dialog.findViewById(R.id.message) != null
                        && message.equals(text(dialog.getWindow().getDecorView(), R.id.message))) {
                    found[0] = dialog;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The dialog on screen holding the view, once it shows. */
    static Dialog dialogWithView(int id) {
        Dialog[] found = new Dialog[1];
        Backend.waitFor(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing() && dialog.findViewById(id) != null) {
                    found[0] = dialog;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Waits until the list shows rows. */
    static void waitForRows(Activity screen, int id) {
        // getChildCount counts the row views laid out, so this waits for rows drawn, not only for
        // items in the adapter.
        Backend.waitFor(() -> ((RecyclerView) screen.findViewById(id)).getChildCount() > 0);
    }

    /** Presses the positive button of the dialog with this message. */
    static void confirm(String message) {
        dialog(message).findViewById(R.id.positiveBtn).performClick();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /** The text of the last toast, the app's own (TelnerenToast) or a plain one. */
    static String toast() {
        // Unlike StartSteps.toast(), this does not wait, and it also reads a plain toast, whose
        // text Robolectric keeps, when the view holds no message id.
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast.getView() != null && toast.getView().findViewById(R.id.message) != null) {
            return text(toast.getView(), R.id.message);
        }
        return ShadowToast.getTextOfLatestToast();
    }
}
