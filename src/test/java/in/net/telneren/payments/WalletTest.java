/*
 * Checks the wallet screen and topping it up: the balance, free rides, deposit and membership
 * buttons, a top-up paid or left unpaid at the gateway, and the limits on the amount typed. It
 * also covers a UPI payment matched by its reference and an HTML page answering the token request.
 * Balances are read back from the stub's record of user 1, which starts at 200. topUp walks from
 * the wallet to the payment options, so each test only chooses how the gateway answers.
 */
package in.net.telneren.payments;

import static in.net.telneren.payments.Screens.click;
import static in.net.telneren.payments.Screens.follow;
import static in.net.telneren.payments.Screens.next;
import static in.net.telneren.payments.Screens.text;
import static in.net.telneren.payments.Screens.waitForToast;
import static in.net.telneren.payments.Screens.wallet;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.paytm.pgsdk.TransactionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import in.net.telneren.Backend;
import in.net.telneren.activity.PaymentActivity;
import in.net.telneren.activity.PaymentOptionsActivity;
import in.net.telneren.activity.R;
import in.net.telneren.activity.UpdatingPaymentStatusActivity;
import in.net.telneren.activity.WalletActivity;
import in.net.telneren.server.StubServer;

/** J35 wallet, J36 top up. */
@RunWith(RobolectricTestRunner.class)
public class WalletTest {

    private StubServer server;

    @Before
    public void setUp() {
        server = Backend.fresh();
        Backend.signIn(1);
    }

    /**
     * Read from the stub's user record, so it reflects what the server credited, not what the
     * screen shows.
     */
    private double balance() {
        return server.users.get(1L).get("balanceAmount").getAsDouble();
    }

    /** From the wallet's "add amount" to the payment options, for an amount typed. */
    private PaymentOptionsActivity topUp(String amount) {
        // Each call opens a new wallet and waits for it to load before pressing the add-amount
        // button.
        click(wallet(), R.id.wallet_add_amount1);
        PaymentActivity payment = follow(PaymentActivity.class);
        ((EditText) payment.findViewById(R.id.payment_topup_amount)).setText(amount);
        click(payment, R.id.pay_amount);
        return follow(PaymentOptionsActivity.class);
    }

    @Test
    public void walletShowsTheBalanceMembershipAndDeposit() {
        // Set before opening so the wallet shows the deposit section with a Pay button.
        server.users.get(1L).addProperty("securityDepositRequired", true);
        WalletActivity wallet = wallet();
        assertEquals("₹ 200.0", text(wallet, R.id.wallet_balance));
        assertEquals("0", text(wallet, R.id.wallet_free_rides));
        assertEquals("Pay", text(wallet, R.id.wallet_sd_pay));
        assertEquals(View.VISIBLE, wallet.findViewById(R.id.deposit_layout).getVisibility());
        assertEquals("Your rides are paid from the wallet balance.", text(wallet, R.id.wallet_note));

        click(wallet, R.id.wallet_membership_pay);
        // With no membership held, the membership button opens the membership screen without a
        // pageIndex extra.
        Intent membership = next(in.net.telneren.activity.SubscriptionActivity.class);
        assertNull(membership.getExtras().get("pageIndex"));
    }

    @Test
    public void topUpPaidThroughTheGatewayIsCredited() {
        PaymentOptionsActivity options = topUp("500");
        // The gateway's next transaction succeeds, so the app passes through the status screen and
        // credits 500: 200 + 500 = 700.
        TransactionManager.payNextTransaction();
        click(options, R.id.paytm_card_layout);
        next(UpdatingPaymentStatusActivity.class);
        next(WalletActivity.class);
        waitForToast("Payment successful");
        assertEquals(700.0, balance(), 0.001);
    }

    @Test
    public void topUpLeftUnpaidChangesNothing() {
        // No paid transaction is queued, so the gateway answers as unpaid. The app returns
        // straight to the wallet, and the balance stays 200.
        click(topUp("500"), R.id.paytm_card_layout);
        next(WalletActivity.class);
        waitForToast("Payment cancelled");
        assertEquals(200.0, balance(), 0.001);
    }

    @Test
    public void onlyWholeAmountsFrom1To8000AreToppedUp() {
        click(wallet(), R.id.wallet_add_amount1);
        PaymentActivity payment = follow(PaymentActivity.class);
        // The quick-add buttons add to the typed amount: 500 then 100 gives 600.
        click(payment, R.id.payment_add500);
        click(payment, R.id.payment_add100);
        assertEquals("600", text(payment, R.id.payment_topup_amount));
        // 0 and 12.5 fail as invalid, since only whole amounts from 1 pass, and 8001 fails as over
        // the 8000 maximum. Each failure shows a dialog rather than starting a screen.
        for (String amount : new String[]{"0", "8001", "12.5"}) {
            ((EditText) payment.findViewById(R.id.payment_topup_amount)).setText(amount);
            click(payment, R.id.pay_amount);
            assertEquals(amount.equals("8001") ? "Maximum Top Up amount is ₹ 8000" : "Invalid amount",
                    Screens.dialogMessage());
            // Dismissed so no dialog from a rejected amount stays open during the next round.
            ShadowDialog.getLatestDialog().dismiss();
        }
        // follow already drained the start of the payment screen, so any intent here would come
        // from a rejected amount.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void upiPaymentIsMatchedToTheOrderByItsReference() {
        // Registers an app that handles upi: view intents, so the payment options find a UPI app
        // to offer in a chooser.
        ComponentName upiApp = new ComponentName("com.example.upi", "com.example.upi.PayActivity");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(upiApp);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("upi");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(upiApp, filter);

        PaymentOptionsActivity options = topUp("250");
        click(options, R.id.upi_card_layout);
        // The chooser intent has no component, so plain next() is used; the UPI request sits
        // inside its EXTRA_INTENT.
        Intent chooser = next();
        Uri pay = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData();
        // The amount 250 travels as the am query parameter.
        assertEquals("250.0", pay.getQueryParameter("am"));
        // The UPI app answers with its own approval number after our order reference.
        shadowOf(options).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("response",
                "txnId=UPI9001&responseCode=00&Status=SUCCESS&txnRef=" + pay.getQueryParameter("tr") + "&ApprovalRefNo=318273"));
        // A reply carrying the order's own tr reference is taken as paid: 200 + 250 = 450.
        next(UpdatingPaymentStatusActivity.class);
        next(WalletActivity.class);
        waitForToast("Payment successful");
        assertEquals(450.0, balance(), 0.001);
    }

    // A proxy's HTML page in place of the token's error JSON shows the generic error.
    @Test
    public void topUpTokenAnsweredWithAGatewayPageShowsTheGenericError() {
        // Only the token request answers with a page, so the error appears once the typed amount
        // is sent for payment.
        Backend.gatewayPage("GET", "/telneren/getTxnToken");
        click(wallet(), R.id.wallet_add_amount1);
        PaymentActivity payment = follow(PaymentActivity.class);
        ((EditText) payment.findViewById(R.id.payment_topup_amount)).setText("500");
        click(payment, R.id.pay_amount);
        waitForToast("Internal server error");
    }
}
