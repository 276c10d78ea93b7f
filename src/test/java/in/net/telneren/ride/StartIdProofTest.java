package in.net.telneren.ride;

import static in.net.telneren.ride.StartSteps.acceptRates;
import static in.net.telneren.ride.StartSteps.dialogWith;
import static in.net.telneren.ride.StartSteps.next;
import static in.net.telneren.ride.StartSteps.scan;
import static in.net.telneren.ride.StartSteps.text;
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import in.net.telneren.Backend;
import in.net.telneren.activity.R;
import in.net.telneren.activity.UnlockActivity;
import in.net.telneren.activity.UnlockingActivity;
import in.net.telneren.host.Gallery;

@RunWith(RobolectricTestRunner.class)
public class StartIdProofTest {

    // J23 (and J22's 1119): a rider who must prove their identity picks a type from the server's
    // list, attaches both sides from the gallery, submits, and the ride then starts.
    @Test
    public void idProofSubmittedThenRideStarts() {
        JsonObject rider = StartSteps.rider().users.get(1L);
        rider.addProperty("verificationRequired", true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        UnlockActivity unlock = Robolectric.buildActivity(UnlockActivity.class).setup().get();
        scan(unlock, "TEL1001");
        acceptRates();
        Dialog refused = dialogWith(R.id.positiveBtn);
        assertEquals("Please submit your ID proof to start a ride", text(refused, R.id.message));
        refused.findViewById(R.id.positiveBtn).performClick();

        Backend.waitFor(() -> unlock.getSupportFragmentManager().findFragmentByTag("id_proof") != null);
        View proof = ((DialogFragment) unlock.getSupportFragmentManager().findFragmentByTag("id_proof")).requireView();
        Button submit = proof.findViewById(R.id.id_proof_submit);
        Spinner types = proof.findViewById(R.id.id_type);
        Backend.waitFor(() -> types.getCount() == 4);
        assertEquals("Driving licence", types.getItemAtPosition(1));
        types.setSelection(2);
        shadowOf(getMainLooper()).idle();
        assertEquals("Passport : Front", ((TextView) proof.findViewById(R.id.id_type_front_text)).getText().toString());

        proof.findViewById(R.id.attach_front_view).performClick();
        Gallery.pick(unlock, "passport_front.png");
        proof.findViewById(R.id.attach_back_view).performClick();
        Gallery.pick(unlock, "passport_back.png");
        assertEquals("Documents are attached (2 of 2) ", ((TextView) proof.findViewById(R.id.document_attached_text)).getText().toString());
        submit.performClick();

        next(UnlockingActivity.class);
        assertFalse(rider.get("verificationRequired").getAsBoolean());
    }

    // The form recreated with its screen (rotated) still attaches from the gallery.
    @Test
    public void recreatedFormStillAttaches() {
        StartSteps.rider().users.get(1L).addProperty("verificationRequired", true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        ActivityController<UnlockActivity> unlock = Robolectric.buildActivity(UnlockActivity.class).setup();
        scan(unlock.get(), "TEL1001");
        acceptRates();
        dialogWith(R.id.positiveBtn).findViewById(R.id.positiveBtn).performClick();
        Backend.waitFor(() -> unlock.get().getSupportFragmentManager().findFragmentByTag("id_proof") != null);

        unlock.recreate();
        View proof = ((DialogFragment) unlock.get().getSupportFragmentManager().findFragmentByTag("id_proof")).requireView();
        proof.findViewById(R.id.attach_front_view).performClick();
        Gallery.pick(unlock.get(), "passport_front.png");
    }
}
