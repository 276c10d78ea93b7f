/*
 * Steps the start-of-ride tests share. rider() prepares a fresh stub server, signs in user 1 and
 * allows the camera, and scan() holds a code before a screen's scanner. The other steps find
 * dialogs, press their buttons and wait for the next screen or toast. Every wait goes through
 * Backend.waitFor with a condition, then reads the state it waited for.
 */
package in.net.telneren.ride;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import in.net.telneren.Backend;
import in.net.telneren.activity.R;
import in.net.telneren.host.QrCamera;
import in.net.telneren.server.StubServer;

/** What the start-of-ride tests share: the signed-in rider with a camera, scans, dialogs, next screens. */
final class StartSteps {

    private StartSteps() {
    }

    /** A fresh server, user 1 signed in, a phone with a camera the app may use. */
    static StubServer rider() {
        StubServer server = Backend.fresh();
        Backend.signIn(1);
        QrCamera.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        return server;
    }

    /** Holds the vehicle's QR code before the scanner of the screen. */
    static void scan(Activity screen, String qrCode) {
        QrCamera.show(screen.findViewById(R.id.booking_zxscan), qrCode);
    }

    /** Waits for the showing dialog that holds the view id (the newest such). */
    static Dialog dialogWith(int id) {
        // waitFor only reports that the condition held, so the dialog is looked up once more to
        // return it.
        Backend.waitFor(() -> find(id) != null);
        return find(id);
    }

    private static Dialog find(int id) {
        // Newest first and showing only: the rates dialog and a refusal both hold positiveBtn, so
        // once the rates are accepted this returns the refusal, not the closed rates dialog.
        for (int i = ShadowDialog.getShownDialogs().size() - 1; i >= 0; i--) {
            Dialog dialog = ShadowDialog.getShownDialogs().get(i);
            if (dialog.isShowing() && dialog.findViewById(id) != null) {
                return dialog;
            }
        }
        return null;
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Accepts the rates dialog. */
    static void acceptRates() {
        Dialog rates = dialogWith(R.id.positiveBtn);
        // A refusal also has a positive button, so the title tells the rates dialog apart; any
        // other dialog fails the test with its title.
        if (!text(rates, R.id.title).equals("Rates")) {
            throw new AssertionError("no rates dialog but " + text(rates, R.id.title));
        }
        rates.findViewById(R.id.positiveBtn).performClick();
    }

    /**
     * Waits for the next screen the app starts, which must be of the class given (the unlock screen
     * takes ten seconds before it asks the lock's state).
     */
    static Intent next(Class<? extends Activity> screen) {
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so each call takes the next
        // started screen in order, and a start left untaken is what the following call checks.
        Backend.waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(screen.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    /** Waits for a toast and gives the text of the app's last one (TelnerenToast's own view). */
    static String toast() {
        Backend.waitFor(() -> ShadowToast.getLatestToast() != null);
        Toast toast = ShadowToast.getLatestToast();
        return ((TextView) toast.getView().findViewById(R.id.message)).getText().toString();
    }
}
