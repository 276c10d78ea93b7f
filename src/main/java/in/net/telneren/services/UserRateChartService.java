/*
 * Fetches the signed-in user's rate chart and hands its areas and rates to `RatesActivity`, or
 * shows an error message. A single shared instance keeps the activity reference, which must be set
 * via `setActivityInstance` before `getRates` is called.
 */
package in.net.telneren.services;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonParseException;

import in.net.telneren.activity.RatesActivity;
import in.net.telneren.client.UserClient;
import in.net.telneren.constants.HttpClientConstants;
import in.net.telneren.domain.AreaDomain;
import in.net.telneren.domain.ErrorDomain;
import in.net.telneren.domain.RateChartDomain;
import in.net.telneren.domain.UserRateChartDomain;

import java.io.IOException;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class UserRateChartService {
    /**
     * Eagerly created shared instance, also returned by `getInstance`.
     */
    public static final UserRateChartService userRateChaetServiceInstance = new UserRateChartService();
    private final Retrofit retrofit = HttpClientConstants.instance.builder.build();
    /**
     * Target of every result callback; null until `setActivityInstance` runs.
     */
    RatesActivity ratesActivity;
    private SharedPreferences sp;

    public static UserRateChartService getInstance() {
        return userRateChaetServiceInstance;
    }

    public void setActivityInstance(RatesActivity ratesActivity) {
        this.ratesActivity = ratesActivity;
    }

    /**
     * Uses the stored user id (0 if none) and the prefixed auth token to request the chart, then
     * delivers areas first and rates second.
     */
    public void getRates() {
        sp = ratesActivity.getSharedPreferences("in.net.telneren", Context.MODE_PRIVATE);
        final long userId = sp.getLong("telneren_userId", 0);
        String authToken = "telnerenAuthToken " + sp.getString("telneren_authToken", "t");
        // A new `UserClient` is created from the shared Retrofit instance on each call.
        UserClient userClient = retrofit.create(UserClient.class);
        Call<UserRateChartDomain> rateChartCall = userClient.getRateChartForUser(userId, authToken);
        rateChartCall.enqueue(new Callback<UserRateChartDomain>() {
            @Override
            public void onResponse(Call<UserRateChartDomain> call, Response<UserRateChartDomain> response) {
                if (response.isSuccessful()) {
                    UserRateChartDomain userRateChartDomain = response.body();
                    // Serializes the body and parses it back, so the areas and rates read below
                    // come from a freshly parsed instance.
                    String userRatesString = HttpClientConstants.instance.gson.toJson(userRateChartDomain);
                    userRateChartDomain = HttpClientConstants.instance.gson.fromJson(userRatesString, UserRateChartDomain.class);
                    List<AreaDomain> areasList = userRateChartDomain.getAreas();
                    ratesActivity.showAreas(areasList);
                    List<RateChartDomain> rates = userRateChartDomain.getRates();
                    ratesActivity.setRates(rates);
                } else {
                    // An unauthorized reply opens the login screen instead of showing an error.
                    if (response.code() == 401) {
                        ValidateUserAuthorization.instance.navigateLoginUi(ratesActivity.getApplicationContext(), ratesActivity.getApplication());
                    } else {
                        ErrorDomain errorDomain = null;
                        try {
                            errorDomain = HttpClientConstants.instance.gson.fromJson(response.errorBody().string(), ErrorDomain.class);
                        } catch (IOException | JsonParseException e) {
                            e.printStackTrace();
                        }
                        // Uses the server's message only when the body parsed and `errorCode` is
                        // non-zero; otherwise it shows the generic text.
                        if (errorDomain != null && errorDomain.errorCode != 0)
                            ratesActivity.showError(errorDomain.errorMessage);
                        else
                            ratesActivity.showError("Internal server error");
                    }
                }
            }

            @Override
            public void onFailure(Call<UserRateChartDomain> call, Throwable t) {
                String message;
                // Failures mentioning "Unable to resolve" are shown as a connectivity problem;
                // others get the generic server message.
                if (t.getMessage() != null && t.getMessage().contains("Unable to resolve"))
                    message = "Can't reach Telneren network. Please check your internet connection";
                else
                    message = "Unable to connect to server";

                ratesActivity.showError(message);
            }
        });
    }

    /**
     * Contract for a screen that receives the areas, the rates and error messages.
     */
    public interface rateChartCallback {
        void showAreas(List<AreaDomain> areasList);

        void setRates(List<RateChartDomain> rates);

        void showError(String message);
    }
}
