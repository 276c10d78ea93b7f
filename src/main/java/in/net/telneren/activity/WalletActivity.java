/*
 * Runs the wallet screen: balance, free rides, membership and security-deposit state, plus links
 * to top-up, membership and payment-history screens. onCreate shows a loader and asks UserService
 * for the balance with this activity as the callback. updateWalletBalanceAmount reads every
 * displayed value from the shared preferences file, fills the views and dismisses the loader. The
 * deposit section's visibility follows the securityDepositRequired preference and is applied both
 * before and after the balance arrives.
 */
package in.net.telneren.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import in.net.telneren.R;
import in.net.telneren.services.UserService;
import in.net.telneren.utils.CustomLoaderDialog;
import in.net.telneren.utils.TelnerenToast;

public class WalletActivity extends AppCompatActivity implements UserService.WalletBalanceCallBack {

    TextView currentBalance;
    RelativeLayout walletBack, addAmountButton, viewPayments, paySecurityDepositLay;
    TextView freeRides;
    TextView membershipLabel;
    TextView securityDepositLabel, paymentRequiredNote;
    /**
     * Set only in updateWalletBalanceAmount; until it runs both are false, so taps made before the
     * balance loads take the unpaid paths.
     */
    boolean paidSubscription, paidSecurityDeposit;
    TextView walletNote;
    UserService userService;
    Button payMembership, paySecurityDeposit;
    private SharedPreferences sp;
    /**
     * Sent to PaymentActivity as the current balance for both top-up and deposit payments.
     */
    double walletBalanceAmount;

    double securityDepositAmount;
    double securityDepositWalletAmount;
    String securityDepositNote;
    /**
     * Deposit cost, id and note, loaded from preferences and sent with the deposit payment or
     * shown in its dialog.
     */
    long securityDepositId;
    private CustomLoaderDialog loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet);
        loadingView = new CustomLoaderDialog(this);
        loadingView.show();
        userService = UserService.getInstance();
        userService.setActivityInstance(this);
        sp = getSharedPreferences("in.net.telneren", MODE_PRIVATE);

        currentBalance = findViewById(R.id.wallet_balance);
        walletBack = findViewById(R.id.wallet_back);
        freeRides = findViewById(R.id.wallet_free_rides);
        payMembership = findViewById(R.id.wallet_membership_pay);
        membershipLabel = findViewById(R.id.wallet_membership_label);
        paySecurityDeposit = findViewById(R.id.wallet_sd_pay);
        securityDepositLabel = findViewById(R.id.wallet_sd_label);
        walletNote = findViewById(R.id.wallet_note);
        viewPayments = findViewById(R.id.view_payments);
        addAmountButton = findViewById(R.id.wallet_add_amount1);
        paymentRequiredNote = findViewById(R.id.payment_required_note);
        paySecurityDepositLay = findViewById(R.id.deposit_layout);

        // The loader shown above is dismissed only in updateWalletBalanceAmount or showError.
        userService.getuserBalance(this);

        // Applied now from the stored preference so the deposit section is right before the
        // balance returns.
        configureSecurityDepositLayout();


        paySecurityDeposit.setOnClickListener(v -> {
            showSecurityDepositDetails();
        });

        payMembership.setOnClickListener(v -> {
            Intent subscriptionIntent = new Intent(getApplicationContext(), SubscriptionActivity.class);
            subscriptionIntent.putExtra("fromWalletScreen", true);
            // Members open SubscriptionActivity at page index 1; others get that activity's
            // default page.
            if (paidSubscription) {
                subscriptionIntent.putExtra("pageIndex", 1);
            }
            subscriptionIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(subscriptionIntent);
        });

        viewPayments.setOnClickListener(v -> {
            Intent viewPaymentsIntent = new Intent(getApplicationContext(), ViewPaymentsActivity.class);
            startActivity(viewPaymentsIntent);
        });

        addAmountButton.setOnClickListener(v -> {
            Intent paymentsIntent = new Intent(getApplicationContext(), PaymentActivity.class);
            // Top-up sends type id 0 and cost 0 as int extras, while paySecurityDeposit sends a
            // long id and a double cost under the same keys.
            paymentsIntent.putExtra("EXTRA_PAYMENT_TYPE_ID", 0);
            paymentsIntent.putExtra("EXTRA_PAYMENT_TYPE_LABEL", "Wallet");
            paymentsIntent.putExtra("EXTRA_PAYMENT_TYPE", "Top Up");
            paymentsIntent.putExtra("EXTRA_PAYMENT_COST", 0);
            paymentsIntent.putExtra("EXTRA_WALLET_AMOUNT", walletBalanceAmount);
            startActivity(paymentsIntent);
        });

        walletBack.setOnClickListener(v -> onBackPressed());
    }

    public void paySecurityDeposit() {
        Intent paymentsIntent = new Intent(getApplicationContext(), PaymentActivity.class);
        paymentsIntent.putExtra("EXTRA_PAYMENT_TYPE_ID", securityDepositId);
        paymentsIntent.putExtra("EXTRA_PAYMENT_TYPE_LABEL", "Security Deposit");
        paymentsIntent.putExtra("EXTRA_PAYMENT_TYPE", "Security Deposit");
        paymentsIntent.putExtra("EXTRA_PAYMENT_COST", securityDepositAmount);
        paymentsIntent.putExtra("EXTRA_WALLET_AMOUNT", walletBalanceAmount);
        startActivity(paymentsIntent);
    }

    public void showSecurityDepositDetails() {
        // A paid deposit opens the payment history on its Deposit tab (index 2). An unpaid one
        // shows a dialog whose Ok starts the deposit payment and whose Cancel only closes it.
        if (paidSecurityDeposit) {
            Intent viewPaymentsIntent = new Intent(getApplicationContext(), ViewPaymentsActivity.class);
            viewPaymentsIntent.putExtra("pageIndex", 2);
            startActivity(viewPaymentsIntent);
        } else {
            String sdAmount;
            // The int cast drops the fraction, so an amount of 499.99 is shown as Amount: ₹499.
            sdAmount = String.format("Amount: ₹%d", (int) securityDepositAmount);

            new DialogBox.Builder(this)
                    .setTitle(sdAmount)
                    .setMessage(securityDepositNote)
                    .setPositiveBtnBackground("#FF8000")
                    .setPositiveBtnText("Ok")
                    .setNegativeBtnText("Cancel")
                    .setNegativeBtnBackground("#FFA9A7A8")
                    .setGifResource(R.drawable.ic_deposit)
                    .isCancellable(true)
                    .OnPositiveClicked(() -> {
                        paySecurityDeposit();

                    })
                    .OnNegativeClicked(() -> {
                    }).build();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Ignores its telnerenAmount argument and reads the balance and every other field from the
     * preferences file instead.
     */
    @Override
    public void updateWalletBalanceAmount(double telnerenAmount) {

        // parseDouble throws NumberFormatException if the stored string is not numeric.
        walletBalanceAmount = Double.parseDouble(sp.getString("telneren_amount", "0.0"));
        // %s prints the double's own string form, so a balance of 150 shows as ₹ 150.0.
        currentBalance.setText(String.format("₹ %s", walletBalanceAmount));
        // Replacing the only character of "0" yields just the formatted count, so 3 free rides
        // display as 3.
        freeRides.setText("0".replaceFirst("0", String.format("%d", sp.getInt("telneren_free_rides", 0))));
        // Only the exact name None counts as unpaid. A missing key gives an empty string, which
        // counts as paid and leaves the button label empty.
        paidSubscription = !sp.getString("telneren_subscription_name", "").equals("None");
        if (paidSubscription) {
            payMembership.setText(sp.getString("telneren_subscription_name", ""));
        } else {
            payMembership.setText("Buy");
        }
        paidSecurityDeposit = sp.getBoolean("telneren_paid_sd", false);
        securityDepositAmount = Double.valueOf(sp.getString("telneren_sd_amount", "0.0"));
        securityDepositId = Long.valueOf(sp.getString("telneren_sd_id", "0"));
        securityDepositWalletAmount = Double.valueOf(sp.getString("telneren_sd_wallet_amount", "0.0"));
        securityDepositNote = sp.getString("telneren_sd_note", "");
        if (paidSecurityDeposit) {
            paySecurityDeposit.setText(String.format("₹ %s", securityDepositAmount));
        } else {
            paySecurityDeposit.setText("Pay");
        }
        walletNote.setText(sp.getString("telneren_wallet_note", ""));
        configureSecurityDepositLayout();
        loadingView.dismiss();
    }

    @Override
    public void showError(String message) {
        loadingView.dismiss();
        showToastMessage(message);
    }

    public void showToastMessage(String toastMessage) {
        TelnerenToast.showShort(WalletActivity.this, toastMessage);
    }

    public void configureSecurityDepositLayout() {
        // Defaults to true, so the deposit section and note stay visible unless the preference is
        // stored as false.
        boolean isDepositRequired = sp.getBoolean("securityDepositRequired", true);
        if (isDepositRequired) {
            paymentRequiredNote.setVisibility(View.VISIBLE);
            paySecurityDepositLay.setVisibility(View.VISIBLE);
        } else {
            paymentRequiredNote.setVisibility(View.GONE);
            paySecurityDepositLay.setVisibility(View.GONE);
        }
    }
}
