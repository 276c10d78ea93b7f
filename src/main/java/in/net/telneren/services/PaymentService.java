/*
 * Loads a user's payment history and changes payment records on behalf of the ViewPaymentsActivity
 * screen. The changes are updating one payment's status, updating refund status, and starting a
 * security-deposit refund. Each method reads the auth token, and the user id where needed, from
 * the app's private preferences, sends one asynchronous Retrofit call, and reports through the
 * activity stored by setActivityInstance, which must be set before any call. The three update
 * methods share one pattern: success shows a confirmation, 401 opens the login screen using the
 * caller's contexts, other codes show the server's message or a generic one, and a network failure
 * shows a connectivity message. Their loader is dismissed on every path except the 401 one.
 */
package in.net.telneren.services;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonParseException;

import in.net.telneren.activity.ViewPaymentsActivity;
import in.net.telneren.client.PaymentClient;
import in.net.telneren.constants.HttpClientConstants;
import in.net.telneren.domain.ErrorDomain;
import in.net.telneren.domain.PaymentHistoryDomain;
import in.net.telneren.utils.CustomLoaderDialog;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * A single shared instance. The callbacks read viewPaymentsActivity when they run, so calling
 * setActivityInstance again also redirects replies to requests that are still in flight.
 */
public class PaymentService {
    private final Retrofit retrofit = HttpClientConstants.instance.builder.build();
    PaymentClient paymentClient = retrofit.create(PaymentClient.class);
    private static final PaymentService paymentServiceInstance = new PaymentService();
    private ViewPaymentsActivity viewPaymentsActivity;
    /**
     * Overwritten by each method as it starts; no value is carried from one call to the next.
     */
    private SharedPreferences sp;


    public static PaymentService getInstance(){
        return paymentServiceInstance;
    }


    public void setActivityInstance(ViewPaymentsActivity viewPaymentsActivity){
        this.viewPaymentsActivity = viewPaymentsActivity;
    }


    /**
     * As elsewhere, a missing token becomes "t" and a missing user id becomes 0, and the request
     * is still sent.
     */
    public void getUserPaymentHistory(){
        sp = viewPaymentsActivity.getSharedPreferences("in.net.telneren",Context.MODE_PRIVATE);
        String token = "telnerenAuthToken "+ sp.getString("telneren_authToken", "t");
        long userId = sp.getLong("telneren_userId",0);

        // async request to get the user's payment history
        Call<PaymentHistoryDomain> call = paymentClient.getUserPaymentHistory(userId,token);
        call.enqueue(new Callback<PaymentHistoryDomain>() {
            @Override
            public void onResponse(Call<PaymentHistoryDomain> call, Response<PaymentHistoryDomain> response) {
                if (response.isSuccessful()){
                    PaymentHistoryDomain paymentHistoryDomain = response.body();
                    // History counts as empty only when all three lists are null. An empty but
                    // non-null list counts as history. When any list is present, all three are
                    // passed on, so setupViewPager can receive null for the absent ones.
                    if(paymentHistoryDomain.getPaidToWalletDomain() == null && paymentHistoryDomain.getPaidForSecurityDepositDomain() == null && paymentHistoryDomain.getPaidForSubscriptionDomain() == null){
                        viewPaymentsActivity.showNoPaymentHistory();
                    }else {
                        viewPaymentsActivity.setupViewPager(paymentHistoryDomain.getPaidToWalletDomain(),paymentHistoryDomain.getPaidForSecurityDepositDomain(),paymentHistoryDomain.getPaidForSubscriptionDomain());
                    }
                }else {
                    if (response.code() == 401){
                        // This method uses the shared ValidateUserAuthorization instance and the
                        // activity's own contexts, while the update methods below use a new
                        // instance and the contexts passed in.
                        ValidateUserAuthorization.instance.navigateLoginUi(viewPaymentsActivity.getApplicationContext(), viewPaymentsActivity.getApplication());
                    }else {
                        viewPaymentsActivity.showError("Internal server error");
                    }
                }
            }

            @Override
            public void onFailure(Call<PaymentHistoryDomain> call, Throwable t) {
                String error;
                // Checking for null first keeps contains from throwing on a null message. For
                // example, a message containing "Unable to resolve host" gets the
                // internet-connection hint, while "timeout" or null gets the generic text.
                if(t.getMessage() != null && t.getMessage().contains("Unable to resolve")){
                    error = "Can't reach Telneren network. Please check your internet connection";
                }else {
                    error = "Unable to connect to server";
                }
                viewPaymentsActivity.showError(error);
            }
        });
    }

    /**
     * Sends only the payment id and the token, not the user id. The two contexts are used only for
     * the 401 login redirect.
     */
    public void updatePaymentStatus(Context applicationContext,Context intentContext,long paymentId,CustomLoaderDialog customLoaderDialog){
        sp = viewPaymentsActivity.getSharedPreferences("in.net.telneren",Context.MODE_PRIVATE);
        String token = "telnerenAuthToken "+ sp.getString("telneren_authToken", "t");

        // client for updating payment status
        Call<Object> call = paymentClient.updatePaymentStatus(paymentId,token);
        call.enqueue(new Callback<Object>() {
            @Override
            public void onResponse(Call<Object> call, Response<Object> response) {
                if (response.isSuccessful()){
                    viewPaymentsActivity.showUpdated("Payment status updated");
                    customLoaderDialog.dismiss();
                }
                else {
                    if(response.code() == 401){
                        // On this path the loader is not dismissed; only the login redirect runs.
                        new ValidateUserAuthorization().navigateLoginUi(applicationContext,intentContext);
                    }else{
                        ErrorDomain errorDomain = null;
                        try {
                            errorDomain = HttpClientConstants.instance.gson.fromJson(response.errorBody().string(),ErrorDomain.class);
                        } catch (IOException | JsonParseException e) {
                            e.printStackTrace();
                        }
                        // A parsed body with errorCode 0 is treated like an unreadable one and
                        // shows the generic message.
                        if (errorDomain!=null && errorDomain.errorCode != 0){
                            viewPaymentsActivity.showError(errorDomain.errorMessage);
                            customLoaderDialog.dismiss();
                        }else {
                            viewPaymentsActivity.showError("Internal server error");
                            customLoaderDialog.dismiss();
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<Object> call, Throwable t) {
                String error;
                if(t.getMessage() != null && t.getMessage().contains("Unable to resolve")){
                    error = "Can't reach Telneren network. Please check your internet connection";
                }else {
                    error = "Unable to connect to server";
                }
                viewPaymentsActivity.showError(error);
                customLoaderDialog.dismiss();
            }
        });
    }

    /**
     * Identifies the refund only by the stored user id, with no payment id, unlike
     * updatePaymentStatus.
     */
    public void updateRefundPaymentStatus(Context applicationContext,Context intentContext,CustomLoaderDialog customLoaderDialog){
        sp = viewPaymentsActivity.getSharedPreferences("in.net.telneren",Context.MODE_PRIVATE);
        String token = "telnerenAuthToken "+ sp.getString("telneren_authToken", "t");
        long userId = sp.getLong("telneren_userId",0);

        // client for updating refund payment status
        Call<String> call = paymentClient.updateRefundStatusByUserId(userId,token);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (response.isSuccessful()){
                    viewPaymentsActivity.showUpdated("Refund payment status updated");
                    customLoaderDialog.dismiss();
                }
                else {
                    if(response.code() == 401){
                        new ValidateUserAuthorization().navigateLoginUi(applicationContext,intentContext);
                    }else{
                        ErrorDomain errorDomain = null;
                        try {
                            errorDomain = HttpClientConstants.instance.gson.fromJson(response.errorBody().string(),ErrorDomain.class);
                        } catch (IOException | JsonParseException e) {
                            e.printStackTrace();
                        }
                        // Same rule as above: only a non-zero errorCode shows the server's
                        // errorMessage, and the loader is dismissed in both branches.
                        if (errorDomain!=null && errorDomain.errorCode != 0){
                            viewPaymentsActivity.showError(errorDomain.errorMessage);
                            customLoaderDialog.dismiss();
                        }else {
                            viewPaymentsActivity.showError("Internal server error");
                            customLoaderDialog.dismiss();
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                String error;
                if(t.getMessage() != null && t.getMessage().contains("Unable to resolve")){
                    error = "Can't reach Telneren network. Please check your internet connection";
                }else {
                    error = "Unable to connect to server";
                }
                viewPaymentsActivity.showError(error);
                customLoaderDialog.dismiss();
            }
        });
    }


    /**
     * Starts the security-deposit refund for the stored user. The Void response means only the
     * status code is used.
     */
    public void refundSecurityDeposit(Context applicationContext,Context intentContext,CustomLoaderDialog customLoaderDialog){
        sp = viewPaymentsActivity.getSharedPreferences("in.net.telneren",Context.MODE_PRIVATE);
        String token = "telnerenAuthToken "+ sp.getString("telneren_authToken", "t");
        long userId = sp.getLong("telneren_userId",0);

        // client for refunding the security deposit
        Call<Void> call = paymentClient.refundSecurityDeposit(userId,token);
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful()){
                    viewPaymentsActivity.showUpdated("Refund initiated successfully");
                    customLoaderDialog.dismiss();
                }
                else {
                    if(response.code() == 401){
                        // As in the other update methods, the loader stays open when the login
                        // screen is opened.
                        new ValidateUserAuthorization().navigateLoginUi(applicationContext,intentContext);
                    }else{
                        ErrorDomain errorDomain = null;
                        try {
                            errorDomain = HttpClientConstants.instance.gson.fromJson(response.errorBody().string(),ErrorDomain.class);
                        } catch (IOException | JsonParseException e) {
                            e.printStackTrace();
                        }
                        // Error bodies are parsed the same way as above, and an IOException or
                        // non-JSON body falls through to the generic message.
                        if (errorDomain!=null && errorDomain.errorCode != 0){
                            viewPaymentsActivity.showError(errorDomain.errorMessage);
                            customLoaderDialog.dismiss();
                        }else {
                            viewPaymentsActivity.showError("Internal server error");
                            customLoaderDialog.dismiss();
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                String error;
                // Same message choice as the other failure handlers: the connectivity hint only
                // when a non-null message contains "Unable to resolve".
                if(t.getMessage() != null && t.getMessage().contains("Unable to resolve")){
                    error = "Can't reach Telneren network. Please check your internet connection";
                }else {
                    error = "Unable to connect to server";
                }
                viewPaymentsActivity.showError(error);
                customLoaderDialog.dismiss();
            }
        });
    }

}
