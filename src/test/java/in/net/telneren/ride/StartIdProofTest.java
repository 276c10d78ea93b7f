/*
 * Tests the ID proof form shown to a rider flagged as needing verification when booking a bicycle.
 * idProof walks from the scan through the refusal dialog to the form found by its id_proof tag.
 * attachPassport fills the form with a passport from Gallery and returns the submit button,
 * leaving the click to the test. The fields hold the server, the rider record and the screen's
 * controller, so a test can revoke the session or recreate the screen between these steps.
 */
package in.net.telneren.ride;

import static in.net.telneren.ride.StartSteps.acceptRates;
import static in.net.telneren.ride.StartSteps.dialogWith;
import static in.net.telneren.ride.StartSteps.next;
import static in.net.telneren.ride.StartSteps.scan;
import static in.net.telneren.ride.StartSteps.text;
import static in.net.telneren.ride.StartSteps.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import static android.os.Looper.getMainLooper;

import android.Manifest;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import in.net.telneren.Backend;
import in.net.telneren.activity.LoginActivity;
import in.net.telneren.activity.R;
import in.net.telneren.activity.UnlockActivity;
import in.net.telneren.activity.UnlockingActivity;
import in.net.telneren.host.Gallery;
import in.net.telneren.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class StartIdProofTest {

    private StubServer server;
    private JsonObject rider;
    /**
     * Kept so that recreatedFormStillAttaches can rebuild the same screen.
     */
    private ActivityController<UnlockActivity> screen;
    /**
     * Replaced when the screen is recreated, since Gallery.pick must get the live activity.
     */
    private UnlockActivity unlock;

    @Before
    public void setUp() {
        server = StartSteps.rider();
        rider = server.users.get(1L);
        // Makes the server refuse the ride until an ID proof is submitted.
        rider.addProperty("verificationRequired", true);
        // Gallery access is granted up front so picking images raises no permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
    }

    /** The rider, who must prove their identity, books a bicycle and is shown the ID proof form. */
    private DialogFragment idProof() {
        screen = Robolectric.buildActivity(UnlockActivity.class).setup();
        unlock = screen.get();
        scan(unlock, "TEL1001");
        acceptRates();
        Dialog refused = dialogWith(R.id.positiveBtn);
        // The refusal comes as a dialog carrying the server's message; its positive button opens
        // the form.
        assertEquals("Please submit your ID proof to start a ride", text(refused, R.id.message));
        refused.findViewById(R.id.positiveBtn).performClick();

        // The form is added asynchronously, so it is fetched only once present.
        Backend.waitFor(() -> unlock.getSupportFragmentManager().findFragmentByTag("id_proof") != null);
        return (DialogFragment) unlock.getSupportFragmentManager().findFragmentByTag("id_proof");
    }

    /** Both sides of a passport attached from the gallery; gives the submit button. */
    private Button attachPassport(View proof) {
        Button submit = proof.findViewById(R.id.id_proof_submit);
        Spinner types = proof.findViewById(R.id.id_type);
        // The types come from the server, so the spinner is polled until it holds 4 entries.
        Backend.waitFor(() -> types.getCount() == 4);
        assertEquals("Driving licence", types.getItemAtPosition(1));
        types.setSelection(2);
        // Idling runs the selection listener that relabels the attach views for the chosen type.
        shadowOf(getMainLooper()).idle();
        assertEquals("Passport : Front", ((TextView) proof.findViewById(R.id.id_type_front_text)).getText().toString());

        proof.findViewById(R.id.attach_front_view).performClick();
        Gallery.pick(unlock, "passport_front.png");
        proof.findViewById(R.id.attach_back_view).performClick();
        Gallery.pick(unlock, "passport_back.png");
        // The expected text ends with a space, exactly as the screen shows it.
        assertEquals("Documents are attached (2 of 2) ", ((TextView) proof.findViewById(R.id.document_attached_text)).getText().toString());
        return submit;
    }

    // J23 (and J22's 1119): a rider who must prove their identity picks a type from the server's
    // list, attaches both sides from the gallery, submits, and the ride then starts.
    @Test
    public void idProofSubmittedThenRideStarts() {
        attachPassport(idProof().requireView()).performClick();

        next(UnlockingActivity.class);
        // Submitting cleared the server's verification flag.
        assertFalse(rider.get("verificationRequired").getAsBoolean());
    }

    // A proxy's HTML page in place of the error JSON shows the generic error: for the types, the
    // form then offering Retry, and for the upload.
    @Test
    public void gatewayPageForTheTypesShowsTheGenericErrorAndRetry() {
        Backend.gatewayPage("GET", "/telneren/user-identity/users/id_proof_types");
        Button submit = idProof().requireView().findViewById(R.id.id_proof_submit);
        // A failed type list turns the submit button into Retry.
        Backend.waitFor(() -> submit.getText().toString().equals("Retry"));
        assertEquals("Internal server error", toast());
    }

    @Test
    public void gatewayPageForTheUploadShowsTheGenericError() {
        Backend.gatewayPage("PUT", "/telneren/user-identity/users/{userId}/identities/{identityId}");
        attachPassport(idProof().requireView()).performClick();
        Backend.waitFor(() -> "Internal server error".equals(toast()));
    }

    // The form is closed while the upload is on its way and the session has expired: login.
    @Test
    public void expiredSessionAfterTheFormClosedShowsLogin() {
        DialogFragment form = idProof();
        Button submit = attachPassport(form.requireView());
        server.revokeTokens(1);
        submit.performClick();
        // The form is removed right after submit, before the reply arrives, and the expired
        // session must still lead to login without it.
        unlock.getSupportFragmentManager().beginTransaction().remove(form).commitNow();
        next(LoginActivity.class);
    }

    // The form recreated with its screen (rotated) still attaches from the gallery.
    @Test
    public void recreatedFormStillAttaches() {
        idProof();
        // recreate destroys and rebuilds the activity as a rotation would; the form comes back
        // under the same tag.
        unlock = screen.recreate().get();
        attachPassport(((DialogFragment) unlock.getSupportFragmentManager().findFragmentByTag("id_proof")).requireView());
    }
}
