/*
 * Loads the user's saved referral code and claims a referral id for the user, each through one
 * asynchronous call. Results go back to the ReferralActivity given to the constructor, which stays
 * fixed for the life of the instance. Both methods read the user id and auth token from the app's
 * private preferences and build their own ReferralClient from the instance's Retrofit. On success
 * they pass a ReferralDomain rebuilt through Gson to the activity; a 401 opens the login screen,
 * and other failures show the server's message, a generic message, or a connectivity hint.
 */
package in.net.telneren.services;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonParseException;

import in.net.telneren.activity.ReferralActivity;
import in.net.telneren.client.ReferralClient;
import in.net.telneren.constants.HttpClientConstants;
import in.net.telneren.domain.ErrorDomain;
import in.net.telneren.domain.ReferralDomain;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class ReferralService {
    /**
     * Built once per ReferralService instance, then reused by both methods to create their client
     * proxies.
     */
    private final Retrofit retrofit = HttpClientConstants.instance.builder.build();
    private ReferralActivity referralActivity;
    private SharedPreferences sp;

    /**
     * The activity is the only state set here; sp is filled when a method runs.
     */
    public ReferralService(ReferralActivity referralActivity) {
        this.referralActivity = referralActivity;
    }

    /**
     * The two contexts are used only for the 401 login redirect.
     */
    public void getReferralCode(Context applicationContext, Context intentContext){
        // create rest api instance
        sp = referralActivity.getSharedPreferences("in.net.telneren",Context.MODE_PRIVATE);
        // Falls back to user id 0, and to "t" for the token, when nothing is stored; the request
        // is sent either way.
        long userId = sp.getLong("telneren_userId",0);
        String token = "telnerenAuthToken "+ sp.getString("telneren_authToken", "t");
        // A new client proxy is created on every call, while the Retrofit object behind it is
        // shared.
        ReferralClient referralClient = retrofit.create(ReferralClient.class);
        Call<ReferralDomain> call = referralClient.getReferralCodeSaved(userId,token);
        call.enqueue(new Callback<ReferralDomain>() {
            @Override
            public void onResponse(Call<ReferralDomain> call, Response<ReferralDomain> response) {
                if (response.isSuccessful()){
                    // giving response to activity based on operation
                    ReferralDomain responseObj = HttpClientConstants.instance.gson.fromJson(HttpClientConstants.instance.gson.toJson(response.body()),
                            ReferralDomain.class);

                    // calling referral callbacks
                    referralActivity.getUserReferralCode(responseObj);
                }else {

                    // giving response to activity based on operation
                    if (response.code() == 401){
                        new ValidateUserAuthorization().navigateLoginUi(applicationContext, intentContext);
                    }else{
                        ErrorDomain errorDomain = null;
                        try {
                            errorDomain = HttpClientConstants.instance.gson.fromJson(response.errorBody().string(),ErrorDomain.class);
                        } catch (IOException | JsonParseException e) {
                            e.printStackTrace();
                        }
                        // Only a non-zero errorCode shows the server's errorMessage; errorCode 0
                        // or an unreadable body shows the generic text.
                        if (errorDomain!=null && errorDomain.errorCode != 0){
                            referralActivity.showError(errorDomain.errorMessage);
                        }else {
                            referralActivity.showError("Internal server error");
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<ReferralDomain> call, Throwable t) {
                String error;
                // The null check comes first so contains is never called on a null message; any
                // other message gets the generic text.
                if(t.getMessage() != null && t.getMessage().contains("Unable to resolve")){
                    error = "Can't reach Telneren network. Please check your internet connection";
                }else {
                    error = "Unable to connect to server";
                }
                referralActivity.showError(error);            }
        });
    }

    /**
     * referralId is sent exactly as given; nothing here checks it for null or empty text before
     * the request.
     */
    public void claimReferralId(Context applicationContext,Context intentContext,String referralId){
        sp = referralActivity.getSharedPreferences("in.net.telneren",Context.MODE_PRIVATE);
        long userId = sp.getLong("telneren_userId",0);
        String token = "telnerenAuthToken "+ sp.getString("telneren_authToken", "t");
        // create rest api instance
        ReferralClient referralClient = retrofit.create(ReferralClient.class);
        // The stored user id and the given referral id go in the same request; the saved result
        // comes back as a ReferralDomain.
        Call<ReferralDomain> call = referralClient.saveReferralCode(userId,referralId,token);
        call.enqueue(new Callback<ReferralDomain>() {
            @Override
            public void onResponse(Call<ReferralDomain> call, Response<ReferralDomain> response) {
                if (response.isSuccessful()){
                    // giving response to activity based on operation
                    ReferralDomain responseObj = HttpClientConstants.instance.gson.fromJson(HttpClientConstants.instance.gson.toJson(response.body()),
                            ReferralDomain.class);

                    // calling referral callbacks
                    referralActivity.claimReferralCode(responseObj);
                }else {

                    // giving response to activity based on operation
                    if (response.code() == 401){
                        new ValidateUserAuthorization().navigateLoginUi(applicationContext, intentContext);
                    }else {
                        ErrorDomain errorDomain = null;
                        try {
                            errorDomain = HttpClientConstants.instance.gson.fromJson(response.errorBody().string(), ErrorDomain.class);
                        } catch (IOException | JsonParseException e) {
                            e.printStackTrace();
                        }
                        // Same rule as getReferralCode: errorCode 0 is treated as no code and gets
                        // the generic message.
                        if (errorDomain != null && errorDomain.errorCode != 0) {
                            referralActivity.showError(errorDomain.errorMessage);
                        } else {
                            referralActivity.showError("Internal server error");
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<ReferralDomain> call, Throwable t) {
                String error;
                // Same message choice as getReferralCode: the connectivity hint only when the
                // message contains "Unable to resolve".
                if(t.getMessage() != null && t.getMessage().contains("Unable to resolve")){
                    error = "Can't reach Telneren network. Please check your internet connection";
                }else {
                    error = "Unable to connect to server";
                }
                referralActivity.showError(error);
            }
        });
    }

    /**
     * Lists the three calls this service makes on ReferralActivity. showError receives either the
     * server's errorMessage or one of the fixed texts above.
     */
    public interface referralCallbacks{
        void showError(String error);
        void getUserReferralCode(ReferralDomain referralDomain);
        void claimReferralCode(ReferralDomain referralDomain);
    }

}
