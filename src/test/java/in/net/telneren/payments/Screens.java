/*
 * Static helpers shared by the payment tests for walking between screens under Robolectric, where
 * a started activity is only recorded, not opened. next drains the recorded intents into a queue
 * in start order, next(Class) also checks the class, and follow opens that class from the intent;
 * open builds and sets up any screen. The rest waits for toasts, presses or checks dialogs, and
 * lays out a screen so its RecyclerView rows can be read. The queue is static and tied to the
 * current application, so it is cleared when a new test's application appears.
 */
package in.net.telneren.payments;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import in.net.telneren.Backend;
import in.net.telneren.activity.R;
import in.net.telneren.activity.WalletActivity;

import java.util.ArrayDeque;
import java.util.Deque;

/** What the payments tests share: moving between screens, the last toast and dialog, list rows. */
final class Screens {

    private Screens() {
    }

    /**
     * Intents recorded but not yet returned by next, oldest first; being static, it outlives a
     * test unless cleared.
     */
    private static final Deque<Intent> started = new ArrayDeque<>();
    /**
     * The application the queue belongs to. Robolectric gives each test its own, so a change means
     * leftovers from the previous test are dropped.
     */
    private static Application startedBy;

    /** Waits for the next screen the app starts, in the order they were started (Robolectric hands the latest first). */
    static Intent next() {
        if (startedBy != RuntimeEnvironment.getApplication()) {
            started.clear();
            startedBy = RuntimeEnvironment.getApplication();
        }
        // Robolectric returns the latest recorded intent first, and pushing each onto the front
        // reverses them. If E then L were started, L is popped first, the deque becomes E, L, and
        // both are appended in start order.
        Backend.waitFor(() -> {
            Deque<Intent> latestFirst = new ArrayDeque<>();
            for (Intent intent; (intent = shadowOf(startedBy).getNextStartedActivity()) != null; ) {
                latestFirst.push(intent);
            }
            started.addAll(latestFirst);
            return !started.isEmpty();
        });
        // Oldest first; the wait ends only once the queue is non-empty, so poll does not return
        // null here.
        return started.poll();
    }

    /** The next screen started, which must be of the class given. */
    static Intent next(Class<? extends Activity> screen) {
        Intent next = next();
        // Intents without a component, such as a chooser, fail here; plain next() is used for
        // those.
        if (next.getComponent() == null || !next.getComponent().getClassName().equals(screen.getName())) {
            throw new AssertionError("expected " + screen.getSimpleName() + " but " + next + " was started");
        }
        return next;
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Opens the screen the app asked to start, with the extras it was given, after checking its
     * class.
     */
    static <T extends Activity> T follow(Class<T> screen) {
        return open(screen, next(screen));
    }

    /** The wallet, once the balance has arrived (its note comes with it; the layout has none). */
    static WalletActivity wallet() {
        WalletActivity wallet = open(WalletActivity.class, new Intent());
        // The note is filled in together with the balance, so a non-empty note marks the wallet as
        // loaded.
        Backend.waitFor(() -> !text(wallet, R.id.wallet_note).isEmpty());
        return wallet;
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        // Reads the message view of the app's custom toast layout; returns null when no toast has
        // been shown since the last reset.
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.message)).getText().toString();
    }

    static void clearToasts() {
        // Needed between steps expecting the same message, since the latest toast would otherwise
        // match at once.
        ShadowToast.reset();
    }

    static void waitForToast(String text) {
        Backend.waitFor(() -> text.equals(toast()));
    }

    /** Presses the button of the DialogBox on screen: positiveBtn or negativeBtn. */
    static void answer(int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(button).performClick();
    }

    /** No loader or dialog is left on any screen. */
    static void noDialogOpen() {
        // Checks every dialog shown during the test, not just the latest, so a loader behind a
        // later dialog is also caught.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                throw new AssertionError("a dialog is still open");
            }
        }
    }

    static String dialogTitle() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString();
    }

    static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString();
    }

    /** Lays the screen out and waits until the list holds this many rows on screen, and returns it. */
    static RecyclerView rows(Activity activity, int id, int count) {
        Backend.waitFor(() -> {
            View root = activity.getWindow().getDecorView();
            // A RecyclerView creates row views only when laid out, so the window is measured and
            // laid out at 1080 by 4000 on every poll. The tall height lets every row of these
            // short lists get a view.
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 4000);
            RecyclerView list = activity.findViewById(id);
            // Both the adapter count and the child count must match, since the data may arrive
            // before the rows are laid out. A count of 0 waits for an empty list.
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() == count && list.getChildCount() == count;
        });
        return activity.findViewById(id);
    }

    static String rowText(RecyclerView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }
}
