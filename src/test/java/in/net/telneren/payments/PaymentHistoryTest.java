/*
 * Checks the payment history screen, whose tabs list wallet top-ups, membership payments and
 * deposits, against payments the tests first make through the same screens. A paid top-up lands as
 * SUCCESS and an abandoned one as PENDING, with a button that rechecks its status and turns it
 * FAILED. Other tests cover an HTML page answering the recheck, the list surviving a screen
 * rotation, and the empty state of a new user.
 */
package in.net.telneren.payments;

import static in.net.telneren.payments.Screens.click;
import static in.net.telneren.payments.Screens.follow;
import static in.net.telneren.payments.Screens.next;
import static in.net.telneren.payments.Screens.noDialogOpen;
import static in.net.telneren.payments.Screens.open;
import static in.net.telneren.payments.Screens.rowText;
import static in.net.telneren.payments.Screens.rows;
import static in.net.telneren.payments.Screens.waitForToast;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.paytm.pgsdk.TransactionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import in.net.telneren.Backend;
import in.net.telneren.activity.PaymentActivity;
import in.net.telneren.activity.PaymentOptionsActivity;
import in.net.telneren.activity.R;
import in.net.telneren.activity.SubscriptionActivity;
import in.net.telneren.activity.UpdatingPaymentStatusActivity;
import in.net.telneren.activity.ViewPaymentsActivity;
import in.net.telneren.activity.WalletActivity;

/** J39 payment history: wallet, membership and deposit tabs. */
@RunWith(RobolectricTestRunner.class)
public class PaymentHistoryTest {

    @Before
    public void setUp() {
        // The returned stub is not kept, because these tests only read what the screens show.
        Backend.fresh();
        Backend.signIn(1);
    }

    /**
     * Tops up the wallet by the amount typed. When paid is false, the gateway's next transaction
     * is left unpaid, so the app skips the status screen and returns to the wallet with Payment
     * cancelled.
     */
    private static void topUp(String amount, boolean paid) {
        // The payment screen is opened as a wallet top-up, with a zero wallet amount in its
        // extras.
        PaymentActivity payment = open(PaymentActivity.class, new Intent().putExtra("EXTRA_PAYMENT_TYPE_LABEL", "Wallet")
                .putExtra("EXTRA_WALLET_AMOUNT", 0.0));
        ((EditText) payment.findViewById(R.id.payment_topup_amount)).setText(amount);
        click(payment, R.id.pay_amount);
        PaymentOptionsActivity options = follow(PaymentOptionsActivity.class);
        if (paid) {
            TransactionManager.payNextTransaction();
        }
        // Only a paid transaction passes through the status-updating screen before the wallet, so
        // next must expect that screen only then.
        click(options, R.id.paytm_card_layout);
        if (paid) {
            next(UpdatingPaymentStatusActivity.class);
        }
        next(WalletActivity.class);
        waitForToast(paid ? "Payment successful" : "Payment cancelled");
    }

    @Test
    public void historyShowsEachKindInItsTabAndRechecksAPendingPayment() {
        // Two top-ups and one membership give two wallet rows and one membership row.
        topUp("300", true);
        topUp("150", false);
        // The extras claim 500 in the wallet, so ticking the box pays the ₹20 plan 13 wholly from
        // the wallet.
        PaymentActivity membership = open(PaymentActivity.class, new Intent().putExtra("EXTRA_PAYMENT_TYPE_ID", 13L)
                .putExtra("EXTRA_PAYMENT_TYPE_LABEL", "Subscription").putExtra("EXTRA_PAYMENT_COST", 20.0).putExtra("EXTRA_WALLET_AMOUNT", 500.0));
        ((CheckBox) membership.findViewById(R.id.payment_usewallet_amount)).setChecked(true);
        click(membership, R.id.pay_amount);
        waitForToast("You have successfully opted membership");
        next(SubscriptionActivity.class);

        WalletActivity wallet = open(WalletActivity.class, new Intent());
        click(wallet, R.id.view_payments);
        ViewPaymentsActivity payments = follow(ViewPaymentsActivity.class);
        // The newest payment comes first: row 0 is the unpaid 150 and row 1 the paid 300.
        RecyclerView wallets = rows(payments, R.id.walletTransactionRecyclerView, 2);
        TabLayout tabs = payments.findViewById(R.id.payment_type_tabs);
        assertEquals("Deposit", tabs.getTabAt(2).getText().toString());
        assertEquals("PENDING", rowText(wallets, 0, R.id.transaction_status));
        assertEquals("₹150.0", rowText(wallets, 0, R.id.transaction_amount));
        assertEquals("SUCCESS", rowText(wallets, 1, R.id.transaction_status));
        // A settled payment offers no recheck, so its button is hidden.
        assertEquals(View.GONE, wallets.getChildAt(1).findViewById(R.id.update_transaction_status).getVisibility());

        RecyclerView memberships = rows(payments, R.id.subscriptionTransactionRecyclerView, 1);
        assertEquals("Campus Day Pass", rowText(memberships, 0, R.id.membership_name));
        assertEquals("SUCCESS", rowText(memberships, 0, R.id.transaction_status));
        ((ViewPager) payments.findViewById(R.id.payments_view_pager)).setCurrentItem(2);
        rows(payments, R.id.securityDepositTransactionRecyclerView, 0);
        // With no deposits, the list is empty and the empty-state view shows.
        assertEquals(View.VISIBLE, payments.findViewById(R.id.no_security_deposit).getVisibility());

        // Rechecks the pending top-up. The rows are re-read inside the wait, so the condition sees
        // the list as it is after the update.
        wallets.getChildAt(0).findViewById(R.id.update_transaction_status).performClick();
        waitForToast("Payment status updated");
        Backend.waitFor(() -> rowText(rows(payments, R.id.walletTransactionRecyclerView, 2), 0, R.id.transaction_status).equals("FAILED"));
    }

    // A gateway's error page in place of the server's answer: the generic error, the loader gone.
    @Test
    public void gatewayPageOnAStatusUpdateShowsTheGenericError() {
        // The unpaid top-up gives one PENDING row whose recheck button can be pressed.
        topUp("150", false);
        Backend.gatewayPage("PUT", "/telneren/payments/{paymentId}/updateStatus");
        ViewPaymentsActivity payments = open(ViewPaymentsActivity.class, new Intent());
        rows(payments, R.id.walletTransactionRecyclerView, 1).getChildAt(0).findViewById(R.id.update_transaction_status).performClick();
        waitForToast("Internal server error");
        // The loader shown for the recheck must be dismissed after the error.
        noDialogOpen();
    }

    @Test
    public void historyIsShownAgainAfterTheScreenTurns() {
        topUp("300", true);
        // Built through an ActivityController rather than open, so the same screen can be
        // recreated as on rotation.
        ActivityController<ViewPaymentsActivity> screen = Robolectric.buildActivity(ViewPaymentsActivity.class, new Intent()).setup();
        rows(screen.get(), R.id.walletTransactionRecyclerView, 1);
        screen.recreate();
        // screen.get() now returns the new instance; its list must load again and still show the
        // ₹300 top-up.
        RecyclerView wallets = rows(screen.get(), R.id.walletTransactionRecyclerView, 1);
        assertEquals("₹300.0", rowText(wallets, 0, R.id.transaction_amount));
    }

    @Test
    public void noPaymentsYet() {
        ViewPaymentsActivity payments = open(ViewPaymentsActivity.class, new Intent());
        // A new user has no payments, so the no-payments view becomes visible once loading ends.
        Backend.waitFor(() -> payments.findViewById(R.id.no_payments).getVisibility() == View.VISIBLE);
    }
}
