package in.net.telneren.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import in.net.telneren.R;
import in.net.telneren.domain.TransactionTokenDomain;
import in.net.telneren.services.PaymentGatewayService;
import in.net.telneren.services.UserMembershipService;
import in.net.telneren.services.UserSecurityDepositService;
import in.net.telneren.services.UserSubscriptionService;
import in.net.telneren.utils.CustomLoaderDialog;
import in.net.telneren.utils.TelnerenToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PaymentOptionsActivity extends AppCompatActivity {
    RelativeLayout paytmLayout, upiLayout,navigationBack;
    ImageView paytmCheck, paytmChecked, upiCheck, upiChecked;
    TransactionTokenDomain paytmPayLoad,payLoad;
    TextView amountTobePaid;
    /**
     * Request code for the UPI chooser; onActivityResult matches it to select the key=value
     * parser.
     */
    final int UPI_PAYMENT =10;
    /**
     * Holds the "to" extra; the strings "Subscription", "Membership", "Security Deposit" and
     * "Wallet" are matched exactly in the click handler, both parsers and onBackPressed, and any
     * other value makes the paytm click call nothing and a successful result update nothing.
     */
    String callService;
    /**
     * Forwarded to the subscription, membership and security deposit services; the Wallet path
     * passes loadingView instead.
     */
    double amountByWallet;
    SharedPreferences sp;
    UserMembershipService userMembershipService;
    UserSecurityDepositService userSecurityDepositService;
    PaymentGatewayService paymentGatewayService;
    UserSubscriptionService userSubscriptionService;
    /**
     * Set by showWallet and consumed once by onBackPressed to open the subscription screen on page
     * index 1.
     */
    boolean navigateToAvailedTab;
    CustomLoaderDialog loadingView;
    public PaymentOptionsActivity() {
        // Both payloads start empty; paytmPayLoad is replaced in onCreate by the object carried in
        // the Intent.
        paytmPayLoad = new TransactionTokenDomain();
        payLoad = new TransactionTokenDomain();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_options);
        loadingView = new CustomLoaderDialog(PaymentOptionsActivity.this);
        paytmLayout = findViewById(R.id.paytm_card_layout);
        upiLayout = findViewById(R.id.upi_card_layout);
        paytmCheck = findViewById(R.id.paytm_check);
        paytmChecked = findViewById(R.id.paytm_checked);
        upiCheck = findViewById(R.id.upi_check);
        upiChecked = findViewById(R.id.upi_checked);
        navigationBack = findViewById(R.id.navigation_back);
        userMembershipService = UserMembershipService.getInstance();
        userSecurityDepositService = UserSecurityDepositService.getInstance();
        paymentGatewayService = PaymentGatewayService.getInstance();
        userSubscriptionService = UserSubscriptionService.getInstance();
        // Every service receives this activity before any click handler can call into it.
        userMembershipService.setActivityInstance(PaymentOptionsActivity.this);
        userSecurityDepositService.setActivityInstance(PaymentOptionsActivity.this);
        paymentGatewayService.setActivityInstance(PaymentOptionsActivity.this);
        userSubscriptionService.setActivityInstance(PaymentOptionsActivity.this);
        // UPI card starts unmarked; onResume later clears both cards again through
        // clearUpiAndPaytmOptionSelection.
        upiChecked.setVisibility(View.INVISIBLE);
        upiLayout.setBackgroundResource(R.drawable.card_border);
        Intent paymentOptionActivity = getIntent();
        // The extra is cast to Double and unboxed into the primitive field.
        amountByWallet = (Double) paymentOptionActivity.getSerializableExtra("amountByWallet");
        paytmPayLoad = (TransactionTokenDomain) paymentOptionActivity.getSerializableExtra("transactionTokenDomain");
        // Must run after paytmPayLoad is taken from the Intent, otherwise payLoad would copy from
        // the empty object made in the constructor.
        setPayTmPayLoad();
        callService = (String) paymentOptionActivity.getSerializableExtra("to");
        navigationBack.setOnClickListener(l -> onBackPressed());
        // Shows the loader, marks this card, clears the UPI mark, then dispatches on callService;
        // only the Wallet branch receives loadingView.
        paytmLayout.setOnClickListener(l -> {
            loadingView.show();
            selectPaytmOption();
            clearUpiOptionSelection();
            switch (callService){
                case "Subscription":
                    userSubscriptionService.callPaytmPaymentGateway(payLoad,amountByWallet);
                    break;
                case "Membership":
                    userMembershipService.callPaytmPaymentGateway(payLoad,amountByWallet);
                    break;
                case "Security Deposit":
                    userSecurityDepositService.callPaytmPaymentGateway(payLoad,amountByWallet);
                    break;
                case "Wallet":
                    paymentGatewayService.callPaytmPaymentGateway(payLoad,loadingView);
                    break;
            }
        });
        upiLayout.setOnClickListener(l -> {
            loadingView.show();
            // Same sequence as the paytm card, but the work is the UPI deep link built in UPI().
            selectUpiOption();
            clearPaytmOptionSelection();
            UPI();
        });
    }
    public void UPI(){
        // Link values come straight from paytmPayLoad, including vpa, pn and mc, which
        // setPayTmPayLoad does not copy into payLoad; the amount is turned into text with
        // String.valueOf.
        Uri builtUri = Uri.parse("upi://pay").buildUpon()
                .appendQueryParameter("pa", paytmPayLoad.getVpa())
                .appendQueryParameter("pn", paytmPayLoad.getPn())
                .appendQueryParameter("mc", paytmPayLoad.getMc())
                .appendQueryParameter("am", String.valueOf(paytmPayLoad.getAmount()))
                .appendQueryParameter("tr", paytmPayLoad.getOrderId())
                .build();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(builtUri);
        Intent upiChooser = Intent.createChooser(intent, "Pay with");
        // The inner intent is resolved rather than the chooser, so this tells whether any
        // installed app handles the upi scheme; if none does, showMessage toasts and leaves the
        // screen.
        if (null != intent.resolveActivity(getPackageManager())) {
            startActivityForResult(upiChooser, UPI_PAYMENT, null);
            // Dismissed right after launch because the payment result only arrives later in
            // onActivityResult.
            loadingView.dismiss();
        } else {
            showMessage("No UPI app found, please install one to continue");
            loadingView.dismiss();
        }

    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 2 goes to the brace-and-colon parser; a missing Intent or missing
        // "response" extra becomes the placeholder "nothing".
        if(requestCode == 2){
            if (data != null) {
                String response = data.getStringExtra("response");
                ArrayList<String> dataList = new ArrayList<>();
                // "nothing" contains no colon, so the parser records a cancel and ends showing
                // "Payment cancelled".
                dataList.add(response != null ? response : "nothing");
                upiPaymentDataOperationThroghPaytm(dataList);
            } else {
                ArrayList<String> dataList = new ArrayList<>();
                dataList.add("nothing");
                upiPaymentDataOperationThroghPaytm(dataList);
            }
        } else if (requestCode == UPI_PAYMENT) {
            // Result code 11 is handled like RESULT_OK; any other code feeds "nothing", which has
            // no '=' and therefore ends as "Payment cancelled".
            if ((RESULT_OK == resultCode) || (resultCode == 11)) {
                if (data != null) {
                    String response = data.getStringExtra("response");
                    ArrayList<String> dataList = new ArrayList<>();
                    dataList.add(response != null ? response : "nothing");
                    upiPaymentDataOperation(dataList);
                } else {
                    ArrayList<String> dataList = new ArrayList<>();
                    dataList.add("nothing");
                    upiPaymentDataOperation(dataList);
                }
            } else {
                ArrayList<String> dataList = new ArrayList<>();
                dataList.add("nothing");
                upiPaymentDataOperation(dataList);
            }
        }
    }
    // Parses a UPI response of the form key=value&key=value
    private void upiPaymentDataOperation(ArrayList<String> data) {
        // Parsing and dispatch run only with a live connection; offline, a message is shown and
        // the screen is left.
        if (isConnectionAvailable(getApplicationContext())) {
            int status = 0;
            String str = data.get(0);
            String paymentCancel = "";
            String txnStatus = "";
            String orderId = "";
            String bankTxnId = "";
            // Example: "Status=SUCCESS&txnRef=ORD1&txnId=99" gives txnStatus "SUCCESS", orderId
            // "ORD1", bankTxnId "99"; a pair like "a=b=c" keeps only "b", and unknown keys are
            // ignored.
            String[] response = data.get(0).split("&");
            for (int i = 0; i < response.length; i++) {
                String[] responseData = response[i].split("=");
                if (responseData.length >= 2) {
                    // Lowercasing both sides makes key matching case-insensitive.
                    if (responseData[0].toLowerCase().equals("STATUS".toLowerCase())) {
                        txnStatus = responseData[1];
                    } else if (responseData[0].toLowerCase().equals("txnRef".toLowerCase())) {
                        orderId = responseData[1];
                    } else if (responseData[0].toLowerCase().equals("TXNID".toLowerCase())) {
                        bankTxnId = responseData[1];
                    }
                } else {
                    // Any segment without '=' sets the cancel flag, but a success status found
                    // elsewhere still wins because success is checked first.
                    paymentCancel = "Payment failed";
                }
            }
            // MID and TXNAMOUNT come from paytmPayLoad, not from the response; keys absent from
            // the response stay as empty strings.
            Map<String, String> hashMap = new HashMap<>();
            hashMap.put("STATUS", txnStatus);
            hashMap.put("MID", paytmPayLoad.getMerchantId());
            hashMap.put("ORDERID", orderId);
            hashMap.put("TXNAMOUNT", String.valueOf(paytmPayLoad.getAmount()));
            hashMap.put("BANKTXNID", bankTxnId);
            // Lowercased before comparing, so "SUCCESS" and "Success" both count as success.
            if (txnStatus.toLowerCase().equals("success")) {
                showUpdatingPayment();
                // callService is first mapped to a code, then the code picks the service; the
                // default -1 matches no case below.
                switch (callService){
                    case "Subscription":
                        status = 2;
                        break;
                    case "Membership":
                        status = 3;
                        break;
                    case "Security Deposit":
                        status = 1;
                        break;
                    case "Wallet":
                        status = 0;
                        break;
                    default:
                        status = -1;
                        break;
                }
                switch (status){
                    case 0:
                        // The Wallet update receives only the map, with no amountByWallet.
                        paymentGatewayService.updatePaymentResponse(hashMap);
                        break;
                    case 1:
                        userSecurityDepositService.updateSecurityDepositPaymentResponse(hashMap,amountByWallet);
                        break;
                    case 2:
                        userSubscriptionService.updateSubscriptionPaymentResponse(hashMap,amountByWallet);
                        break;
                    case 3:
                        userMembershipService.updateMembershipPaymentResponse(hashMap,amountByWallet);
                        break;
                }
            } else if ("Payment failed".equals(paymentCancel)) {
                showMessage("Payment cancelled");
            } else {
                showMessage("Payment failed.");
            }
        } else {
            showMessage("Internet connection is not available. Please check and try again.");
        }
    }
    // Parses a Paytm JSON-like response by stripping braces and quotes, then splitting key:value pairs
    private void upiPaymentDataOperationThroghPaytm(ArrayList<String> data) {
        if (isConnectionAvailable(getApplicationContext())) {
            int status = 0;
            String str = data.get(0);
            String paymentCancel = "";
            String txnStatus = "";
            String orderId = "";
            String bankTxnId = "";
            // Removes every '{', '"' and '}' character, so
            // {"STATUS":"TXN_SUCCESS","ORDERID":"ORD1"} becomes STATUS:TXN_SUCCESS,ORDERID:ORD1,
            // which is then split on commas and colons.
            String strippedResponse = data.get(0).replaceAll("[{\"}]","");
            System.out.println(strippedResponse);
            String[] response = strippedResponse.split(",");
            for (int i = 0; i < response.length; i++) {
                // A value that itself holds a colon or comma is cut at it, since only index 1 is
                // kept.
                String[] responseData = response[i].split(":");
                if (responseData.length >= 2) {
                    // Keys are lowercased and stripped of spaces before comparing; the txnRef
                    // alternative below is lowercased but keeps its spaces.
                    if (responseData[0].toLowerCase().replace(" ","").equals("STATUS".toLowerCase())) {
                        txnStatus = responseData[1];
                    } else if (responseData[0].toLowerCase().replace(" ","").equals("ORDERID".toLowerCase()) || responseData[0].toLowerCase().equals("txnRef".toLowerCase())) {
                        orderId = responseData[1];
                    } else if (responseData[0].toLowerCase().replace(" ","").equals("TXNID".toLowerCase())) {
                        bankTxnId = responseData[1];
                    }
                } else {
                    // Here the internal flag text is "Payment cancelled", checked against the same
                    // text further down.
                    paymentCancel = "Payment cancelled";
                }
            }
            Map<String, String> hashMap = new HashMap<>();
            hashMap.put("STATUS", txnStatus);
            hashMap.put("MID", paytmPayLoad.getMerchantId());
            hashMap.put("ORDERID", orderId);
            hashMap.put("TXNAMOUNT", String.valueOf(paytmPayLoad.getAmount()));
            hashMap.put("BANKTXNID", bankTxnId);
            // Exact, case-sensitive match, unlike the lowercase check in the key=value parser.
            if (txnStatus.equals("TXN_SUCCESS")) {
                showUpdatingPayment();
                switch (callService){
                    case "Subscription":
                        status = 2;
                        break;
                    case "Membership":
                        status = 3;
                        break;
                    case "Security Deposit":
                        status = 1;
                        break;
                    case "Wallet":
                        status = 0;
                        break;
                    default:
                        status = -1;
                        break;
                }
                switch (status){
                    case 0:
                        paymentGatewayService.updatePaymentResponse(hashMap);
                        break;
                    case 1:
                        userSecurityDepositService.updateSecurityDepositPaymentResponse(hashMap,amountByWallet);
                        break;
                    case 2:
                        userSubscriptionService.updateSubscriptionPaymentResponse(hashMap,amountByWallet);
                        break;
                    case 3:
                        userMembershipService.updateMembershipPaymentResponse(hashMap,amountByWallet);
                        break;
                }
            } else if ("Payment cancelled".equals(paymentCancel)) {
                showMessage("Payment cancelled");
            } else {
                showMessage("Payment failed.");
            }
        } else {
            showMessage("Internet connection is not available. Please check and try again.");
        }
    }
    @Override
    protected void onResume() {
        // Runs on every return, including back from the UPI chooser, so neither card stays marked.
        super.onResume();
        clearUpiAndPaytmOptionSelection();
    }
    public void clearUpiAndPaytmOptionSelection(){
        clearUpiOptionSelection();
        clearPaytmOptionSelection();
    }
    public void selectPaytmOption(){
        // Selected state uses card_border3 and a visible check; the clear methods restore
        // card_border and use GONE.
        paytmChecked.setVisibility(View.VISIBLE);
        paytmLayout.setBackgroundResource(R.drawable.card_border3);
    }
    public void selectUpiOption() {
        upiChecked.setVisibility(View.VISIBLE);
        upiLayout.setBackgroundResource(R.drawable.card_border3);
    }
    public void clearUpiOptionSelection(){
        upiChecked.setVisibility(View.GONE);
        upiLayout.setBackgroundResource(R.drawable.card_border);
    }
    public void clearPaytmOptionSelection(){
        paytmChecked.setVisibility(View.GONE);
        paytmLayout.setBackgroundResource(R.drawable.card_border);
    }
    public static boolean isConnectionAvailable(Context context) {
        // Returns true only when the manager exists and the active network reports connected,
        // connected-or-connecting and available; any null step yields false.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnected() && netInfo.isConnectedOrConnecting() && netInfo.isAvailable()) {
                return true;
            }
        }
        return false;
    }
    public void showMessage(String message) {
        // Every message also navigates away through onBackPressed.
        showToastMessage(message);
        onBackPressed();
    }
    public void showWallet(String message) {
        // Dismisses the loader, toasts, and sets the flag so onBackPressed opens the subscription
        // screen on its second page.
        loadingView.dismiss();
        showToastMessage(message);
        navigateToAvailedTab = true;
        onBackPressed();
    }
    @Override
    public void onBackPressed() {
        Intent intent;
        if("Subscription".equals(callService)){
            intent = new Intent(getApplicationContext(),SubscriptionActivity.class);
            if(navigateToAvailedTab){
                // The flag is reset right after use so a later back press does not reopen the same
                // page.
                intent.putExtra("pageIndex",1);
                navigateToAvailedTab =false;
            }
        }else {
            intent = new Intent(getApplicationContext(),WalletActivity.class);
        }
        startActivity(intent);
        super.onBackPressed();
    }
    public void setPayTmPayLoad(){
        // Copies order id, merchant id, callback URL, amount and transaction token; the UPI fields
        // are left out because UPI() reads paytmPayLoad directly.
        payLoad.setOrderId(paytmPayLoad.getOrderId());
        payLoad.setMerchantId(paytmPayLoad.getMerchantId());
        payLoad.setCallbackUrl(paytmPayLoad.getCallbackUrl());
        payLoad.setAmount(paytmPayLoad.getAmount());
        payLoad.setTxnToken(paytmPayLoad.getTxnToken());
    }
    public void showUpdatingPayment() {
        // Started without finishing this activity, before the service update call that follows in
        // both parsers.
        Intent paymentCallBackAcitivity = new Intent(getApplicationContext(), UpdatingPaymentStatusActivity.class);
        startActivity(paymentCallBackAcitivity);
    }
    public void showToastMessage(String message){
        // All user messages in this screen go through this short toast.
        TelnerenToast.showShort(this,message);
    }
}
