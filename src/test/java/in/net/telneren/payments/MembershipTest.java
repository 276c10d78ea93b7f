/*
 * Drives the membership screens end to end under Robolectric against a stub server. It covers
 * plans listed and filtered by area, a plan bought from the wallet alone or from the wallet plus
 * the gateway, a plan ended, and endpoints that answer with an HTML page. Each test starts with
 * user 1 signed in, whose record holds a wallet balance of 200 that the tests read back after
 * paying. Robolectric only records the screens the app asks to start, so the tests open each one
 * from its recorded intent with follow or next, in the order the app starts them.
 */
package in.net.telneren.payments;

import static in.net.telneren.payments.Screens.answer;
import static in.net.telneren.payments.Screens.clearToasts;
import static in.net.telneren.payments.Screens.click;
import static in.net.telneren.payments.Screens.follow;
import static in.net.telneren.payments.Screens.next;
import static in.net.telneren.payments.Screens.open;
import static in.net.telneren.payments.Screens.rowText;
import static in.net.telneren.payments.Screens.rows;
import static in.net.telneren.payments.Screens.text;
import static in.net.telneren.payments.Screens.waitForToast;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.paytm.pgsdk.TransactionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import in.net.telneren.Backend;
import in.net.telneren.activity.PaymentActivity;
import in.net.telneren.activity.PaymentOptionsActivity;
import in.net.telneren.activity.R;
import in.net.telneren.activity.SubscriptionActivity;
import in.net.telneren.activity.UpdatingPaymentStatusActivity;
import in.net.telneren.activity.WalletActivity;
import in.net.telneren.server.StubServer;

/** J38 memberships: browse by area, buy, end. */
@RunWith(RobolectricTestRunner.class)
public class MembershipTest {

    /**
     * The stub backend of the current test; its users map holds the server-side records that
     * balance() reads.
     */
    private StubServer server;

    @Before
    public void setUp() {
        // Taken anew before every test, so each test reads its own stub's records.
        server = Backend.fresh();
        Backend.signIn(1);
    }

    /**
     * Reads the balance from the stub's record of user 1 rather than from the screen, so it shows
     * what the server charged.
     */
    private double balance() {
        return server.users.get(1L).get("balanceAmount").getAsDouble();
    }

    /**
     * The area list arrives from the server after the screen opens; waiting for the adapter keeps
     * getCount from reading an empty spinner.
     */
    private static Spinner areas(SubscriptionActivity screen) {
        Spinner areas = screen.findViewById(R.id.subscription_area);
        Backend.waitFor(() -> areas.getAdapter() != null);
        return areas;
    }

    @Test
    public void membershipBoughtFromTheWalletAndEnded() {
        SubscriptionActivity memberships = open(SubscriptionActivity.class, new Intent());
        Spinner areas = areas(memberships);
        // Three entries, with Rest of Indiranagar at position 1; while the first entry is
        // selected, all three plans are listed.
        assertEquals(3, areas.getCount());
        assertEquals("Rest of Indiranagar", areas.getItemAtPosition(1));
        RecyclerView available = rows(memberships, R.id.availableSubscriptionRecyclerView, 3);
        assertEquals("Rest of Indiranagar", rowText(available, 0, R.id.subscription_area));

        // Choosing the entry at position 2 narrows the list to one plan, the Campus Day Pass at
        // ₹20.0.
        areas.setSelection(2);
        available = rows(memberships, R.id.availableSubscriptionRecyclerView, 1);
        assertEquals("Campus Day Pass", rowText(available, 0, R.id.subcription_name));
        assertEquals("₹20.0", rowText(available, 0, R.id.subscrition_rate));
        available.getChildAt(0).findViewById(R.id.subscribe_pay).performClick();

        PaymentActivity payment = follow(PaymentActivity.class);
        // The balance loads asynchronously; the wallet box is ticked only once ₹ 200.0 is shown,
        // so the payment is split against a known balance.
        Backend.waitFor(() -> text(payment, R.id.payment_balance).equals("₹ 200.0"));
        ((CheckBox) payment.findViewById(R.id.payment_usewallet_amount)).setChecked(true);
        click(payment, R.id.pay_amount);
        // ₹20 fits within the ₹200 balance, so the wallet pays it all, no gateway screen opens,
        // and 200 - 20 leaves 180.
        waitForToast("You have successfully opted membership");
        assertEquals(180.0, balance(), 0.001);

        // After buying, the app starts the membership screen again, and its availed list now holds
        // the plan just bought.
        memberships = follow(SubscriptionActivity.class);
        RecyclerView availed = rows(memberships, R.id.availedSubscriptionRecyclerView, 1);
        assertEquals("Campus Day Pass", rowText(availed, 0, R.id.subcription_name));
        availed.getChildAt(0).findViewById(R.id.unsubscribe).performClick();
        // Ending asks for confirmation in a dialog; the positive button confirms.
        answer(R.id.positiveBtn);
        waitForToast("Your membership has ended");
        memberships = follow(SubscriptionActivity.class);
        // Once ended, the plan leaves the availed list and all three plans are available again.
        rows(memberships, R.id.availedSubscriptionRecyclerView, 0);
        rows(memberships, R.id.availableSubscriptionRecyclerView, 3);
    }

    @Test
    public void theWalletPaysWhatItCanAndTheGatewayTheRest() {
        // Opens the payment screen directly with the extras a plan's pay button would send: plan
        // 12 at ₹400.
        Intent buy = new Intent().putExtra("EXTRA_PAYMENT_TYPE_ID", 12L).putExtra("EXTRA_PAYMENT_TYPE_LABEL", "Subscription")
                .putExtra("EXTRA_PAYMENT_TYPE", "Weekly E-Scooter Pass").putExtra("EXTRA_PAYMENT_COST", 400.0);
        PaymentActivity payment = open(PaymentActivity.class, buy);
        Backend.waitFor(() -> text(payment, R.id.payment_balance).equals("₹ 200.0"));
        ((CheckBox) payment.findViewById(R.id.payment_usewallet_amount)).setChecked(true);
        // ₹400 exceeds the ₹200 wallet, so the wallet takes 200 and the remaining 200 goes to the
        // payment options screen.
        click(payment, R.id.pay_amount);
        PaymentOptionsActivity options = follow(PaymentOptionsActivity.class);
        // Makes the gateway SDK's next transaction succeed; without it the gateway answers as
        // unpaid, as in the unpaid top-up tests.
        TransactionManager.payNextTransaction();
        click(options, R.id.paytm_card_layout);
        next(UpdatingPaymentStatusActivity.class);
        // The membership screen is started with pageIndex 1, not the default 0.
        assertEquals(1, next(SubscriptionActivity.class).getIntExtra("pageIndex", 0));
        waitForToast("You have successfully opted membership");
        // The loader shown while the payment settled must be gone.
        Screens.noDialogOpen();
        // All of the wallet was spent: 200 - 200 = 0.
        assertEquals(0.0, balance(), 0.001);

        WalletActivity wallet = open(WalletActivity.class, new Intent());
        // With a membership held, the wallet's membership button shows the plan's name and leads
        // to the membership screen at pageIndex 1.
        Backend.waitFor(() -> text(wallet, R.id.wallet_membership_pay).equals("Weekly E-Scooter Pass"));
        click(wallet, R.id.wallet_membership_pay);
        assertEquals(1, next(SubscriptionActivity.class).getIntExtra("pageIndex", 0));
    }

    /** The payment screen for a plan, the wallet ticked, paid. */
    private static void pay(long planId, double cost) {
        PaymentActivity payment = open(PaymentActivity.class, new Intent().putExtra("EXTRA_PAYMENT_TYPE_ID", planId)
                .putExtra("EXTRA_PAYMENT_TYPE_LABEL", "Subscription").putExtra("EXTRA_PAYMENT_COST", cost));
        // Every caller relies on the stub's starting balance of ₹200, shown before the box is
        // ticked.
        Backend.waitFor(() -> text(payment, R.id.payment_balance).equals("₹ 200.0"));
        ((CheckBox) payment.findViewById(R.id.payment_usewallet_amount)).setChecked(true);
        click(payment, R.id.pay_amount);
    }

    // A proxy's HTML page in place of the error JSON shows the generic error: the plans, a plan
    // paid from the wallet, the token for the rest, and the gateway payment settled.
    @Test
    public void gatewayPagesShowTheGenericError() {
        // The list of plans is the first endpoint made to answer with a page; opening the screen
        // alone triggers the error.
        Backend.gatewayPage("GET", "/telneren/users/{userId}/subscription");
        open(SubscriptionActivity.class, new Intent());
        waitForToast("Internal server error");

        // Cleared because the same message from the previous step would otherwise satisfy
        // waitForToast at once.
        clearToasts();
        Backend.gatewayPage("POST", "/telneren/users/{userId}/subscription");
        // Plan 13 costs 20, within the 200 balance, so the whole payment goes to the subscription
        // POST.
        pay(13L, 20.0);
        waitForToast("Internal server error");

        clearToasts();
        Backend.gatewayPage("GET", "/telneren/getTxnToken");
        // Plan 12 costs 400, above the balance, so a token is fetched for the remaining 200, and
        // that request gets the page.
        pay(12L, 400.0);
        waitForToast("Internal server error");
    }

    @Test
    public void gatewayPageAfterTheGatewayPaidShowsTheGenericError() {
        // Only the call that records the membership after the gateway paid gets the page, so the
        // gateway step succeeds first and the error appears after it.
        Backend.gatewayPage("POST", "/telneren/payment/subscribe");
        pay(12L, 400.0);
        PaymentOptionsActivity options = follow(PaymentOptionsActivity.class);
        TransactionManager.payNextTransaction();
        click(options, R.id.paytm_card_layout);
        waitForToast("Internal server error");
    }
}
