/*
 * Checks the referral screen: the user's own code, sharing it through a chooser, and claiming
 * another user's code, which is accepted once and then locked. The stub gets a second user copied
 * from the first, so that a code other than the user's own exists to claim. A successful claim
 * then shows as one free ride in the wallet.
 */
package in.net.telneren.payments;

import static in.net.telneren.payments.Screens.click;
import static in.net.telneren.payments.Screens.next;
import static in.net.telneren.payments.Screens.open;
import static in.net.telneren.payments.Screens.text;
import static in.net.telneren.payments.Screens.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import in.net.telneren.Backend;
import in.net.telneren.activity.R;
import in.net.telneren.activity.ReferralActivity;
import in.net.telneren.activity.WalletActivity;
import in.net.telneren.server.StubServer;

/** J42 referral: own code, claim a friend's code, share. */
@RunWith(RobolectricTestRunner.class)
public class ReferralTest {

    private StubServer server;

    @Before
    public void setUp() {
        server = Backend.fresh();
        Backend.signIn(1);
        // deepCopy leaves user 1's record unchanged when the copy's id and name are set, giving
        // the stub a second user whose code can be claimed.
        JsonObject friend = server.users.get(1L).deepCopy();
        friend.addProperty("userId", 2);
        friend.addProperty("displayName", "Ravi Kumar");
        server.users.put(2L, friend);
    }

    @Test
    public void ownCodeSharedAndAFriendsCodeClaimedOnce() {
        ReferralActivity referral = open(ReferralActivity.class, new Intent());
        Backend.waitFor(() -> text(referral, R.id.referralCode).equals("ASHA1"));
        assertEquals("Have a friend's code? Claim your free ride", text(referral, R.id.claim_note));
        // Sharing starts a chooser, and the text to share travels in the chooser's EXTRA_INTENT.
        click(referral, R.id.share);
        Intent share = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("my referral code ASHA1."));

        EditText code = referral.findViewById(R.id.referralEditText);
        // An unknown code and the user's own both fail with the same toast. Toasts are cleared so
        // the second round waits for a fresh one.
        for (String own : new String[]{"NOPE9", "ASHA1"}) {
            code.setText(own);
            click(referral, R.id.claim);
            waitForToast("Please, try again");
            Screens.clearToasts();
        }
        // Typed in lower case, the second user's code is accepted, shown upper-cased, and the
        // field is locked.
        code.setText("ravi2");
        click(referral, R.id.claim);
        waitForToast("Claimed Successfully");
        assertFalse(code.isEnabled());
        assertEquals("RAVI2", code.getText().toString());

        // When reopened, the screen shows the claimed code and keeps claiming disabled, and the
        // wallet counts one free ride.
        ReferralActivity again = open(ReferralActivity.class, new Intent());
        Backend.waitFor(() -> text(again, R.id.referralEditText).equals("RAVI2"));
        assertFalse(again.findViewById(R.id.claim).isEnabled());
        WalletActivity wallet = open(WalletActivity.class, new Intent());
        Backend.waitFor(() -> text(wallet, R.id.wallet_free_rides).equals("1"));
    }
}
