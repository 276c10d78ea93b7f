/*
 * Runs the security-deposit payment flow. It records a deposit with the server, gets a gateway
 * transaction token, launches the Paytm SDK checkout, and then reports the gateway result back to
 * the server. One shared instance holds the Retrofit clients and two activity references, and each
 * must be set through setActivityInstance before the methods that use it. saveUserSecurityDeposit
 * and paySecurityDepositAmount report to PaymentActivity, while callPaytmPaymentGateway and
 * updateSecurityDepositPaymentResponse report to PaymentOptionsActivity. Each request reads the
 * user id and token from the same private preferences and handles its result later in a Retrofit
 * callback, where a 401 sends the user to login.
 */
package in.net.telneren.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.JsonParseException;
import com.paytm.pgsdk.PaytmOrder;
import com.paytm.pgsdk.PaytmPaymentTransactionCallback;
import com.paytm.pgsdk.TransactionManager;

import in.net.telneren.activity.PaymentActivity;
import in.net.telneren.activity.PaymentOptionsActivity;
import in.net.telneren.client.PaytmPaymentGatewayClient;
import in.net.telneren.client.UserClient;
import in.net.telneren.constants.HttpClientConstants;
import in.net.telneren.domain.BalanceDomain;
import in.net.telneren.domain.ErrorDomain;
import in.net.telneren.domain.TransactionTokenDomain;
import in.net.telneren.domain.UserPaymentDomain;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class UserSecurityDepositService {

    /**
     * The singleton is created eagerly when the class loads. The constructor is public, so any
     * other instance gets its own clients and its own unset activity references.
     */
    private static final UserSecurityDepositService userSecurityDepositServiceInstance = new UserSecurityDepositService();
    /**
     * Built once from the shared builder, so both clients use the same base configuration.
     */
    private final Retrofit retrofit;
    UserClient userClient;
    PaytmPaymentGatewayClient paymentGatewayClient;
    /**
     * Each request method reassigns this field from its activity's preferences, so it holds
     * whichever preferences were read last.
     */
    private SharedPreferences sp;

    /**
     * This stays null until setActivityInstance(PaymentActivity) runs, and the first two request
     * methods dereference it right away.
     */
    private PaymentActivity paymentActivity;
    /**
     * The gateway methods read this; they throw NullPointerException if the matching setter has
     * not been called.
     */
    private PaymentOptionsActivity paymentOptionsActivity;

    public UserSecurityDepositService() {
        retrofit = HttpClientConstants.instance.builder.build();
        userClient = retrofit.create(UserClient.class);
        paymentGatewayClient = retrofit.create(PaytmPaymentGatewayClient.class);
    }

    public static UserSecurityDepositService getInstance() {
        return userSecurityDepositServiceInstance;
    }

    /**
     * The overload is picked by the argument's static type, so each activity registers only its
     * own field.
     */
    public void setActivityInstance(PaymentActivity paymentActivity) {
        this.paymentActivity = paymentActivity;
    }

    public void setActivityInstance(PaymentOptionsActivity paymentOptionsActivity) {
        this.paymentOptionsActivity = paymentOptionsActivity;
    }

    /**
     * The user id from preferences overwrites any id already in paymentDomain. A missing id
     * becomes 0, and a missing token becomes "telnerenAuthToken t".
     */
    public void saveUserSecurityDeposit(UserPaymentDomain paymentDomain) {
        sp = paymentActivity.getSharedPreferences("in.net.telneren", Context.MODE_PRIVATE);
        long userId = sp.getLong("telneren_userId", 0L);
        String authValue = "telnerenAuthToken " + sp.getString("telneren_authToken", "t");
        // This keeps the body's user id equal to the path id sent in the same request.
        paymentDomain.setUserId(userId);
        userClient.saveUserSecurityDeposit(userId, paymentDomain, authValue).enqueue(new Callback<BalanceDomain>() {
            @Override
            public void onResponse(Call<BalanceDomain> call, Response<BalanceDomain> response) {
                if (response.isSuccessful()) {
                    BalanceDomain balanceDomain = response.body();
                    // A 2xx reply counts as success only when the body exists and reports the
                    // deposit as paid; any other 2xx reply is shown as a generic error.
                    if (balanceDomain != null && balanceDomain.isPaidSecurityDeposit()) {
                        paymentActivity.showWallet("Security Deposit paid successfully", true);
                    } else {
                        paymentActivity.showError("Internal server error");
                    }
                } else if (response.code() == 401) {
                    ValidateUserAuthorization.instance.navigateLoginUi(paymentActivity.getApplicationContext(), paymentActivity.getApplication());
                } else {
                    ErrorDomain errorDomain = null;
                    try {
                        // This parses the error body as JSON into ErrorDomain; if reading or
                        // parsing fails, errorDomain stays null.
                        errorDomain = HttpClientConstants.instance.gson.fromJson(Objects.requireNonNull(response.errorBody()).string(), ErrorDomain.class);
                    } catch (IOException | JsonParseException e) {
                        e.printStackTrace();
                    }
                    // An errorCode of 0 is treated as carrying no usable server message, so the
                    // generic text is shown instead.
                    if (errorDomain != null && errorDomain.errorCode != 0) {
                        paymentActivity.showError(errorDomain.errorMessage);
                    } else {
                        paymentActivity.showError("Internal server error");
                    }
                }
            }

            @Override
            public void onFailure(Call<BalanceDomain> call, Throwable throwable) {
                // A message containing "Unable to resolve", as in a host lookup failure, gets the
                // connectivity hint. A null message or any other message gets the generic text.
                String errorMessage = throwable.getMessage() != null && throwable.getMessage().contains("Unable to resolve") ? "Can't reach Telneren network. Please check your internet connection" : "Unable to connect to server";
                paymentActivity.showError(errorMessage);
            }
        });
    }

    /**
     * Only amount goes to the gateway token request. amountByWallet is passed unchanged to
     * showPaymentOptions and is not used in the request.
     */
    public void paySecurityDepositAmount(long depositId, double amountByWallet, double amount) {
        sp = paymentActivity.getSharedPreferences("in.net.telneren", Context.MODE_PRIVATE);
        String authValue = "telnerenAuthToken " + sp.getString("telneren_authToken", "t");
        long userId = sp.getLong("telneren_userId", 0L);
        // The "Security Deposit" label and depositId travel with the token request. The same label
        // is handed to the activity on success.
        paymentGatewayClient.getTxnToken(userId, amount, "Security Deposit", depositId, authValue).enqueue(new Callback<TransactionTokenDomain>() {
            @Override
            public void onResponse(Call<TransactionTokenDomain> call, Response<TransactionTokenDomain> response) {
                if (response.isSuccessful()) {
                    try {
                        TransactionTokenDomain transactionTokenDomain = response.body();
                        // The body is passed on even if it is null. The catch block only covers
                        // exceptions thrown while building or showing the options.
                        paymentActivity.showPaymentOptions(transactionTokenDomain, amountByWallet, "Security Deposit");
                    } catch (Exception e) {
                        e.printStackTrace();
                        paymentActivity.showError("Internal server error");
                    }
                } else if (response.code() == 401) {
                    ValidateUserAuthorization.instance.navigateLoginUi(paymentActivity.getApplicationContext(), paymentActivity.getApplication());
                } else {
                    ErrorDomain errorDomain = null;
                    try {
                        errorDomain = HttpClientConstants.instance.gson.fromJson(Objects.requireNonNull(response.errorBody()).string(), ErrorDomain.class);
                    } catch (IOException | JsonParseException e) {
                        e.printStackTrace();
                    }
                    if (errorDomain != null && errorDomain.errorCode != 0) {
                        // Unlike the other error branches, a server-supplied message here is shown
                        // as a dialog.
                        paymentActivity.showErrorDialog(errorDomain.errorMessage);
                    } else {
                        paymentActivity.showError("Internal server error");
                    }
                }
            }

            @Override
            public void onFailure(Call<TransactionTokenDomain> call, Throwable throwable) {
                // Unlike saveUserSecurityDeposit, this does not separate host lookup failures from
                // other failures.
                paymentActivity.showError("Unable to connect to server");
            }
        });
    }

    @SuppressWarnings("deprecation")
    public void callPaytmPaymentGateway(TransactionTokenDomain transactionTokenDomain, double amountByWallet) {
        // The order is built entirely from the server-issued token fields, with the amount
        // converted to its string form.
        PaytmOrder paytmOrder = new PaytmOrder(transactionTokenDomain.getOrderId(), transactionTokenDomain.getMerchantId(), transactionTokenDomain.getTxnToken(), String.valueOf(transactionTokenDomain.getAmount()), transactionTokenDomain.getCallbackUrl());
        TransactionManager transactionManager = new TransactionManager(paytmOrder, new PaytmPaymentTransactionCallback() {
            @Override
            public void someUIErrorOccurred(String message) {
                // Every SDK error callback maps to "Payment failed", and both cancel paths map to
                // "Payment cancelled", so the activity only ever sees a message.
                paymentOptionsActivity.showWallet("Payment failed");
            }

            @Override
            public void onTransactionResponse(Bundle bundle) {
                if (bundle != null) {
                    // The updating state is shown before the server call, because that call
                    // completes asynchronously.
                    paymentOptionsActivity.showUpdatingPayment();
                    try {
                        Log.d("LOG", "Bundle keySet : " + bundle.keySet());
                        // Only these named keys are copied, and a missing key stores a null value.
                        // A value that is not a String throws ClassCastException, which the catch
                        // block below turns into an error message.
                        Map<String, String> paytmResponse = new HashMap<>();
                        paytmResponse.put("STATUS", (String) bundle.get("STATUS"));
                        paytmResponse.put("MID", (String) bundle.get("MID"));
                        paytmResponse.put("ORDERID", (String) bundle.get("ORDERID"));
                        paytmResponse.put("CHECKSUMHASH", (String) bundle.get("CHECKSUMHASH"));
                        paytmResponse.put("TXNAMOUNT", (String) bundle.get("TXNAMOUNT"));
                        paytmResponse.put("BANKNAME", (String) bundle.get("BANKNAME"));
                        paytmResponse.put("TXNID", (String) bundle.get("TXNID"));
                        paytmResponse.put("TXNDATE", (String) bundle.get("TXNDATE"));
                        paytmResponse.put("PAYMENTMODE", (String) bundle.get("PAYMENTMODE"));
                        paytmResponse.put("RESPCODE", (String) bundle.get("RESPCODE"));
                        paytmResponse.put("BANKTXNID", (String) bundle.get("BANKTXNID"));
                        paytmResponse.put("CURRENCY", (String) bundle.get("CURRENCY"));
                        paytmResponse.put("WALLET", (String) bundle.get("WALLET"));
                        paytmResponse.put("RESPMSG", (String) bundle.get("RESPMSG"));
                        // amountByWallet becomes the amount argument of the server update, so the
                        // wallet portion chosen before checkout reaches the server unchanged.
                        updateSecurityDepositPaymentResponse(paytmResponse, amountByWallet);
                    } catch (Exception e) {
                        e.printStackTrace();
                        paymentOptionsActivity.showWallet("Internal server error");
                    }
                } else {
                    paymentOptionsActivity.showWallet("Payment failed");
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
        // The payment page URL must be set before startTransaction, which launches the checkout
        // from the options activity.
        transactionManager.setShowPaymentUrl("https://securegw.paytm.in/theia/api/v1/showPaymentPage");
        // The checkout is started with request code 2.
        transactionManager.startTransaction(paymentOptionsActivity, 2);
    }

    /**
     * The amount parameter receives the amountByWallet value forwarded from
     * callPaytmPaymentGateway, not the gateway amount.
     */
    public void updateSecurityDepositPaymentResponse(Map<String, String> paymentParams, double amount) {
        sp = paymentOptionsActivity.getSharedPreferences("in.net.telneren", Context.MODE_PRIVATE);
        String authValue = "telnerenAuthToken " + sp.getString("telneren_authToken", "t");
        long userId = sp.getLong("telneren_userId", 0L);
        paymentGatewayClient.updateSecurityDepositPayment(paymentParams, userId, amount, authValue).enqueue(new Callback<BalanceDomain>() {
            @Override
            public void onResponse(Call<BalanceDomain> call, Response<BalanceDomain> response) {
                if (response.isSuccessful()) {
                    BalanceDomain balanceDomain = response.body();
                    // Unlike saveUserSecurityDeposit, any non-null body counts as success, and the
                    // paid flag is not checked here.
                    if (balanceDomain != null) {
                        sp = paymentOptionsActivity.getSharedPreferences("in.net.telneren", Context.MODE_PRIVATE);
                        paymentOptionsActivity.showWallet("Security Deposit paid successfully");
                    } else {
                        paymentOptionsActivity.showWallet("Internal server error");
                    }
                } else if (response.code() == 401) {
                    ValidateUserAuthorization.instance.navigateLoginUi(paymentOptionsActivity.getApplicationContext(), paymentOptionsActivity.getApplication());
                } else {
                    ErrorDomain errorDomain = null;
                    try {
                        errorDomain = HttpClientConstants.instance.gson.fromJson(Objects.requireNonNull(response.errorBody()).string(), ErrorDomain.class);
                    } catch (IOException | JsonParseException e) {
                        e.printStackTrace();
                    }
                    if (errorDomain != null && errorDomain.errorCode != 0) {
                        // In this flow, server errors are also shown through showWallet instead of
                        // showError.
                        paymentOptionsActivity.showWallet(errorDomain.errorMessage);
                    } else {
                        paymentOptionsActivity.showWallet("Internal server error");
                    }
                }
            }

            @Override
            public void onFailure(Call<BalanceDomain> call, Throwable throwable) {
                paymentOptionsActivity.showWallet("Unable to connect to server");
            }
        });
    }

    /**
     * These signatures match the calls made on PaymentActivity above: a two-argument showWallet
     * that carries the paid flag, plus showError.
     */
    public interface walletReloadCallBack {
        void showWallet(String message, boolean paidSecurityDeposit);

        void showUpdatingPayment();

        void showError(String msg);
    }
}
