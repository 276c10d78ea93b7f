/*
 * Shows what is being paid for, taken from intent extras, and turns a submit tap into one of four
 * service calls chosen by the payment type label: subscription, membership, security deposit or
 * wallet top-up. For the first three, the wallet balance can cover all or part of the cost. A
 * fully wallet-paid item is saved directly; otherwise the split is sent to a pay method. Each
 * service singleton has this activity registered in onCreate, before any tap is possible, and the
 * implemented callback methods dismiss the loader, show messages, open payment options or navigate
 * away.
 */
package in.net.telneren.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import in.net.telneren.domain.TransactionTokenDomain;
import in.net.telneren.domain.UserPaymentDomain;
import in.net.telneren.services.PaymentGatewayService;
import in.net.telneren.services.UserMembershipService;
import in.net.telneren.services.UserSecurityDepositService;
import in.net.telneren.services.UserService;
import in.net.telneren.services.UserSubscriptionService;
import in.net.telneren.utils.CustomLoaderDialog;
import in.net.telneren.utils.TelnerenToast;

public class PaymentActivity extends AppCompatActivity implements UserSubscriptionService.subscriptionReloadCallBack, UserMembershipService.walletReloadCallBack,  PaymentGatewayService.walletReloadCallBack, UserService.WalletBalanceCallBack {

    TextView paymentType;TextView paymentCost; TextView rupeeIcon; TextView paymentTypeLabel;
    TextView balanceAmount; CheckBox useTelnerenWallet; Button submit; Button paymentAdd50; Button  paymentAdd100;
    Button paymentAdd500; EditText paymentTopupAmount; RelativeLayout navigationBack; RelativeLayout paymentDenom;
    RelativeLayout paymentTopupView; TextView walletNonRefund; TextView membershipNonRefund;

    /**
     * amountByWallet and amountToBePaid are recomputed on every submit tap from paymentCostValue
     * and balanceAmountValue, and in every branch their sum equals the cost.
     */
    double amountToBePaid;
    double amountByWallet; UserSubscriptionService userSubscriptionService;
    UserSecurityDepositService userSecurityDepositService;
    PaymentGatewayService paymentGatewayService;
    UserMembershipService userMembershipService;
    double paymentCostValue; double balanceAmountValue; long paymentTypeId; String paymentTypeValue; String paymentTypeLabelValue;
    /**
     * navigateToAvailedTab is set by the success callbacks and read by onBackPressed. topUpAmount
     * is shared by the three top-up buttons and the Wallet submit case.
     */
    boolean useWalletAmount; UserService userService; CustomLoaderDialog loadingView; boolean navigateToAvailedTab; int topUpAmount;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);
        userService = UserService.getInstance();
        userService.setActivityInstance(this);
        userMembershipService = UserMembershipService.getInstance();
        userSecurityDepositService = UserSecurityDepositService.getInstance();
        paymentGatewayService = PaymentGatewayService.getInstance();
        userSubscriptionService = UserSubscriptionService.getInstance();
        userSubscriptionService.setActivityInstance(this);
        userMembershipService.setActivityInstance(this);
        userSecurityDepositService.setActivityInstance(this);
        paymentGatewayService.setActivityInstance(this);
        loadingView = new CustomLoaderDialog(this);
        balanceAmount = findViewById(R.id.payment_balance); paymentTypeLabel = findViewById(R.id.payment_type_label);
        paymentType = findViewById(R.id.payment_type); paymentCost = findViewById(R.id.payment_cost);
        rupeeIcon = findViewById(R.id.rupee_icon); useTelnerenWallet = findViewById(R.id.payment_usewallet_amount);
        paymentDenom = findViewById(R.id.payment_denom); submit = findViewById(R.id.pay_amount);
        navigationBack = findViewById(R.id.navigation_back); paymentAdd50 = findViewById(R.id.payment_add50);
        paymentAdd100 = findViewById(R.id.payment_add100); paymentAdd500 = findViewById(R.id.payment_add500);
        paymentTopupAmount = findViewById(R.id.payment_topup_amount); paymentTopupView = findViewById(R.id.payment_topup_view);
        walletNonRefund= findViewById(R.id.wallet_non_refund); membershipNonRefund = findViewById(R.id.membership_non_refund);

        // 10000.0 marks a missing wallet amount, so the balance is fetched instead
        balanceAmountValue = getIntent().getDoubleExtra("EXTRA_WALLET_AMOUNT", 10000.0);
        if(balanceAmountValue == 10000.0) {
            // Until updateWalletBalanceAmount arrives, the screen shows 0 and the loader stays up.
            // That callback replaces the marker value with the fetched balance.
            loadingView.show();
            balanceAmount.setText("0");
            userService.getuserBalance(this);
        }
        else { balanceAmount.setText(String.format("\u20b9%s", balanceAmountValue)); }

        // The label read here is compared against exact strings both in the layout choice below
        // and in the submit switch. Any other label gets the subscription and membership layout
        // and a submit that starts no request.
        paymentTypeId = getIntent().getLongExtra("EXTRA_PAYMENT_TYPE_ID", 0L);
        paymentTypeLabelValue = getIntent().getStringExtra("EXTRA_PAYMENT_TYPE_LABEL");
        paymentTypeValue = getIntent().getStringExtra("EXTRA_PAYMENT_TYPE");
        paymentCostValue = getIntent().getDoubleExtra("EXTRA_PAYMENT_COST", 0.0D);
        paymentTypeLabel.setText(paymentTypeLabelValue);
        paymentType.setText(paymentTypeValue);
        paymentCost.setText(String.format("%s", paymentCostValue));

        // Wallet top-up hides the fixed cost and the wallet checkbox, and shows the denomination
        // buttons and amount field. Security Deposit keeps the cost but hides the checkbox. Every
        // other label shows the checkbox and the membership non-refund note.
        if(paymentTypeLabelValue.equals("Wallet")) {
            useTelnerenWallet.setVisibility(View.GONE);
            paymentCost.setVisibility(View.GONE);
            rupeeIcon.setVisibility(View.GONE);
            paymentDenom.setVisibility(View.VISIBLE);
            paymentTopupView.setVisibility(View.VISIBLE);
            paymentTopupAmount.setSelection(paymentTopupAmount.getText().length());
            walletNonRefund.setVisibility(View.VISIBLE);
            membershipNonRefund.setVisibility(View.INVISIBLE);
        } else if(paymentTypeLabelValue.equals("Security Deposit"))
        {
            paymentDenom.setVisibility(View.GONE);
            paymentTopupView.setVisibility(View.GONE);
            useTelnerenWallet.setVisibility(View.INVISIBLE);
            paymentCost.setVisibility(View.VISIBLE);
            rupeeIcon.setVisibility(View.VISIBLE);
            walletNonRefund.setVisibility(View.INVISIBLE);
            membershipNonRefund.setVisibility(View.INVISIBLE);
        } else {
            paymentDenom.setVisibility(View.GONE);
            paymentTopupView.setVisibility(View.GONE);
            useTelnerenWallet.setVisibility(View.VISIBLE);
            paymentCost.setVisibility(View.VISIBLE);
            rupeeIcon.setVisibility(View.VISIBLE);
            walletNonRefund.setVisibility(View.INVISIBLE);
            membershipNonRefund.setVisibility(View.VISIBLE);
        }

        // Each denomination button parses the current amount, treating empty or non-numeric text
        // as 0, then adds its own value: "120" plus 50 gives "170", and "" gives "50". The cursor
        // is then moved to the end of the new text.
        paymentAdd50.setOnClickListener(view->{
            try { topUpAmount = Integer.parseInt(paymentTopupAmount.getText().toString()); }
            catch (Exception e) { topUpAmount = 0; }
            paymentTopupAmount.setText(String.format("%s", topUpAmount+50));
            paymentTopupAmount.setSelection(paymentTopupAmount.getText().length());
        });

        paymentAdd100.setOnClickListener(view->{
            try { topUpAmount = Integer.parseInt(paymentTopupAmount.getText().toString()); }
            catch (Exception e) { topUpAmount = 0; }
            paymentTopupAmount.setText(String.format("%s", topUpAmount+100));
            paymentTopupAmount.setSelection(paymentTopupAmount.getText().length());
        });

        paymentAdd500.setOnClickListener(view->{
            try { topUpAmount = Integer.parseInt(paymentTopupAmount.getText().toString()); }
            catch (Exception e) { topUpAmount = 0; }
            paymentTopupAmount.setText(String.format("%s", topUpAmount+500));
            paymentTopupAmount.setSelection(paymentTopupAmount.getText().length());
        });

        navigationBack.setOnClickListener(view -> this.onBackPressed());

        submit.setOnClickListener(view -> {
            // Reset on every tap so a previous split never carries over.
            amountByWallet = 0;
            amountToBePaid = paymentCostValue; useWalletAmount = useTelnerenWallet.isChecked();
            // Worked split for a cost of 300: a balance of 500 gives 300 by wallet and 0 to pay; a
            // balance of 120 gives 120 and 180; a balance of 0 gives 0 and 300. With the box
            // unchecked, the whole 300 stays in amountToBePaid.
            if(useWalletAmount) {
                if(balanceAmountValue >= paymentCostValue) {
                    amountByWallet = paymentCostValue; amountToBePaid = 0;
                } else if(balanceAmountValue > 0 && balanceAmountValue < paymentCostValue) {
                    amountByWallet = balanceAmountValue; amountToBePaid = (paymentCostValue-balanceAmountValue);
                } else {
                    amountByWallet = 0; amountToBePaid = paymentCostValue;
                }
            }
            switch (paymentTypeLabelValue) {
                case "Subscription":
                    loadingView.show();
                    // Full wallet cover is detected by exact equality with the cost, which only
                    // the first split branch produces, or a cost of 0. The payment is then saved
                    // with payment id 0 and the full cost as the wallet part.
                    if(amountByWallet == paymentCostValue) {
                        UserPaymentDomain domain = new UserPaymentDomain();
                        domain.setPaymentTypeId(paymentTypeId); domain.setPaymentId(0L); domain.setPaidByWallet(paymentCostValue);
                        userSubscriptionService.saveUserSubscriptions(domain);
                    } else {
                       // Partial or no wallet cover, so the service receives both parts of the
                       // split.
                       userSubscriptionService.paySubscriptionAmount(paymentTypeId, amountByWallet, amountToBePaid);
                    } break;
                // Membership and Security Deposit follow the same full-wallet-or-split pattern
                // with their own services.
                case "Membership":
                    loadingView.show();
                    if(amountByWallet == paymentCostValue) {
                        UserPaymentDomain domain = new UserPaymentDomain();
                        domain.setPaymentTypeId(paymentTypeId); domain.setPaymentId(0L); domain.setPaidByWallet(paymentCostValue);
                        userMembershipService.saveUserMembership(domain);
                    } else {
                        userMembershipService.payMembershipAmount(paymentTypeId, amountByWallet, amountToBePaid);
                    } break;
                case "Security Deposit":
                    loadingView.show();
                    if(amountByWallet == paymentCostValue) {
                        UserPaymentDomain domain = new UserPaymentDomain();
                        domain.setPaymentTypeId(paymentTypeId); domain.setPaymentId(0L); domain.setPaidByWallet(paymentCostValue);
                        userSecurityDepositService.saveUserSecurityDeposit(domain);
                    } else {
                        userSecurityDepositService.paySecurityDepositAmount(paymentTypeId, amountByWallet, amountToBePaid);
                    } break;
                case "Wallet":
                    // The amount is read again from the field, so typed values count as well as
                    // button taps. It must be from 1 to 8000; for example, 0, empty text or 9000
                    // opens the info dialog without showing the loader.
                    try { topUpAmount = Integer.parseInt(paymentTopupAmount.getText().toString()); }
                    catch (Exception e) { topUpAmount = 0; }
                    if(topUpAmount <= 0) showTopupAmountError("Invalid amount");
                    else if(topUpAmount > 8000) showTopupAmountError("Maximum Top Up amount is \u20b9 8000");
                    else {
                        loadingView.show();
                        paymentGatewayService.addAmount(topUpAmount);
                    } break;
                default:
                    // Unknown labels start no request. The dismiss also closes a loader that may
                    // still be up from the balance fetch.
                    loadingView.dismiss();
            }
        });
    }

    /**
     * The OK handler is empty, and this dialog is cancellable, unlike the one in showErrorDialog.
     */
    public void showTopupAmountError(String message)
    {
        new DialogBox.Builder(this)
                .setTitle("Info")
                .setMessage(message)
                .setPositiveBtnBackground("#FF8000")
                .setPositiveBtnText("OK")
                .isCancellable(true)
                .OnPositiveClicked(() -> {

                })
                .build();
    }
    @Override
    public void showSubscription(String message, boolean showDashBoard) {
        if(showDashBoard) loadingView.dismiss();
        if(!message.equals("")) showToastMessage(message);
        navigateToAvailedTab = true;
        this.onBackPressed();
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void updateWalletBalanceAmount(double amount) {
        loadingView.dismiss();
        balanceAmountValue = amount; balanceAmount.setText("\u20B9 " + amount);
    }

    @Override
    public void showError(String message) {
        loadingView.dismiss();
        showToastMessage(message);
    }
    /**
     * Dismisses the loader first, then shows a non-cancellable info dialog whose Ok handler is
     * empty.
     */
    public void showErrorDialog(String message) {
        loadingView.dismiss();
        new DialogBox.Builder(this)
                .setTitle("Info")
                .setMessage(message)
                .setPositiveBtnBackground("#FF8000")
                .setPositiveBtnText("Ok")
                .isCancellable(false)
                .OnPositiveClicked(() -> {
                })
                .build();
    }

    @Override
    public void onBackPressed() {
        // Subscription payments return to SubscriptionActivity, opening page 1 only right after a
        // success callback; the flag is then cleared so it applies once. All other labels return
        // to WalletActivity, and super then finishes this screen.
        Intent intent;
        if ("Subscription".equals(paymentTypeLabelValue)) {
            intent = new Intent(getApplicationContext(), SubscriptionActivity.class);
            if(navigateToAvailedTab) {
                intent.putExtra("pageIndex", 1);
                navigateToAvailedTab = false;
            }
        } else
            intent = new Intent(getApplicationContext(), WalletActivity.class);
        startActivity(intent);
        super.onBackPressed();
    }

    /**
     * The token domain, the wallet part of the split and the builtFrom tag go to
     * PaymentOptionsActivity as extras. The loader is dismissed before the start, and this
     * activity is not finished.
     */
    public void showPaymentOptions(TransactionTokenDomain domain, double walletAmount, String builtFrom) {
        Intent intent = new Intent(PaymentActivity.this, PaymentOptionsActivity.class);
        intent.putExtra("transactionTokenDomain", domain);
        intent.putExtra("amountByWallet", walletAmount);
        intent.putExtra("to", builtFrom);
        loadingView.dismiss();
        startActivity(intent);
    }

    @Override
    public void showUpdatingPayment() {
        // Unlike the other exits, this leaves the loader as it is and does not finish this
        // activity.
        startActivity(new Intent(getApplicationContext(), UpdatingPaymentStatusActivity.class));
    }

    @Override
    public void showWallet(String message, boolean showWallet) {
        if(showWallet) loadingView.dismiss();
        if(!message.equals("")) showToastMessage(message);
        navigateToAvailedTab = true;
        this.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // The loader is dismissed before super so that a visible dialog does not outlive the
        // activity window.
        if(loadingView != null && loadingView.isShowing()) loadingView.dismiss();
        super.onDestroy();
    }

    public void showToastMessage(String message){
        TelnerenToast.showShort(this, message);
    }
}
