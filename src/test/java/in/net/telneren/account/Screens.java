/*
 * Static helpers that the account tests use for every journey. They open screens with Robolectric,
 * type into and click views by id, read text, field errors and the latest toast, and switch the
 * shadow location providers. Moving between screens takes two steps. The app records an intent,
 * next polls the shadow application until one appears, and follow turns that intent into a set-up
 * activity of the expected class. The preferences and shadow state all belong to the single
 * Robolectric application, so whatever one helper sets is seen by the others in the same test.
 */
package in.net.telneren.account;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import in.net.telneren.Backend;
import in.net.telneren.activity.R;

/** What the account tests share: moving between screens, typing, the last toast, the session. */
final class Screens {

    private Screens() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        // The app's own preferences file, which tests read to check what a sign-in stored.
        return app().getSharedPreferences("in.net.telneren", Context.MODE_PRIVATE);
    }

    /** Turns both location providers on or off. */
    static void location(boolean on) {
        // Both providers are switched together, so a check the app makes on either one gets the
        // same answer.
        LocationManager lm = app().getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
    }

    /** Waits for the next screen the app starts and returns its intent. */
    static Intent next() {
        // A one-element array lets the lambda store the intent it found, since a lambda can only
        // capture effectively final locals. getNextStartedActivity removes the intent from the
        // queue, so each call consumes exactly one started screen.
        Intent[] next = new Intent[1];
        Backend.waitFor(() -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Waits for the next screen, which must be of the class given. */
    static Intent next(Class<? extends Activity> screen) {
        Intent intent = next();
        // Full class names are compared, so a screen with the same simple name in another package
        // still fails; the message uses short names only for reading.
        if (!intent.getComponent().getClassName().equals(screen.getName())) {
            throw new AssertionError("expected " + screen.getSimpleName() + " but " + intent.getComponent().getShortClassName() + " was started");
        }
        return intent;
    }

    static <T extends Activity> T open(Class<T> screen) {
        // setup() drives create, start, post-create, resume and visible, so the returned screen
        // has already run its start-up code.
        return Robolectric.buildActivity(screen).setup().get();
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Opens the next screen the app starts, which must be of the class given. */
    static <T extends Activity> T follow(Class<T> screen) {
        // Fails with an AssertionError before anything opens if the app started some other screen.
        return open(screen, next(screen));
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static CharSequence error(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getError();
    }

    /** Types the OTP into the six boxes of the OTP screen. */
    static void typeOtp(Activity activity, String otp) {
        // The boxes are filled left to right, one character each. otp therefore needs at least six
        // characters: a shorter one throws from substring, and characters past the sixth are
        // ignored.
        int[] boxes = {R.id.pin_first_edittext, R.id.pin_second_edittext, R.id.pin_third_edittext,
                R.id.pin_fourth_edittext, R.id.pin_fifth_edittext, R.id.pin_sixth_edittext};
        for (int i = 0; i < boxes.length; i++) {
            type(activity, boxes[i], otp.substring(i, i + 1));
        }
    }

    /** The text of the last toast, a plain one or the app's own (TelnerenToast). */
    static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) {
            return null;
        }
        // The app's custom toasts carry their text in a message view inside their own layout, so
        // that view is read first; a plain toast has no such view and falls through to the
        // shadow's text.
        if (toast.getView() != null && toast.getView().findViewById(R.id.message) != null) {
            return ((TextView) toast.getView().findViewById(R.id.message)).getText().toString();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    /** Waits until the last toast says this. */
    static void waitForToast(String text) {
        // text.equals is used rather than toast().equals, so polling before any toast has been
        // shown (toast() is null) keeps waiting instead of throwing.
        Backend.waitFor(() -> text.equals(toast()));
    }
}
