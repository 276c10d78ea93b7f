/*
 * Tests the rating prompt on the bill screen. setUp arms the prompt through the askRateUs flag,
 * and bill() checks that the screen asks and then clears the flag. Yes leads to a rating dialog
 * that records counters and a rated flag, then a store link. No leads to a feedback dialog that
 * thanks the user and closes. A 401 answering feedback that arrives after the bill is gone must
 * still lead to login.
 */
package in.net.telneren.payments;

import static in.net.telneren.payments.Screens.answer;
import static in.net.telneren.payments.Screens.dialogTitle;
import static in.net.telneren.payments.Screens.next;
import static in.net.telneren.payments.Screens.open;
import static in.net.telneren.payments.Screens.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.RatingBar;

import androidx.fragment.app.DialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import in.net.telneren.Backend;
import in.net.telneren.activity.BillActivity;
import in.net.telneren.activity.LoginActivity;
import in.net.telneren.activity.R;
import in.net.telneren.server.StubServer;

/** J43 rate the app, or give feedback, from the bill. */
@RunWith(RobolectricTestRunner.class)
public class AppRatingTest {

    private SharedPreferences prefs;

    @Before
    public void setUp() {
        Backend.fresh();
        Backend.signIn(1);
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("in.net.telneren", 0);
        // Without this flag the bill would not ask the question.
        prefs.edit().putBoolean("askRateUs", true).apply();
    }

    /** The bill of a ride just ended, asking whether the user enjoys the app. */
    private BillActivity bill() {
        BillActivity bill = open(BillActivity.class, new Intent().putExtra("RIDE_CODE", "R1").putExtra("RIDE_FARE", 10.0));
        assertEquals("Enjoying using Telneren?", dialogTitle());
        // The flag is cleared once the question is asked, so it shows only once; the default true
        // fails if the key was never written.
        assertFalse(prefs.getBoolean("askRateUs", true));
        return bill;
    }

    private static DialogFragment shown(BillActivity bill, String tag) {
        DialogFragment[] fragment = new DialogFragment[1];
        // Keeps the fragment found inside the lambda and waits until its view exists too.
        Backend.waitFor(() -> (fragment[0] = (DialogFragment) bill.getSupportFragmentManager().findFragmentByTag(tag)) != null
                && fragment[0].getView() != null);
        return fragment[0];
    }

    @Test
    public void yesLeadsToARatingAndThePlayStore() {
        BillActivity bill = bill();
        answer(R.id.positiveBtn);
        DialogFragment rating = shown(bill, "fragment_rate_bar");
        // The first request sets the count to 1.
        assertEquals(1, prefs.getInt("rating_requested_count", 0));
        // The default 0 fails the check unless the screen stored an id.
        assertTrue(prefs.getLong("rating_id", 0) > 0);
        ((RatingBar) rating.getView().findViewById(R.id.ratingBar)).setRating(4);
        rating.getView().findViewById(R.id.rate_button).performClick();
        // The rated flag is written after the rating is sent; the store dialog is used only after
        // that.
        Backend.waitFor(() -> prefs.getBoolean("rated", false));
        ShadowDialog.getLatestDialog().findViewById(R.id.rateus_playstore_button).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=in.net.telneren", next().getDataString());
    }

    @Test
    public void noLeadsToFeedback() {
        BillActivity bill = bill();
        answer(R.id.negativeBtn);
        DialogFragment feedback = shown(bill, "feedback");
        ((EditText) feedback.getView().findViewById(R.id.feedback)).setText("The seat was loose");
        feedback.getView().findViewById(R.id.feedback_button).performClick();
        waitForToast("Thank you for your valuable feedback!");
        // The feedback dialog is removed after the thank-you.
        Backend.waitFor(() -> bill.getSupportFragmentManager().findFragmentByTag("feedback") == null);
    }

    // The bill goes before the answer to the feedback comes, which says the session has expired
    // (401): the login screen follows all the same.
    @Test
    public void expiredSessionAnsweredAfterTheBillWentLeadsToLogin() {
        // Built with a controller instead of open so the test can run it through pause, stop and
        // destroy.
        ActivityController<BillActivity> bill = Robolectric.buildActivity(BillActivity.class,
                new Intent().putExtra("RIDE_CODE", "R1").putExtra("RIDE_FARE", 10.0)).setup();
        // The rating question is answered no at once, with no title check, since askRateUs was set
        // in setUp.
        answer(R.id.negativeBtn);
        DialogFragment feedback = shown(bill.get(), "feedback");
        EditText message = feedback.getView().findViewById(R.id.feedback);
        message.setText("The seat was loose");
        // The send click goes first and the bill is destroyed second, so the request is already
        // out when the screen goes away.
        Backend.answerAfter("POST", "/telneren/users/app-rating", StubServer.Reply.error(401, 0, "Unauthorized access"),
                () -> feedback.getView().findViewById(R.id.feedback_button).performClick(), () -> bill.pause().stop().destroy());
        next(LoginActivity.class);
    }
}
