/*
 * Fetches the stored user's discounts through Retrofit and routes the result to the UI. Both
 * methods read the auth token and user id from the same SharedPreferences file, then enqueue an
 * asynchronous call. Each response branches on success, on 401 (go to login through
 * ValidateUserAuthorization) or on any other error. The loader dialog is dismissed after each
 * response or failure. getUserDiscounts hands the list to DiscountActivity, which either displays
 * it or shows the empty state.
 */
package in.net.telneren.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import in.net.telneren.activity.DiscountActivity;
import in.net.telneren.client.UserDiscountClient;
import in.net.telneren.constants.HttpClientConstants;
import in.net.telneren.domain.UserDiscountDomain;
import in.net.telneren.utils.CustomLoaderDialog;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class UserDiscountService {

    /**
     * Built once per instance from the shared builder; each request creates a fresh client proxy
     * from it.
     */
    private final Retrofit retrofit;
    private SharedPreferences sp;

    public UserDiscountService() {
        this.retrofit = HttpClientConstants.instance.builder.build();
    }


    public void getUserDiscounts(Context applicationContext, Context context, RecyclerView recyclerView, TextView nodiscounts, ImageView nodatascreen,CustomLoaderDialog loaderDialog) {
        // The same preference file and keys are read by UserIdentityService.
        this.sp = context.getSharedPreferences("in.net.telneren", Context.MODE_PRIVATE);
        // The header is a fixed prefix plus the stored token; a missing token falls back to "t",
        // so the request is still sent rather than skipped.
        String authToken = "telnerenAuthToken " + this.sp.getString("telneren_authToken", "t");

        // A missing user id is sent as 0.
        long userId = this.sp.getLong("telneren_userId", 0);

        UserDiscountClient client = retrofit.create(UserDiscountClient.class);
        Call<List<UserDiscountDomain>> call = client.getUserDiscounts(userId, authToken);
        // On Android, Retrofit delivers these callbacks on the main thread, which lets them update
        // views and dismiss the dialog directly.
        call.enqueue(new Callback<List<UserDiscountDomain>>() {
            @Override
            public void onResponse(Call<List<UserDiscountDomain>> call, Response<List<UserDiscountDomain>> response) {
                List<UserDiscountDomain> userDiscountDomains=null;
                if (response.isSuccessful()) {
                    try {
                        userDiscountDomains = response.body();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // A null body and an empty list both lead to the empty state.
                    if (userDiscountDomains == null || (userDiscountDomains!=null && userDiscountDomains.size() <= 0)) {

                        new DiscountActivity().showNoDiscounts(nodiscounts,nodatascreen);


                    } else {

                        new DiscountActivity().showDiscounts(applicationContext,context,userDiscountDomains,recyclerView,nodiscounts,nodatascreen);

                    }

                } else if (response.code() == 401) {

                    // 401 means the token was rejected; the user is sent to login, and the loader
                    // is still dismissed below.
                    new ValidateUserAuthorization().navigateLoginUi(applicationContext, context);

                } else {

                    ((DiscountActivity) context).showError( applicationContext, "Internal server error");
                }
                // Reached after every branch above, so the dialog closes whatever the status code
                // was.
                loaderDialog.dismiss();
            }

            // Covers network and conversion failures; the cast needs context to be a
            // DiscountActivity.
            @Override
            public void onFailure(Call<List<UserDiscountDomain>> call, Throwable throwable) {
                ((DiscountActivity) context).showError( applicationContext, "Unable to connect to server");
                loaderDialog.dismiss();
            }
        });

    }

    /**
     * Same auth and request flow, aimed at the payment discounts endpoint.
     */
    public void getUserPaymentDiscounts(Context applicationContext, Context context, Spinner spinner,CustomLoaderDialog loaderDialog, String paymentMode) {
        this.sp = context.getSharedPreferences("in.net.telneren", Context.MODE_PRIVATE);
        String authToken = "telnerenAuthToken " + this.sp.getString("telneren_authToken", "t");

        long userId = this.sp.getLong("telneren_userId", 0);

        UserDiscountClient client = retrofit.create(UserDiscountClient.class);
        Call<List<UserDiscountDomain>> call = client.getUserPaymentDiscounts(userId, authToken);
        call.enqueue(new Callback<List<UserDiscountDomain>>() {
            @Override
            public void onResponse(Call<List<UserDiscountDomain>> call, Response<List<UserDiscountDomain>> response) {
                if (response.isSuccessful()) {
                    try {
                        // The body is serialised and parsed back; any exception is only printed,
                        // so control still reaches the dismiss below.
                        String json = HttpClientConstants.instance.gson.toJson(response.body());
                        ArrayList<UserDiscountDomain> userDiscountDomains = HttpClientConstants.instance.gson.fromJson(json, ArrayList.class);
                    } catch ( Exception e) {
                        e.printStackTrace();
                    }



                } else if (response.code() == 401) {

                    new ValidateUserAuthorization().navigateLoginUi(applicationContext, context);

                } else {

                    new DiscountActivity().showError( applicationContext, "Internal server error");
                }
                loaderDialog.dismiss();
            }

            @Override
            public void onFailure(Call<List<UserDiscountDomain>> call, Throwable throwable) {
                // A transport failure shows a generic message and closes the loader.
                new DiscountActivity().showError( applicationContext, "Unable to connect to server");
                loaderDialog.dismiss();
            }
        });

    }
}
