/*
 * Static helpers shared by the lock tests: setting up the phone, scanning a code, waiting for the
 * next screen or dialog, and reading toasts. Almost every helper waits through until, which moves
 * the main looper's clock on in 100 ms steps while real time also passes, so work done off the
 * main thread can finish. Robolectric only records the screens the app asks to start. next takes
 * one such Intent off the queue, and unlocking and rideScreen build their activity from it, so the
 * helpers must be called in the order the app starts its screens.
 */
package in.net.telneren.locks;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import in.net.telneren.Backend;
import in.net.telneren.activity.R;
import in.net.telneren.activity.RideActivity;
import in.net.telneren.activity.UnlockActivity;
import in.net.telneren.activity.UnlockingActivity;
import in.net.telneren.host.QrCamera;

/** What the lock tests share: a phone with Bluetooth, the scan that starts a ride, time passing. */
final class Locks {

    private Locks() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * A phone with Bluetooth LE switched on, a camera, location on at the MG Road station (where
     * the vehicles stand) and the permissions granted.
     */
    static void phone() {
        // Granting these up front lets the app's permission checks pass without any prompt.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Switches the default adapter's shadow on, so the app sees Bluetooth as enabled.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Must happen before any scan, since scan shows its code through QrCamera.
        QrCamera.install();
        LocationManager lm = app().getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(12.9756);
        fix.setLongitude(77.6066);
        fix.setAccuracy(5);
        // Both time stamps are set to now, so the fix carries no age.
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(fix);
    }

    /**
     * Runs the app while time passes (a second of the phone's clock for each fifth of a real one,
     * so the network keeps up) until the condition holds.
     */
    static void until(BooleanSupplier condition) {
        // The deadline is in real time, not looper time, so a condition that never holds fails
        // after a minute, however far the looper's clock has moved.
        long deadline = System.currentTimeMillis() + 60_000;
        while (true) {
            // The condition is tested only after the idle, so even a condition that already holds
            // lets 100 ms of app time pass first.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting");
            }
            try {
                // The real sleep gives threads outside the main looper time to post their results.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the app while the seconds pass. */
    static void pass(int seconds) {
        // The counter sits in an array so the lambda can change it; each check follows one 100 ms
        // step, so pass(23) runs 230 steps, or 23 s of looper time. Zero or a negative count still
        // runs one step.
        int[] steps = {seconds * 10};
        until(() -> --steps[0] <= 0);
    }

    /** Waits for the next screen the app starts, which must be of the class given. */
    static Intent next(Class<? extends Activity> screen) {
        Intent[] next = new Intent[1];
        // Each call removes one Intent from the queue of started activities, so a screen taken
        // here is gone for every later call.
        until(() -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null);
        // Full class names are compared; the message shows only the short names.
        if (!next[0].getComponent().getClassName().equals(screen.getName())) {
            throw new AssertionError("expected " + screen.getSimpleName() + " but " + next[0].getComponent().getShortClassName() + " was started");
        }
        return next[0];
    }

    /** Scans the vehicle's QR code and accepts its rates; the ride starts, or the e-scooter's battery is read. */
    static UnlockActivity scan(String qrCode) {
        // A new UnlockActivity is built for each call; the camera then reports the code as if it
        // had been read, and click waits for the rates dialog and accepts it.
        UnlockActivity scanner = Robolectric.buildActivity(UnlockActivity.class).setup().get();
        QrCamera.show(scanner.findViewById(R.id.booking_zxscan), qrCode);
        click(R.id.positiveBtn);
        return scanner;
    }

    /** The unlock screen the started ride opens. */
    static UnlockingActivity unlocking() {
        // The screen is built from the Intent the app asked to start, so any extras the app put in
        // it reach the screen.
        return Robolectric.buildActivity(UnlockingActivity.class, next(UnlockingActivity.class)).setup().get();
    }

    /** The ride screen the unlock opens, once it shows the ride. */
    static RideActivity rideScreen() {
        RideActivity ride = Robolectric.buildActivity(RideActivity.class, next(RideActivity.class)).setup().get();
        // Returns only once the timer card is visible, which is how the test knows the ride is on
        // screen.
        until(() -> ride.findViewById(R.id.timer_card).getVisibility() == View.VISIBLE);
        return ride;
    }

    /** The newest dialog showing a view with the id. */
    static Dialog dialog(int id) {
        Dialog[] found = new Dialog[1];
        until(() -> (found[0] = find(id)) != null);
        return found[0];
    }

    private static Dialog find(int id) {
        // Walks the shown dialogs from newest to oldest and skips any no longer showing, so an
        // older dialog with the same id is never picked over a newer one.
        for (int i = ShadowDialog.getShownDialogs().size() - 1; i >= 0; i--) {
            Dialog dialog = ShadowDialog.getShownDialogs().get(i);
            if (dialog.isShowing() && dialog.findViewById(id) != null) {
                return dialog;
            }
        }
        return null;
    }

    /** The dialog on screen with this message, once it shows. */
    static Dialog saying(String message) {
        Dialog[] found = new Dialog[1];
        until(() -> {
            // Every match overwrites the one before, so the newest showing dialog with this
            // message wins.
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing() && dialog.findViewById(R.id.message) != null && message.equals(text(dialog, R.id.message))) {
                    found[0] = dialog;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    static void click(int id) {
        // The click waits until a showing dialog holds the id, so it never goes to a view that is
        // not there yet.
        dialog(id).findViewById(id).performClick();
    }

    static String text(Dialog dialog, int id) {
        // The view is cast to TextView, so an id naming another kind of view fails here.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The text of the last toast, the app's own or a plain one. */
    static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) {
            // Null until some toast has shown, so a comparison in an until loop simply keeps
            // waiting.
            return null;
        }
        // The app's own toasts carry a view with a message TextView; plain toasts fall back to the
        // text Robolectric records.
        if (toast.getView() != null && toast.getView().findViewById(R.id.message) != null) {
            return ((TextView) toast.getView().findViewById(R.id.message)).getText().toString();
        }
        return ShadowToast.getTextOfLatestToast();
    }
}
