/*
 * Loads, saves and deletes the user's subscriptions and runs the paid subscription flow against
 * the backend through Retrofit, sending each result to whichever screen last registered itself.
 * Each request method reads the user id and auth token from the screen's shared preferences and
 * enqueues an asynchronous call, and its callback updates that same screen. A caller must register
 * the matching screen through a setter before calling the method that uses it, because the methods
 * dereference those fields without a null check. Payment runs in three steps:
 * paySubscriptionAmount fetches a transaction token, callPaytmPaymentGateway starts the Paytm SDK
 * with it, and the SDK response goes to updateSubscriptionPaymentResponse for the backend to
 * record. Every call handles its answer the same way: success updates the screen, 401 sends the
 * user to login, and any other status shows the server's ErrorDomain message or a generic one.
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
import in.net.telneren.activity.SubscriptionActivity;
import in.net.telneren.client.PaytmPaymentGatewayClient;
import in.net.telneren.client.UserClient;
import in.net.telneren.constants.HttpClientConstants;
import in.net.telneren.domain.AreaDomain;
import in.net.telneren.domain.AvailableAndAvailedSubscriptionDomain;
import in.net.telneren.domain.ErrorDomain;
import in.net.telneren.domain.SubscriptionDomain;
import in.net.telneren.domain.TransactionTokenDomain;
import in.net.telneren.domain.UserPaymentDomain;
import in.net.telneren.fragment.AvailedSubscriptionFragment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class UserSubscriptionService {

    /**
     * Created eagerly, so every caller of getInstance shares one object, and with it one set of
     * screen references and one pair of API clients.
     */
    private static final UserSubscriptionService userSubscriptionServiceInstance = new UserSubscriptionService();
    /**
     * Built once from the shared builder, so both clients below use the same base configuration.
     */
    private final Retrofit retrofit = HttpClientConstants.instance.builder.build();
    UserClient userClient = retrofit.create(UserClient.class);
    PaytmPaymentGatewayClient paymentGatewayClient = retrofit.create(PaytmPaymentGatewayClient.class);
    /**
     * Each screen field holds only the most recently registered screen, and each setter overwrites
     * the previous one.
     */
    private SubscriptionActivity subscriptionActivity;
    private AvailedSubscriptionFragment availedSubscriptionFragment;
    private PaymentActivity paymentActivity;
    /**
     * Reassigned at the start of every request method and read again inside the callbacks to store
     * the returned amount; every method opens the same preferences file name.
     */
    private SharedPreferences sp;
    private PaymentOptionsActivity paymentOptionsActivity;

    public static UserSubscriptionService getInstance () {
        return userSubscriptionServiceInstance;
    }

    /**
     * The three setActivityInstance overloads are chosen by the static type of the argument, and
     * each fills only its own field.
     */
    public void setActivityInstance(SubscriptionActivity subscriptionActivity) {
        this.subscriptionActivity = subscriptionActivity;
    }

    public void setActivityInstance(PaymentActivity paymentActivity) {
        this.paymentActivity = paymentActivity;
    }

    public void setFragmentInstance(AvailedSubscriptionFragment availedSubscriptionFragment) {
        this.availedSubscriptionFragment = availedSubscriptionFragment;
    }

    public void setActivityInstance(PaymentOptionsActivity paymentOptionsActivity) {
        this.paymentOptionsActivity = paymentOptionsActivity;
    }

    /**
     * Requires a SubscriptionActivity registered beforehand, and on every outcome reports back
     * only to that activity.
     */
    public void getSubscriptions() {
        sp = subscriptionActivity.getSharedPreferences("in.net.telneren",
                Context.MODE_PRIVATE);
        // A missing id falls back to 0, as it does after navigateLoginUi has cleared the
        // preferences; the token falls back to "t" in the same way.
        long userId = sp.getLong("telneren_userId", 0);
        // Header format is the prefix, a space, then the stored token, e.g. "telnerenAuthToken abc".
        String authToken = "telnerenAuthToken " + sp.getString("telneren_authToken","t");

        userClient.getSubscriptions(userId,authToken).enqueue(new Callback<AvailableAndAvailedSubscriptionDomain>() {

            @Override
            public void onResponse(Call<AvailableAndAvailedSubscriptionDomain> call, Response<AvailableAndAvailedSubscriptionDomain> response) {
                // isSuccessful covers only 2xx codes, so 401 and every other status fall through
                // to the branches below.
                if(response.isSuccessful()) {
                    if(response.body() != null){
                        // The body is serialised to JSON and parsed back into a new object before
                        // its three lists reach the view pager.
                        String json = HttpClientConstants.instance.gson.toJson(response.body());
                        AvailableAndAvailedSubscriptionDomain availableAndAvailedSubscriptionDomain = HttpClientConstants.instance.gson.fromJson(json, AvailableAndAvailedSubscriptionDomain.class);
                        subscriptionActivity.setupViewPager(availableAndAvailedSubscriptionDomain.getAvailableSubscripton(), availableAndAvailedSubscriptionDomain.getAvailedSubscription(), availableAndAvailedSubscriptionDomain.getAreas());
                    }

                    else{
                        // With an empty body the error is shown, and the view pager is still built
                        // with three empty lists so the screen has something to show.
                        subscriptionActivity.showError("Internal server error");
                        subscriptionActivity.setupViewPager(new ArrayList<> (), new ArrayList<> (), new ArrayList<> ());
                    }
                }
                else if (response.code() == 401){
                    // A 401 clears the stored session and opens the login screen, and this screen
                    // gets no error message of its own.
                    ValidateUserAuthorization.instance.navigateLoginUi(subscriptionActivity.getApplicationContext(),subscriptionActivity.getApplication ());
                } else {
                    // It stays null if the error body cannot be read or parsed, and then the
                    // generic message is shown.
                    ErrorDomain errorDomain = null;
                    try {
                        errorDomain = HttpClientConstants.instance.gson.fromJson(response.errorBody().string(),
                                ErrorDomain.class);
                    } catch (IOException | JsonParseException e) {
                        e.printStackTrace();
                    }
                    // An ErrorDomain whose errorCode is 0 counts as carrying no usable error, so
                    // the generic text is used in its place.
                    if (errorDomain != null && errorDomain.errorCode != 0) {
                        subscriptionActivity.showError(errorDomain.errorMessage);
                    } else {
                        subscriptionActivity.showError("Internal server error");
                    }
                }
            }

            @Override
            public void onFailure(Call<AvailableAndAvailedSubscriptionDomain> call, Throwable t) {
                String errMsg = "Unable to connect to server";
                // A failure whose message contains "Unable to resolve" gets the connectivity hint,
                // and every other network failure gets the plain message.
                if (t.getMessage() != null && t.getMessage().contains("Unable to resolve")) {
                    errMsg = "Can't reach Telneren network. Please check your internet connection";
                }
                subscriptionActivity.showError(errMsg);
            }
        });
    }

    /**
     * Requires a registered PaymentActivity, and it changes the caller's object by writing the
     * stored user id into it before sending.
     */
    public void saveUserSubscriptions(UserPaymentDomain  userPaymentDomain) {
        sp = paymentActivity.getSharedPreferences("in.net.telneren",
                Context.MODE_PRIVATE);
        long userId = sp.getLong("telneren_userId", 0);
        String authToken = "telnerenAuthToken " + sp.getString("telneren_authToken","t");
        // The id from preferences replaces any user id already set on the object.
        userPaymentDomain.setUserId(userId);

        userClient.saveUserSubscriptions(userId, userPaymentDomain, authToken).enqueue(new Callback<String>() {

            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if(response.isSuccessful()) {
                    // The response body is stored as text under "telneren_amount"; a null body is
                    // stored as the string "null" because of String.valueOf.
                    sp.edit().putString("telneren_amount",String.valueOf(response.body())).apply();
                    paymentActivity.showSubscription ("You have successfully opted membership",true);

                }
                else if (response.code() == 401){
                    ValidateUserAuthorization.instance.navigateLoginUi(paymentActivity.getApplicationContext(),paymentActivity.getApplication ());
                }
                else {
                    ErrorDomain errorDomain = null;
                    try {
                        errorDomain = HttpClientConstants.instance.gson.fromJson(response.errorBody().string(),
                                ErrorDomain.class);
                    } catch (IOException | JsonParseException e) {
                        e.printStackTrace();
                    }
                    if (errorDomain != null && errorDomain.errorCode != 0) {
                        // A server error that carries a code is shown as a dialog, while the
                        // generic fallback goes through showError.
                        paymentActivity.showErrorDialog(errorDomain.errorMessage);
                    } else {
                        paymentActivity.showError("Internal server error");
                    }
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                String errMsg = "Unable to connect to server";
                if (t.getMessage() != null && t.getMessage().contains("Unable to resolve")) {
                    errMsg = "Can't reach Telneren network. Please check your internet connection";
                }
                paymentActivity.showError(errMsg);
            }
        });
    }

    /**
     * Requires a registered fragment that is still attached, since getActivity supplies both the
     * preferences and the context.
     */
    public void deleteSubscription(long subscriptionId) {
        sp = availedSubscriptionFragment.getActivity ().getSharedPreferences("in.net.telneren",
                Context.MODE_PRIVATE);
        // The application context is captured now, so the 401 branch does not need the fragment's
        // activity when the callback runs.
        final Context context = availedSubscriptionFragment.getActivity ().getApplicationContext();
        long userId = sp.getLong("telneren_userId", 0);
        String authToken = "telnerenAuthToken " + sp.getString("telneren_authToken","t");

        userClient.deleteSubscription(userId,subscriptionId,authToken).enqueue(new Callback<String>() {

            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if(response.isSuccessful()) {
                    sp.edit().putString("telneren_amount",String.valueOf(response.body())).apply();
                    availedSubscriptionFragment.showSubscription ("Your membership has ended",true);

                }
                else if (response.code() == 401){
                    // The application context is passed for both arguments, which works because
                    // navigateLoginUi starts the login activity with FLAG_ACTIVITY_NEW_TASK.
                    ValidateUserAuthorization.instance.navigateLoginUi(context,context);
                }
                else {
                    ErrorDomain errorDomain = null;
                    try {
                        errorDomain = HttpClientConstants.instance.gson.fromJson(response.errorBody().string(),
                                ErrorDomain.class);
                    } catch (IOException | JsonParseException e) {
                        e.printStackTrace();
                    }
                    if (errorDomain != null && errorDomain.errorCode != 0) {
                        availedSubscriptionFragment.showError(errorDomain.errorMessage);
                    } else {
                        availedSubscriptionFragment.showError("Internal server error");
                    }
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                String errMsg = "Unable to connect to server";
                if (t.getMessage() != null && t.getMessage().contains("Unable to resolve")) {
                    errMsg = "Can't reach Telneren network. Please check your internet connection";
                }
                availedSubscriptionFragment.showError(errMsg);
            }
        });
    }

    /**
     * Only remainingPaymentAmount is sent when asking for the token, and walletDeduction is passed
     * along to the payment options screen unchanged.
     */
    public void paySubscriptionAmount(long subscriptionId, double walletDeduction, double remainingPaymentAmount) {
        sp = paymentActivity.getSharedPreferences("in.net.telneren",
                Context.MODE_PRIVATE);
        String authToken = "telnerenAuthToken " + sp.getString("telneren_authToken","t");
        long userId = sp.getLong("telneren_userId", 0);
        paymentGatewayClient.getTxnToken(userId, remainingPaymentAmount, "Subscription", subscriptionId,authToken).enqueue(new Callback<TransactionTokenDomain>() {
            @Override
            public void onResponse(Call<TransactionTokenDomain> call, Response<TransactionTokenDomain> response) {
                if(response.isSuccessful()) {
                    // Any exception raised while handing the token to the screen is caught and
                    // turned into the generic error.
                    try {
                        TransactionTokenDomain transactionTokenObj = response.body();
                        paymentActivity.showPaymentOptions ( transactionTokenObj, walletDeduction, "Subscription");

                    } catch (Exception e) {
                        e.printStackTrace();
                        paymentActivity.showError("Internal server error");
                    }
                }
                else if (response.code() == 401){
                    ValidateUserAuthorization.instance.navigateLoginUi(paymentActivity.getApplicationContext(),paymentActivity.getApplication ());
                }
                else{
                    ErrorDomain errorDomain = null;
                    try {
                        errorDomain = HttpClientConstants.instance.gson.fromJson(response.errorBody().string(),
                                ErrorDomain.class);
                    } catch (IOException | JsonParseException e) {
                        e.printStackTrace();
                    }
                    if (errorDomain != null && errorDomain.errorCode != 0) {
                        paymentActivity.showErrorDialog(errorDomain.errorMessage);
                    } else {
                        paymentActivity.showError("Internal server error");
                    }
                }
            }

            @Override
            public void onFailure(Call<TransactionTokenDomain> call, Throwable t) {
                // Unlike the other calls, every failure here gets the same message whatever its
                // cause.
                paymentActivity.showError("Unable to connect to server");
            }
        });
    }

    /**
     * Requires a registered PaymentOptionsActivity, and walletDeduction is held by the callback
     * until the SDK reports back. The amount reaches the order through String.valueOf(double), so
     * 100 becomes "100.0" and 99.5 becomes "99.5".
     */
    public void callPaytmPaymentGateway(TransactionTokenDomain transactionTokenObj, double walletDeduction){
        //Call Paytm
        PaytmOrder order = new PaytmOrder(transactionTokenObj.getOrderId(), transactionTokenObj.getMerchantId(), transactionTokenObj.getTxnToken(), String.valueOf(transactionTokenObj.getAmount()), transactionTokenObj.getCallbackUrl());
        TransactionManager transactionManager = new TransactionManager(order, new PaytmPaymentTransactionCallback() {
            @Override
            public void onTransactionResponse(Bundle bundle) {
                // getString is given the raw value as its default, so the log line shows STATUS
                // however it is stored, or null when there is no bundle.
                Log.d("LOG", "In Response : " + (bundle != null ? bundle.getString("STATUS", (String)bundle.get("STATUS")) : null));
                // Copies a fixed set of 14 keys; a key that is absent maps to null, and a value
                // that is not a String throws ClassCastException, which the catch below handles.
                Map<String, String> transactionMap = new HashMap<String, String>();
                if(bundle != null) {
                    // The progress state is shown before the map is forwarded, and the forward
                    // happens whatever STATUS says, so the backend decides the outcome.
                    paymentOptionsActivity.showUpdatingPayment ();
                    try {
                        Log.d("LOG", "Bundle keySet : " + bundle.keySet());
                        transactionMap.put("STATUS", (String)bundle.get("STATUS"));
                        transactionMap.put("MID", (String)bundle.get("MID"));
                        transactionMap.put("ORDERID", (String)bundle.get("ORDERID"));
                        transactionMap.put("CHECKSUMHASH", (String)bundle.get("CHECKSUMHASH"));
                        transactionMap.put("TXNAMOUNT", (String)bundle.get("TXNAMOUNT"));
                        transactionMap.put("BANKNAME", (String)bundle.get("BANKNAME"));
                        transactionMap.put("TXNID", (String)bundle.get("TXNID"));
                        transactionMap.put("TXNDATE", (String)bundle.get("TXNDATE"));
                        transactionMap.put("PAYMENTMODE", (String)bundle.get("PAYMENTMODE"));
                        transactionMap.put("RESPCODE", (String)bundle.get("RESPCODE"));
                        transactionMap.put("BANKTXNID", (String)bundle.get("BANKTXNID"));
                        transactionMap.put("CURRENCY", (String)bundle.get("CURRENCY"));
                        transactionMap.put("WALLET", (String)bundle.get("WALLET"));
                        transactionMap.put("RESPMSG", (String)bundle.get("RESPMSG"));
                        updateSubscriptionPaymentResponse(transactionMap, walletDeduction);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A failure while building the map reports "Internal server error" through
                        // showWallet.
                        paymentOptionsActivity.showWallet("Internal server error");
                    }
                }
                else{
                    // A null bundle is treated as a failed payment, and nothing is sent to the
                    // backend.
                    paymentOptionsActivity.showWallet("Payment failed");
                }
            }

            // Each SDK error callback below ends in the same "Payment failed" message, and the
            // callbacks' own arguments are not used.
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

            // A back press and an explicit cancel both report "Payment cancelled", and neither
            // reaches the backend.
            @Override
            public void onBackPressedCancelTransaction() {
                paymentOptionsActivity.showWallet("Payment cancelled");
            }

            @Override
            public void onTransactionCancel(String message, Bundle bundle) {
                paymentOptionsActivity.showWallet("Payment cancelled");
            }
        });
        // Sets the payment page endpoint the SDK uses for the transaction.
        transactionManager.setShowPaymentUrl("https://securegw.paytm.in/theia/api/v1/showPaymentPage");
        // The SDK needs the payment options activity to launch its payment screens from.
        transactionManager.startTransaction(paymentOptionsActivity, 2);
    }

    /**
     * Sends the SDK result map together with the stored user id and walletDeduction, and every
     * outcome, errors included, is reported through showWallet.
     */
    public void updateSubscriptionPaymentResponse(Map<String, String> transactionMap, double walletDeduction) {

        sp = paymentOptionsActivity.getSharedPreferences("in.net.telneren",
                Context.MODE_PRIVATE);
        String authToken = "telnerenAuthToken " + sp.getString("telneren_authToken","t");
        long userId = sp.getLong("telneren_userId", 0);
        paymentGatewayClient.updateSubscriptionPayment(transactionMap, userId, walletDeduction, authToken).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if(response.isSuccessful()) {
                    // On success the returned amount replaces the stored value in the same way as
                    // in saveUserSubscriptions.
                    sp.edit().putString("telneren_amount",String.valueOf(response.body())).apply();
                    paymentOptionsActivity.showWallet("You have successfully opted membership");
                }
                else if (response.code() == 401){
                    ValidateUserAuthorization.instance.navigateLoginUi(paymentOptionsActivity.getApplicationContext(),paymentOptionsActivity.getApplication ());
                }
                else{
                    ErrorDomain errorDomain = null;
                    try {
                        errorDomain = HttpClientConstants.instance.gson.fromJson(response.errorBody().string(),
                                ErrorDomain.class);
                    } catch (IOException | JsonParseException e) {
                        e.printStackTrace();
                    }
                    if (errorDomain != null && errorDomain.errorCode != 0) {
                        // Unlike the other methods, server errors here go to showWallet and not to
                        // a dialog.
                        paymentOptionsActivity.showWallet (errorDomain.errorMessage);
                    } else {
                        paymentOptionsActivity.showWallet("Internal server error");
                    }
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                paymentOptionsActivity.showWallet("Unable to connect to server");
            }
        });
    }

    /**
     * Holds the same two methods that getSubscriptions calls on the subscription screen.
     */
    public interface subscriptionCallBack {
        void setupViewPager(List<SubscriptionDomain> subscriptionDomainList, List<SubscriptionDomain> availedSubscriptionDomainList, List<AreaDomain> areaList);
        void showError(String message);
    }

    /**
     * Holds the calls made on the payment and availed-subscription screens after a save, a delete
     * or a payment.
     */
    public interface subscriptionReloadCallBack {
        void showSubscription(String message, boolean isSuccessful);
        void showUpdatingPayment();
        void showError(String message);
    }
}
