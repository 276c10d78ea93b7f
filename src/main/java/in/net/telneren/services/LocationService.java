/*
 * Fetches the list of operational cities for a CitySelectFragment and passes it, or an error
 * message, back to that fragment. getCitiesOperational must run while the fragment is attached to
 * an activity, since it reads preferences and the application context from it. The nested callback
 * interface names the two results the fragment receives.
 */
package in.net.telneren.services;

import android.content.Context;
import android.content.SharedPreferences;

import in.net.telneren.client.LocationClient;
import in.net.telneren.constants.HttpClientConstants;
import in.net.telneren.domain.CityDomain;
import in.net.telneren.fragment.CitySelectFragment;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class LocationService {
    private final Retrofit retrofit = HttpClientConstants.instance.builder.build();
    private CitySelectFragment citySelectFragment;
    private SharedPreferences sp;

    public LocationService(CitySelectFragment citySelectFragment) {
        this.citySelectFragment = citySelectFragment;
    }

    public interface LocationServiceCallback {
        void showCities(List<CityDomain> cities);

        void showError(String info);
    }

    public void getCitiesOperational() {
        sp = citySelectFragment.getActivity().getSharedPreferences("in.net.telneren", Context.MODE_PRIVATE);
        // The application context is captured now so the 401 redirect can still use it when the
        // response arrives later.
        final Context context = citySelectFragment.getActivity().getApplicationContext();
        String authToken = "telnerenAuthToken " + sp.getString("telneren_authToken", "t");
        LocationClient client = this.retrofit.create(LocationClient.class);
        client.getAllCities(true, authToken).enqueue(new Callback<List<CityDomain>>() {
            @Override
            public void onResponse(Call<List<CityDomain>> call, Response<List<CityDomain>> response) {
                if (response.isSuccessful()) {
                    // The body is turned back into JSON and parsed with a list TypeToken so the
                    // generic element type is kept, giving a List<CityDomain>.
                    List<CityDomain> cityDomains = HttpClientConstants.instance.gson.fromJson(HttpClientConstants.instance.gson.toJson(response.body()), new TypeToken<List<CityDomain>>(){}.getType());
                    citySelectFragment.showCities(cityDomains);
                } else {
                    if (response.code() == 401) {
                        new ValidateUserAuthorization().navigateLoginUi(context, context);
                    } else {
                        citySelectFragment.showError("Internal server error");
                    }
                }
            }

            @Override
            public void onFailure(Call<List<CityDomain>> call, Throwable t) {
                String errMsg;
                // A failure message containing Unable to resolve is treated as no connectivity and
                // gets the internet-check text; a null or any other message gets the generic one.
                if (t.getMessage() != null && t.getMessage().contains("Unable to resolve"))
                    errMsg = "Can't reach Telneren network. Please check your internet connection";
                else
                    errMsg = "Unable to connect to server";
                citySelectFragment.showError(errMsg);
            }
        });
    }
}
