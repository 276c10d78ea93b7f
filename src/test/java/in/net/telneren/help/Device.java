/*
 * Reads what the help tests need from the screen: the message of the dialog on top, the text of
 * the app's last toast, and a way to run pending main-looper work.
 */
package in.net.telneren.help;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import in.net.telneren.activity.R;

/** What the user sees on the screen, for the help tests. */
final class Device {

    private Device() {
    }

    static void idle() {
        // Runs the tasks already posted to the main looper without moving the fake clock, for
        // example the handler behind a spinner selection.
        shadowOf(getMainLooper()).idle();
    }

    /** The message of the DialogBox on top, or null when none is showing. */
    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog counts as none, so a closed dialog's message never satisfies a wait
        // on dialogMessage.
        TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** The text of the app's last toast in this test, or null. */
    static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        // Only the app's own toasts, which carry a view holding a message view, can be read here;
        // a toast without a view would throw on getView().
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.message)).getText().toString();
    }
}
