/*
 * Runs the membership purchase flow for the signed-in user against the backend and the Paytm SDK,
 * and reports each outcome to one of two payment screens. `payMembershipAmount` gets a transaction
 * token and passes it to `PaymentActivity`. `callPaytmPaymentGateway` then runs the SDK
 * transaction from `PaymentOptionsActivity`. On a response, it copies the gateway fields into a
 * map for `updateMembershipPaymentResponse`, which records the payment and membership on the
 * server. `saveUserMembership` is a separate path that saves a membership directly. The matching
 * `setActivityInstance` overload must be called before each path, because callbacks go straight to
 * the stored activity fields.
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

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class UserMembershipService {

    /**
     * Created eagerly as the single instance, so every caller shares the same activity references
     * and clients.
     */
    private static final UserMembershipService userMembershipServiceInstance = new UserMembershipService();
    /**
     * One Retrofit instance built from the shared builder backs both API clients below, which are
     * created once per service.
     */
    private final Retrofit retrofit = HttpClientConstants.instance.builder.build();
    UserClient userClient = retrofit.create(UserClient.class);
    PaytmPaymentGatewayClient paymentGatewayClient = retrofit.create(PaytmPaymentGatewayClient.class);
    /**
     * Used only by `saveUserMembership` and `payMembershipAmount`; it stays null until the
     * matching `setActivityInstance` overload is called.
     */
    private PaymentActivity paymentActivity;
    /**
     * Used only by the gateway transaction and the payment update; it is set through the other
     * `setActivityInstance` overload.
     */
    private PaymentOptionsActivity paymentOptionsActivity;
    /**
     * Reassigned at the start of every request from whichever activity that request uses.
     */
    private SharedPreferences sp;

    public static UserMembershipService getInstance() {
        return userMembershipServiceInstance;
    }

    /**
     * The two overloads are chosen by argument type, so each one fills only its own activity
     * field.
     */
    public void setActivityInstance(PaymentActivity paymentActivity) {
        this.paymentActivity = paymentActivity;
    }

    public void setActivityInstance(PaymentOptionsActivity paymentActivity) {
        this.paymentOptionsActivity = paymentActivity;
    }

    /**
     * Reads the stored user id and token, stamps the id onto the payload, and sends it. The server
     * reply is turned into a call on `PaymentActivity`.
     */
    public void saveUserMembership(UserPaymentDomain userPayment) {
        sp = paymentActivity.getSharedPreferences("in.net.telneren", Context.MODE_PRIVATE);
        // Falls back to 0 when no user id has been saved.
        final long userId = sp.getLong("telneren_userId", 0);
        // The stored token is sent behind a fixed scheme prefix, forming the value passed as the
        // auth argument.
        String authToken = "telnerenAuthToken " + sp.getString("telneren_authToken", "t");
        userPayment.setUserId(userId);
        Call<BalanceDomain> saveUserMembership = userClient.saveUserMembership(userId, userPayment, authToken);
        saveUserMembership.enqueue(new Callback<BalanceDomain>() {
            @Override
            public void onResponse(Call<BalanceDomain> call, Response<BalanceDomain> response) {
                if (response.isSuccessful()) {
                    BalanceDomain balanceDomain = response.body();
                    // A 2xx reply counts as success only when it has a body whose `isMember()` is
                    // true. An empty body or a non-member result is shown as an internal server
                    // error.
                    if (balanceDomain != null && balanceDomain.isMember()) {
                        // Passes `true` as `clearStack`, matching the two-argument `showWallet` in
                        // `walletReloadCallBack`.
                        paymentActivity.showWallet("Successfully added as a Telneren member", true);
                    } else
                        paymentActivity.showError("Internal server error");
                } else {
                    // An unauthorized reply sends the user to the login screen instead of showing
                    // a message.
                    if (response.code() == 401) {
                        ValidateUserAuthorization.instance.navigateLoginUi(paymentActivity.getApplicationContext(), paymentActivity.getApplication());
                    } else {
                        ErrorDomain errorDomain = null;
                        try {
                            // Reads the error body as JSON. On an IO or parse error, `errorDomain`
                            // stays null and the generic message is used below.
                            errorDomain = HttpClientConstants.instance.gson.fromJson(response.errorBody().string(), ErrorDomain.class);
                        } catch (IOException | JsonParseException e) {
                            e.printStackTrace();
                        }
                        // An `errorCode` of 0 is treated as carrying no usable server message.
                        if (errorDomain != null && errorDomain.errorCode != 0)
                            paymentActivity.showError(errorDomain.errorMessage);
                        else
                            paymentActivity.showError("Internal server error");
                    }
                }
            }

            @Override
            public void onFailure(Call<BalanceDomain> call, Throwable t) {
                String message = "";
                // A message containing "Unable to resolve" (typical of a failed host lookup) is
                // shown as a connectivity problem. Any other failure gets the generic server
                // message.
                if (t.getMessage() != null && t.getMessage().contains("Unable to resolve"))
                    message = "Can't reach Telneren network. Please check your internet connection";
                else
                    message = "Unable to connect to server";

                paymentActivity.showError(message);
            }
        });
    }

    /**
     * `amount` is what the token request charges. `total` is only handed on to
     * `showPaymentOptions`, so the two can differ.
     */
    public void payMembershipAmount(long planId, double total, double amount) {
        sp = paymentActivity.getSharedPreferences("in.net.telneren", Context.MODE_PRIVATE);
        String authToken = "telnerenAuthToken " + sp.getString("telneren_authToken", "t");
        final long userId = sp.getLong("telneren_userId", 0);
        // Asks the gateway client for a transaction token tagged "Membership" with the chosen
        // `planId`.
        Call<TransactionTokenDomain> walletReLoadPayment = paymentGatewayClient.getTxnToken(userId, amount, "Membership", planId, authToken);
        walletReLoadPayment.enqueue(new Callback<TransactionTokenDomain>() {
            @Override
            public void onResponse(Call<TransactionTokenDomain> call, Response<TransactionTokenDomain> response) {
                if (response.isSuccessful()) {
                    // Any exception thrown while handing the token to the activity is reported as
                    // an internal server error.
                    try {
                        TransactionTokenDomain tokenDomain = response.body();
                        paymentActivity.showPaymentOptions(tokenDomain, total, "Membership");
                    } catch (Exception e) {
                        e.printStackTrace();
                        paymentActivity.showError("Internal server error");
                    }
                } else {
                    if (response.code() == 401) {
                        ValidateUserAuthorization.instance.navigateLoginUi(paymentActivity.getApplicationContext(), paymentActivity.getApplication());
                    } else {
                        ErrorDomain errorDomain = null;
                        try {
                            errorDomain = HttpClientConstants.instance.gson.fromJson(response.errorBody().string(), ErrorDomain.class);
                        } catch (IOException | JsonParseException e) {
                            e.printStackTrace();
                        }
                        // Server-supplied errors here go to `showErrorDialog`, while the generic
                        // fallback uses `showError`.
                        if (errorDomain != null && errorDomain.errorCode != 0)
                            paymentActivity.showErrorDialog(errorDomain.errorMessage);
                        else
                            paymentActivity.showError("Internal server error");
                    }
                }
            }

            @Override
            public void onFailure(Call<TransactionTokenDomain> call, Throwable t) {
                // Unlike `saveUserMembership`, this does not separate host-lookup failures from
                // other failures.
                paymentActivity.showError("Unable to connect to server");
            }
        });
    }

    /**
     * Builds an order from the token's fields and starts an SDK transaction. Every SDK callback
     * ends in a `showWallet` message on `PaymentOptionsActivity`, except a non-null response,
     * which goes on to the server update.
     */
    public void callPaytmPaymentGateway(TransactionTokenDomain tokenDomain, double total) {
        // The amount is passed as text via `String.valueOf`, so a `double` of 499 becomes "499.0".
        PaytmOrder paytmOrder = new PaytmOrder(tokenDomain.getOrderId(), tokenDomain.getMerchantId(), tokenDomain.getTxnToken(), String.valueOf(tokenDomain.getAmount()), tokenDomain.getCallbackUrl());
        TransactionManager transactionManager = new TransactionManager(paytmOrder, new PaytmPaymentTransactionCallback() {
            // UI errors, network loss, error-proceed, auth failure and page-load errors all show
            // the same "Payment failed" message.
            @Override
            public void someUIErrorOccurred(String message) {
                paymentOptionsActivity.showWallet("Payment failed");
            }

            @Override
            public void onTransactionResponse(Bundle bundle) {
                // A null bundle is treated as a failed payment.
                if (bundle != null) {
                    // Shows the updating state before the server call, which finishes later on its
                    // own callback.
                    paymentOptionsActivity.showUpdatingPayment();
                    try {
                        Log.d("LOG", "Bundle keySet : " + bundle.keySet());
                        // Each listed key is copied from the bundle as a `String`; a key absent
                        // from the bundle is stored as a null value in this `HashMap`.
                        Map<String, String> paymentResponse = new HashMap<String, String>();
                        paymentResponse.put("STATUS", ((String) bundle.get("STATUS")));
                        paymentResponse.put("MID", (String) bundle.get("MID"));
                        paymentResponse.put("ORDERID", (String) bundle.get("ORDERID"));
                        paymentResponse.put("CHECKSUMHASH", (String) bundle.get("CHECKSUMHASH"));
                        paymentResponse.put("TXNAMOUNT", (String) bundle.get("TXNAMOUNT"));
                        paymentResponse.put("BANKNAME", (String) bundle.get("BANKNAME"));
                        paymentResponse.put("TXNID", (String) bundle.get("TXNID"));
                        paymentResponse.put("TXNDATE", (String) bundle.get("TXNDATE"));
                        paymentResponse.put("PAYMENTMODE", (String) bundle.get("PAYMENTMODE"));
                        paymentResponse.put("RESPCODE", (String) bundle.get("RESPCODE"));
                        paymentResponse.put("BANKTXNID", (String) bundle.get("BANKTXNID"));
                        paymentResponse.put("CURRENCY", (String) bundle.get("CURRENCY"));
                        paymentResponse.put("WALLET", (String) bundle.get("WALLET"));
                        paymentResponse.put("RESPMSG", (String) bundle.get("RESPMSG"));
                        // `total` from the caller travels unchanged into the server update.
                        updateMembershipPaymentResponse(paymentResponse, total);
                    } catch (Exception e) {
                        e.printStackTrace();
                        paymentOptionsActivity.showWallet("Internal server error");
                    }
                } else
                    paymentOptionsActivity.showWallet("Payment failed");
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

            // A back press and an explicit cancel both show "Payment cancelled", not a failure.
            @Override
            public void onBackPressedCancelTransaction() {
                paymentOptionsActivity.showWallet("Payment cancelled");
            }

            @Override
            public void onTransactionCancel(String message, Bundle bundle) {
                paymentOptionsActivity.showWallet("Payment cancelled");
            }
        });
        transactionManager.setShowPaymentUrl("https://securegw.paytm.in/theia/api/v1/showPaymentPage");
        // Starts the transaction from the options activity with request code 2.
        transactionManager.startTransaction(paymentOptionsActivity, 2);
    }

    /**
     * Sends the gateway response map with the user id and `total`. The result is reported through
     * `showWallet` on `PaymentOptionsActivity`, even for errors.
     */
    public void updateMembershipPaymentResponse(Map<String, String> paymentResponse, double total) {
        sp = paymentOptionsActivity.getSharedPreferences("in.net.telneren", Context.MODE_PRIVATE);
        String authToken = "telnerenAuthToken " + sp.getString("telneren_authToken", "t");
        final long userId = sp.getLong("telneren_userId", 0);
        Call<BalanceDomain> updateMembershipPayment = paymentGatewayClient.updateMembershipPayment(paymentResponse, userId, total, authToken);
        updateMembershipPayment.enqueue(new Callback<BalanceDomain>() {
            @Override
            public void onResponse(Call<BalanceDomain> call, Response<BalanceDomain> response) {
                if (response.isSuccessful()) {
                    BalanceDomain balanceDomain = response.body();
                    // As in `saveUserMembership`, success needs a non-null body with `isMember()`
                    // true.
                    if (balanceDomain != null && balanceDomain.isMember()) {
                        paymentOptionsActivity.showWallet("Successfully added as a Telneren member");
                    } else
                        paymentOptionsActivity.showWallet("Internal server error");
                } else {
                    if (response.code() == 401) {
                        ValidateUserAuthorization.instance.navigateLoginUi(paymentOptionsActivity.getApplicationContext(), paymentOptionsActivity.getApplication());
                    } else {
                        ErrorDomain errorDomain = null;
                        try {
                            errorDomain = HttpClientConstants.instance.gson.fromJson(response.errorBody().string(), ErrorDomain.class);
                        } catch (IOException | JsonParseException e) {
                            e.printStackTrace();
                        }
                        // A non-zero `errorCode` shows the server's message; otherwise the generic
                        // internal error is shown.
                        if (errorDomain != null && errorDomain.errorCode != 0)
                            paymentOptionsActivity.showWallet(errorDomain.errorMessage);
                        else
                            paymentOptionsActivity.showWallet("Internal server error");
                    }
                }
            }

            @Override
            public void onFailure(Call<BalanceDomain> call, Throwable t) {
                // Any transport failure shows the same connection message.
                paymentOptionsActivity.showWallet("Unable to connect to server");
            }
        });
    }

    /**
     * Callback contract for payment screens. `showWallet` takes a flag for clearing the back
     * stack.
     */
    public interface walletReloadCallBack {
        void showWallet(String message, boolean clearStack);

        void showError(String message);

        void showUpdatingPayment();
    }
}
