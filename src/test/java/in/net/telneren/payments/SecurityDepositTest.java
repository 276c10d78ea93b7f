/*
 * Checks the security deposit from the wallet: paying ₹500 through the gateway, requesting a
 * refund from the history's deposit tab, and rechecking the refund until it reads REFUND SUCCESS.
 * The stub's user 1 is flagged as needing a deposit, which makes the wallet show a Pay button;
 * after payment the same button shows the amount paid and leads to the history. Further tests
 * check that a recycled row keeps its own action, and that HTML pages from the token,
 * wallet-deposit and gateway-recording endpoints show the generic error.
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
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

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
import in.net.telneren.activity.UpdatingPaymentStatusActivity;
import in.net.telneren.activity.ViewPaymentsActivity;
import in.net.telneren.activity.WalletActivity;
import in.net.telneren.server.StubServer;

/** J37 security deposit: pay, request refund, refund status. */
@RunWith(RobolectricTestRunner.class)
public class SecurityDepositTest {

    private StubServer server;

    @Before
    public void setUp() {
        server = Backend.fresh();
        Backend.signIn(1);
        // Without this flag the wallet shows no deposit to pay.
        server.users.get(1L).addProperty("securityDepositRequired", true);
    }

    /**
     * Waits until the deposit button carries the expected label: Pay before a deposit is held, and
     * the amount paid, ₹ 500.0, after.
     */
    private WalletActivity wallet(String depositButton) {
        WalletActivity wallet = Screens.wallet();
        Backend.waitFor(() -> text(wallet, R.id.wallet_sd_pay).equals(depositButton));
        return wallet;
    }

    /** Pays the deposit from the wallet screen through the gateway. */
    private void payDeposit() {
        // The button opens a dialog with the amount, and confirming it starts the payment screen
        // for ₹500.
        click(wallet("Pay"), R.id.wallet_sd_pay);
        assertEquals("Amount: ₹500", Screens.dialogTitle());
        answer(R.id.positiveBtn);
        PaymentActivity payment = follow(PaymentActivity.class);
        assertEquals("500.0", text(payment, R.id.payment_cost));
        // The wallet box is left unticked, so the whole ₹500 goes through the gateway.
        click(payment, R.id.pay_amount);
        PaymentOptionsActivity options = follow(PaymentOptionsActivity.class);
        // Makes the next gateway transaction succeed.
        TransactionManager.payNextTransaction();
        click(options, R.id.paytm_card_layout);
        next(UpdatingPaymentStatusActivity.class);
        next(WalletActivity.class);
        waitForToast("Security Deposit paid successfully");
        // The loader used while the payment settled must be gone before the next step.
        Screens.noDialogOpen();
    }

    private static RecyclerView depositRows(ViewPaymentsActivity payments, int count) {
        return rows(payments, R.id.securityDepositTransactionRecyclerView, count);
    }

    @Test
    public void depositPaidThenRefunded() {
        payDeposit();
        // With a deposit held, the button leads to the payment history opened at page 2, the
        // deposit tab.
        click(wallet("₹ 500.0"), R.id.wallet_sd_pay);
        ViewPaymentsActivity payments = follow(ViewPaymentsActivity.class);
        assertEquals(2, payments.getIntent().getIntExtra("pageIndex", 0));

        RecyclerView deposits = depositRows(payments, 1);
        assertEquals("SUCCESS", rowText(deposits, 0, R.id.transaction_status));
        assertEquals("Request refund", rowText(deposits, 0, R.id.update_transaction_status));
        // Requesting a refund turns the row PENDING, and the wallet offers Pay again.
        deposits.getChildAt(0).findViewById(R.id.update_transaction_status).performClick();
        waitForToast("Refund initiated successfully");
        // The rows are fetched anew inside the wait, so the condition sees them after the list is
        // refreshed.
        Backend.waitFor(() -> rowText(depositRows(payments, 1), 0, R.id.transaction_status).equals("PENDING"));
        assertEquals("Pay", text(wallet("Pay"), R.id.wallet_sd_pay));

        deposits = depositRows(payments, 1);
        // While the refund is pending, the row's button reads Update status; pressing it settles
        // the refund as REFUND SUCCESS and hides the button.
        assertEquals("Update status", rowText(deposits, 0, R.id.update_transaction_status));
        deposits.getChildAt(0).findViewById(R.id.update_transaction_status).performClick();
        waitForToast("Refund payment status updated");
        Backend.waitFor(() -> rowText(depositRows(payments, 1), 0, R.id.transaction_status).equals("REFUND SUCCESS"));
        assertEquals(View.GONE, depositRows(payments, 1).getChildAt(0).findViewById(R.id.update_transaction_status).getVisibility());
    }

    @Test
    public void aRecycledRowKeepsItsOwnAction() {
        // The first deposit is sent for refund so it sits as PENDING, then a second deposit is
        // paid, giving one row of each kind.
        payDeposit();
        ViewPaymentsActivity payments = open(ViewPaymentsActivity.class, new Intent().putExtra("pageIndex", 2));
        depositRows(payments, 1).getChildAt(0).findViewById(R.id.update_transaction_status).performClick();
        waitForToast("Refund initiated successfully");
        payDeposit();

        // The new deposit (Request refund) comes first; its row is then bound to the refund in progress.
        payments = open(ViewPaymentsActivity.class, new Intent().putExtra("pageIndex", 2));
        RecyclerView deposits = depositRows(payments, 2);
        RecyclerView.ViewHolder row = deposits.findViewHolderForAdapterPosition(0);
        assertEquals("Request refund", rowText(deposits, 0, R.id.update_transaction_status));
        // Binding the holder of row 0, the new deposit, to position 1 does what scrolling would do
        // when a view is reused. Both its label and its click must switch to the refund in
        // progress, so the toast is the status update, not a new refund request.
        deposits.getAdapter().bindViewHolder(row, 1);
        assertEquals("Update status", ((TextView) row.itemView.findViewById(R.id.update_transaction_status)).getText().toString());
        row.itemView.findViewById(R.id.update_transaction_status).performClick();
        waitForToast("Refund payment status updated");
    }

    // A proxy's HTML page in place of the error JSON shows the generic error: the token for the
    // gateway, and the deposit paid from the wallet.
    @Test
    public void gatewayPagesShowTheGenericError() {
        // ₹600 covers the ₹500 deposit, so ticking the wallet box pays it all from the wallet.
        server.users.get(1L).addProperty("balanceAmount", 600.0);
        // Two endpoints answer with pages: the token, used when the gateway pays, and the deposit
        // paid from the wallet.
        Backend.gatewayPage("GET", "/telneren/getTxnToken");
        Backend.gatewayPage("POST", "/telneren/users/{userId}/security-deposit");
        click(wallet("Pay"), R.id.wallet_sd_pay);
        answer(R.id.positiveBtn);
        PaymentActivity payment = follow(PaymentActivity.class);
        // The payment screen shows the ₹600 balance, written without a space here, unlike the
        // wallet's ₹ 200.0.
        assertEquals("₹600.0", text(payment, R.id.payment_balance));
        // With the box unticked, the whole 500 needs the gateway, so the token request meets the
        // page first.
        click(payment, R.id.pay_amount);
        waitForToast("Internal server error");

        // Cleared so the second step waits for its own toast.
        clearToasts();
        ((CheckBox) payment.findViewById(R.id.payment_usewallet_amount)).setChecked(true);
        // With the box ticked, 600 covers 500, so the deposit POST is sent instead and gets the
        // page.
        click(payment, R.id.pay_amount);
        waitForToast("Internal server error");
    }

    @Test
    public void gatewayPageAfterTheGatewayPaidShowsTheGenericError() {
        // Only the call recording the deposit after the gateway paid gets the page, so the error
        // follows a successful gateway step.
        Backend.gatewayPage("POST", "/telneren/payment/security-deposit");
        click(wallet("Pay"), R.id.wallet_sd_pay);
        answer(R.id.positiveBtn);
        click(follow(PaymentActivity.class), R.id.pay_amount);
        PaymentOptionsActivity options = follow(PaymentOptionsActivity.class);
        TransactionManager.payNextTransaction();
        click(options, R.id.paytm_card_layout);
        waitForToast("Internal server error");
    }
}
