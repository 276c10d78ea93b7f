/*
 * Starts a ride by typing the vehicle number on the unlock screen's second tab. A confirmation
 * that differs is caught on the field before any request. Matching numbers then go through the
 * rates, the battery note, the unlocking screen and the ride screen.
 */
package in.net.telneren.ride;

import static in.net.telneren.ride.StartSteps.acceptRates;
import static in.net.telneren.ride.StartSteps.dialogWith;
import static in.net.telneren.ride.StartSteps.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import static android.os.Looper.getMainLooper;

import android.widget.EditText;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import in.net.telneren.activity.R;
import in.net.telneren.activity.RideActivity;
import in.net.telneren.activity.UnlockActivity;
import in.net.telneren.activity.UnlockingActivity;

@RunWith(RobolectricTestRunner.class)
public class UnlockByCycleNumberTest {

    // J21: the number typed twice must match; then as by QR code, here an e-bicycle with its battery
    // note before the unlock, up to the ride screen.
    @Test
    public void startsRideByCycleNumber() {
        StartSteps.rider();
        UnlockActivity unlock = Robolectric.buildActivity(UnlockActivity.class).setup().get();
        ((TabLayout) unlock.findViewById(R.id.unlock_tabs)).getTabAt(1).select();
        // Runs what selecting the tab queued on the main looper before the number fields are used.
        shadowOf(getMainLooper()).idle();
        EditText number = unlock.findViewById(R.id.bicycle_no);
        EditText confirm = unlock.findViewById(R.id.bicycle_no_confirm);
        number.setText("3001");
        confirm.setText("3010");
        unlock.findViewById(R.id.unlock_button).performClick();
        assertEquals("Vehicle numbers do not match", confirm.getError().toString());
        // No toast means the mismatch is shown only as the field's error, with no answer from the
        // server.
        assertNull(ShadowToast.getLatestToast());

        confirm.setText("3001");
        unlock.findViewById(R.id.unlock_button).performClick();
        acceptRates();
        // 3001 is the e-bicycle, so its battery note must be pressed before the unlock goes on.
        dialogWith(R.id.clean_check_unlock).findViewById(R.id.clean_check_unlock).performClick();
        Robolectric.buildActivity(UnlockingActivity.class, next(UnlockingActivity.class)).setup();
        next(RideActivity.class);
    }
}
