/*
 * Fetches the signed-in user's app notifications with the stored auth token. The list, or an error
 * message, goes back to the activity given to the constructor. That activity must implement
 * NotificationCallback, because getAppNotifications casts it on every call. A 401 instead sends
 * the user to the login screen.
 */
package in.net.telneren.services;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonParseException;

import in.net.telneren.client.NotificationsClient;
import in.net.telneren.constants.HttpClientConstants;
import in.net.telneren.domain.AppNotificationDomain;
import in.net.telneren.domain.ErrorDomain;

import java.io.IOException;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class NotificationsService {
    private final Retrofit retrofit = HttpClientConstants.instance.builder.build();
    private Activity activity;
    private SharedPreferences sp;

    public NotificationsService(Activity activity){
        this.activity=activity;
    }

    public void getAppNotifications(){
        // Cast on each call, so an activity that lacks the interface fails here with
        // ClassCastException before any request is made.
        NotificationCallback notificationCallback = (NotificationCallback) activity;
        sp = activity.getSharedPreferences("in.net.telneren", Context.MODE_PRIVATE);
        // Uses the same token key and "telnerenAuthToken " prefix as logout, so the token saved at
        // login authorizes this call.
        String bearer = "telnerenAuthToken " + sp.getString("telneren_authToken", "t");
        retrofit.create(NotificationsClient.class).getByUserId(bearer).
                enqueue(new Callback<List<AppNotificationDomain>>() {
                    @Override
                    public void onResponse(Call<List<AppNotificationDomain>> call, Response<List<AppNotificationDomain>> response) {
                        if(response.isSuccessful()){
                            // The body is passed on unchecked, so the callback may receive null
                            // for an empty successful response.
                            List<AppNotificationDomain> appNotificationDomains = response.body();
                            notificationCallback.onNotificationsReceived(appNotificationDomains);
                        }
                        else if(response.code()==401) {
                            new ValidateUserAuthorization().navigateLoginUi(activity.getApplication(), activity.getApplication());
                        }
                        else {
                            ErrorDomain errorDomain = null;
                            try {
                                // A failed read or unparsable body leaves errorDomain null, which
                                // leads to the generic message.
                                errorDomain = HttpClientConstants.instance.gson.fromJson(response.errorBody().string(), ErrorDomain.class);
                            } catch (IOException | JsonParseException e) {
                                e.printStackTrace();
                            }
                            if(errorDomain!=null && errorDomain.errorCode!=0){
                                notificationCallback.onNotificationError(errorDomain.errorMessage);
                            }else {
                                notificationCallback.onNotificationError("Internal server error");
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<List<AppNotificationDomain>> call, Throwable t) {
                        // Chosen only when the failure message mentions a failed name lookup.
                        // Every other network failure gets the shorter text.
                        String outage = "Can't reach Telneren network. Please check your internet connection";
                        String throwableMsg = t.getMessage();
                        // A DNS lookup failure means the device has no usable network
                        if(throwableMsg != null && throwableMsg.contains("Unable to resolve")){
                            notificationCallback.onNotificationError(outage);
                        }else {
                            notificationCallback.onNotificationError("Unable to connect to server");
                        }
                    }
                });
    }

    /**
     * Both methods run on Retrofit's callback thread, and exactly one of them is called for each
     * completed request that did not return 401.
     */
    public interface NotificationCallback{
        void onNotificationsReceived(List<AppNotificationDomain> appNotificationDomains);
        void onNotificationError(String errorMsg);
    }
}
