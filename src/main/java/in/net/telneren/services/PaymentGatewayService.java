/*
 * Runs the wallet top-up flow in three steps. addAmount asks the backend for a transaction token.
 * callPaytmPaymentGateway hands that token to the Paytm SDK. The SDK's transaction callback then
 * passes the returned fields to updatePaymentResponse, which reports them to the backend and shows
 * the outcome. One shared instance holds the Retrofit client and two screen references: addAmount
 * reports to the PaymentActivity and the later steps to the PaymentOptionsActivity, so the
 * matching setActivityInstance overload must run before each step.
 */
package in.net.telneren.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.gson.JsonParseException;
import com.paytm.pgsdk.PaytmOrder;
import com.paytm.pgsdk.PaytmPaymentTransactionCallback;
import com.paytm.pgsdk.TransactionManager;

import in.net.telneren.activity.PaymentActivity;
import in.net.telneren.activity.PaymentOptionsActivity;
import in.net.telneren.client.PaytmPaymentGatewayClient;
import in.net.telneren.constants.HttpClientConstants;
import in.net.telneren.domain.ErrorDomain;
import in.net.telneren.domain.PaymentStatusUpdateResponse;
import in.net.telneren.domain.TransactionTokenDomain;
import in.net.telneren.utils.CustomLoaderDialog;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class PaymentGatewayService {
    /**
     * Instance initialisers run in the order written, so this must stay above
     * paymentGatewayClient, whose proxy is created from it on the next line.
     */
    private final Retrofit retrofit = HttpClientConstants.instance.builder.build();
    PaytmPaymentGatewayClient paymentGatewayClient = retrofit.create(PaytmPaymentGatewayClient.class);
    /**
     * Created when the class loads, so HttpClientConstants.instance and its builder must already
     * be usable at that point.
     */
    private static final PaymentGatewayService paymentGatewayServiceInstance = new PaymentGatewayService();
    private PaymentActivity paymentActivity;
    private PaymentOptionsActivity paymentOptionsActivity;
    /**
     * Opened again at the start of each network method from the activity that method reports to;
     * nothing reads it between calls.
     */
    private SharedPreferences sp;


    public static PaymentGatewayService getInstance(){
        return paymentGatewayServiceInstance;
    }


    /**
     * Each overload only stores the reference, replacing any earlier one; the compiler picks the
     * overload from the argument's static type.
     */
    public void setActivityInstance(PaymentActivity paymentActivity){
        this.paymentActivity = paymentActivity;
    }

    public void setActivityInstance(PaymentOptionsActivity paymentOptionsActivity){
        this.paymentOptionsActivity = paymentOptionsActivity;
    }

    /**
     * Requires setActivityInstance(PaymentActivity) first. The result arrives later on the
     * PaymentActivity, either as payment options built from the token or as an error.
     */
    public void addAmount(double amount){
        sp = paymentActivity.getSharedPreferences("in.net.telneren",Context.MODE_PRIVATE);
        // The header value is the word "telnerenAuthToken", a space, then the stored token.
        String token = "telnerenAuthToken "+ sp.getString("telneren_authToken", "t");
        // A missing user id falls back to 0 and a missing token to "t", so the request is still
        // sent with those values rather than stopping here.
        long userId = sp.getLong("telneren_userId",0);

        // async request to get a transaction token for a wallet top-up
        Call<TransactionTokenDomain> call = paymentGatewayClient.getTxnToken(userId,amount,"Wallet",0L,token);
        // Retrofit runs the request off the main thread and, on Android, delivers these callbacks
        // on the main thread, which is why they can touch the activity directly.
        call.enqueue(new Callback<TransactionTokenDomain>() {
            @Override
            public void onResponse(Call<TransactionTokenDomain> call, Response<TransactionTokenDomain> response) {
                if (response.isSuccessful()){
                    try{
                        TransactionTokenDomain  transactionTokenDomain = response.body();
                        // The 0.0 and "Wallet" values go to the options screen unchanged. A null
                        // body, or any exception thrown while the activity shows the options,
                        // falls into the catch below.
                        paymentActivity.showPaymentOptions(transactionTokenDomain,0.0,"Wallet");
                    }catch (Exception e){
                        paymentActivity.showError("Internal server error");
                    }
                }
                else{
                    // On a 401 only the login screen is opened, through the shared
                    // ValidateUserAuthorization instance; no error text is shown.
                    if (response.code() == 401){
                        ValidateUserAuthorization.instance.navigateLoginUi(paymentActivity.getApplicationContext(), paymentActivity.getApplication());
                    }else{
                        ErrorDomain errorDomain = null;
                        try {
                            // An IOException while reading the error body, or a body that is not
                            // JSON, leaves errorDomain null, which leads to the generic message
                            // below.
                            errorDomain = HttpClientConstants.instance.gson.fromJson(response.errorBody().string(),ErrorDomain.class);
                        } catch (IOException | JsonParseException e) {
                            e.printStackTrace();
                        }
                        // An errorCode of 0 counts as no code, so a parsed body such as
                        // {"errorCode":0} still gets the generic message. Only a non-zero code
                        // shows the server's own errorMessage, in a dialog.
                        if (errorDomain!=null && errorDomain.errorCode != 0){
                            paymentActivity.showErrorDialog(errorDomain.errorMessage);
                        }else {
                            paymentActivity.showError("Internal server error");                       }
                    }
                }
            }

            @Override
            public void onFailure(Call<TransactionTokenDomain> call, Throwable t) {
                // request failed, e.g. no network: show error message
                paymentActivity.showError("Unable to connect to server");
            }
        });
    }

    /**
     * Requires setActivityInstance(PaymentOptionsActivity) first. Every outcome ends on that
     * activity through showWallet, either directly from an SDK callback or after
     * updatePaymentResponse has heard back from the backend.
     */
    public void callPaytmPaymentGateway(TransactionTokenDomain transactionTokenDomain,CustomLoaderDialog customLoaderDialog){
        // invoking Paytm payment gateway
        // The amount is sent as its String.valueOf text, so 150.0 becomes "150.0".
        PaytmOrder paytmOrder = new PaytmOrder(transactionTokenDomain.getOrderId(), transactionTokenDomain.getMerchantId(), transactionTokenDomain.getTxnToken(), String.valueOf(transactionTokenDomain.getAmount()), transactionTokenDomain.getCallbackUrl());
        // The loader is closed before the SDK's checkout screen opens, so it does not stay over
        // the payment page.
        customLoaderDialog.dismiss();
        // Every SDK error callback below shows "Payment failed" and both cancel paths show
        // "Payment cancelled". Only onTransactionResponse reaches the backend.
        TransactionManager transactionManager = new TransactionManager(paytmOrder, new PaytmPaymentTransactionCallback() {
            @Override
            public void onTransactionResponse(Bundle bundle) {
                // Once the transaction is completed, this callback response from paytm payment gateway will notify us about the transaction status
                Map<String, String> paymentResponse = new HashMap<>();
                // Only STATUS is checked. Any other key that is missing from the bundle is put
                // into the map as null.
                String status = bundle != null ? (String) bundle.get("STATUS") : null;
                // A response without a bundle or STATUS is ignored, with no UI update and no
                // server call.
                if (status != null){
                    // validating the payment here
                    paymentOptionsActivity.showUpdatingPayment();
                    // The casts assume each present value is a String; a value of another type
                    // throws ClassCastException. That exception, or any thrown synchronously by
                    // updatePaymentResponse, is reported below as a failed payment.
                    try {
                        // Fifteen keys are copied one to one, under the same names the bundle
                        // uses.
                        paymentResponse.put("STATUS",(String)bundle.get("STATUS"));
                        paymentResponse.put("MID",(String)bundle.get("MID"));
                        paymentResponse.put("CMID",(String)bundle.get("CMID"));
                        paymentResponse.put("ORDERID",(String)bundle.get("ORDERID"));
                        paymentResponse.put("CHECKSUMHASH",(String)bundle.get("CHECKSUMHASH"));
                        paymentResponse.put("TXNAMOUNT",(String)bundle.get("TXNAMOUNT"));
                        paymentResponse.put("BANKNAME",(String)bundle.get("BANKNAME"));
                        paymentResponse.put("TXNID",(String)bundle.get("TXNID"));
                        paymentResponse.put("TXNDATE",(String)bundle.get("TXNDATE"));
                        paymentResponse.put("PAYMENTMODE",(String)bundle.get("PAYMENTMODE"));
                        paymentResponse.put("RESPCODE",(String)bundle.get("RESPCODE"));
                        paymentResponse.put("BANKTXNID",(String)bundle.get("BANKTXNID"));
                        paymentResponse.put("CURRENCY",(String)bundle.get("CURRENCY"));
                        paymentResponse.put("WALLET",(String)bundle.get("WALLET"));
                        paymentResponse.put("RESPMSG",(String)bundle.get("RESPMSG"));
                        updatePaymentResponse(paymentResponse);
                    }catch (Exception e){
                        paymentOptionsActivity.showWallet("Payment failed");
                    }
                }
            }

            @Override
            public void networkNotAvailable() {
                paymentOptionsActivity.showWallet("Payment failed");
            }

            @Override
            public void onErrorProceed(String message) {
                paymentOptionsActivity.showWallet("Payment failed");
            }

            @Override
            public void clientAuthenticationFailed(String message) {
                paymentOptionsActivity.showWallet("Payment failed");
            }

            @Override
            public void someUIErrorOccurred(String message) {
                paymentOptionsActivity.showWallet("Payment failed");
            }

            @Override
            public void onErrorLoadingWebPage(int errorCode, String description, String failingUrl) {
                paymentOptionsActivity.showWallet("Payment failed");
            }

            @Override
            public void onBackPressedCancelTransaction() {
                paymentOptionsActivity.showWallet("Payment cancelled");
            }

            @Override
            public void onTransactionCancel(String message, Bundle bundle) {
                paymentOptionsActivity.showWallet("Payment cancelled");
            }
        });
        // Sets the gateway page address the SDK opens for checkout.
        transactionManager.setShowPaymentUrl("https://securegw.paytm.in/theia/api/v1/showPaymentPage");
        // Hands control to the SDK with the options activity as host; the outcome comes back
        // through the callback object above.
        transactionManager.startTransaction(paymentOptionsActivity, 2);
    }

    /**
     * Sends the gateway's fields to the backend, and takes the shown result from the server's
     * answer, not from the STATUS the SDK reported. It reads paymentOptionsActivity, so that
     * reference must be set even when the method is called directly.
     */
    public void updatePaymentResponse(Map<String, String> paymentResponse) {
        sp = paymentOptionsActivity.getSharedPreferences("in.net.telneren",Context.MODE_PRIVATE);
        String token = "telnerenAuthToken "+ sp.getString("telneren_authToken", "t");
        long userId = sp.getLong("telneren_userId",0);

        // The user id and token come from the same preferences file that addAmount reads; the
        // empty string is passed through as given.
        Call<PaymentStatusUpdateResponse> paymentStatusUpdateResponseCall = paymentGatewayClient.createPayment(paymentResponse,userId,"",token);
        paymentStatusUpdateResponseCall.enqueue(new Callback<PaymentStatusUpdateResponse>() {
            @Override
            public void onResponse(Call<PaymentStatusUpdateResponse> call,
                                   Response<PaymentStatusUpdateResponse> response) {
                if (response.isSuccessful()){
                    try {
                        PaymentStatusUpdateResponse paymentStatusUpdateResponse = response.body();
                        String status = paymentStatusUpdateResponse.getStatus();

                        // Only the exact text "TXN_SUCCESS" counts as success. Putting the literal
                        // first keeps a null status from throwing, so null shows "Payment failed"
                        // like any other value.
                        if ("TXN_SUCCESS".equals(status)) {
                            paymentOptionsActivity.showWallet("Payment successful");
                        }else{
                            paymentOptionsActivity.showWallet("Payment failed");
                        }
                    }catch (Exception e){
                        paymentOptionsActivity.showWallet("Payment failed");
                    }
                }else{
                    // Unlike addAmount, this path does not read the error body: any non-401
                    // failure shows "Internal server error" through showWallet.
                    if (response.code() == 401){
                        ValidateUserAuthorization.instance.navigateLoginUi(paymentOptionsActivity.getApplicationContext(), paymentOptionsActivity.getApplication());
                    }else{
                        paymentOptionsActivity.showWallet("Internal server error");
                    }
                }
            }

            @Override
            public void onFailure(Call<PaymentStatusUpdateResponse> call, Throwable t) {
                paymentOptionsActivity.showWallet("Unable to connect to server");
            }
        });
    }


    /**
     * Its showWallet takes a confetti flag besides the message, while the calls in this class pass
     * only a message to PaymentOptionsActivity.
     */
    public interface walletReloadCallBack{
        void showWallet(String info, boolean showConfetti);
        void showUpdatingPayment();
        void showError(String error);
    }
}
