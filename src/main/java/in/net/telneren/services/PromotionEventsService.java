/*
 * Uploads a file for a promotion as a multipart request, and reports the result on the
 * CameraActivity stored by setActivityInstance. create sends the file with the promotion id and
 * auth token. It then shows feedback on success, opens the login screen on a 401, or shows the
 * server's or a generic error message, and dismisses the activity's loadingView on every path.
 */
package in.net.telneren.services;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonParseException;

import in.net.telneren.activity.CameraActivity;
import in.net.telneren.client.PromotionEventsClient;
import in.net.telneren.constants.HttpClientConstants;
import in.net.telneren.domain.ErrorDomain;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class PromotionEventsService {
    private final Retrofit retrofit = HttpClientConstants.instance.builder.build();
    PromotionEventsClient promotionEventsClient = retrofit.create(PromotionEventsClient.class);
    /**
     * Created when the class loads, so HttpClientConstants.instance must be ready by then; every
     * caller shares this one activity reference.
     */
    private static final PromotionEventsService PromotionEventsInstance = new PromotionEventsService();
    private CameraActivity notificationSelfieActivity;
    private SharedPreferences sp;

    public static PromotionEventsService getInstance(){
        return PromotionEventsInstance;
    }


    public void setActivityInstance(CameraActivity notificationSelfieActivity){
        this.notificationSelfieActivity = notificationSelfieActivity;
    }

    /**
     * Requires setActivityInstance first. OkHttp reads a File body when the request is written,
     * not here, so the file must still exist and be readable at that time.
     */
    public void create(File file,int promotionId) {
        sp = notificationSelfieActivity.getSharedPreferences("in.net.telneren",Context.MODE_PRIVATE);
        String token = "telnerenAuthToken "+ sp.getString("telneren_authToken", "t");
        // Wrap the image file in a request body
        RequestBody requestFile = RequestBody.create(MediaType.parse("*/*"), file);
        // MultipartBody.Part is used to send also the actual file name
        MultipartBody.Part body = MultipartBody.Part.createFormData("file", file.getName(), requestFile);
        // The Boolean body is never read; only the status code decides the outcome.
        Call<Boolean> postCall = promotionEventsClient.create(body, promotionId,token);
        postCall.enqueue(new Callback<Boolean>() {
            @Override
            public void onResponse(Call<Boolean> call, Response<Boolean> response) {
                if(response.isSuccessful()){
                    notificationSelfieActivity.showFeedback();
                }else{
                    if (response.code() == 401){
                        // A new ValidateUserAuthorization is created for the redirect, using the
                        // activity's own application context and application.
                        new ValidateUserAuthorization().navigateLoginUi(notificationSelfieActivity.getApplicationContext(), notificationSelfieActivity.getApplication());
                    }else{
                        ErrorDomain errorDomain = null;
                        try {
                            errorDomain = HttpClientConstants.instance.gson.fromJson(response.errorBody().string(), ErrorDomain.class);
                        } catch (IOException | JsonParseException e) {
                            e.printStackTrace();
                        }
                        // A non-zero errorCode shows the server's errorMessage; errorCode 0, an
                        // unreadable body or non-JSON falls back to "Internal server error".
                        if (errorDomain!=null && errorDomain.errorCode != 0){
                            notificationSelfieActivity.showErrorMessage(errorDomain.errorMessage);
                        }else {
                            notificationSelfieActivity.showErrorMessage("Internal server error");
                        }
                    }
                }
                // Placed after the if/else so it runs on every response branch, including 401;
                // onFailure dismisses the loader separately.
                notificationSelfieActivity.loadingView.dismiss();
            }

            @Override
            public void onFailure(Call<Boolean> call, Throwable t) {
                String error;
                if(t.getMessage() != null && t.getMessage().contains("Unable to resolve")){
                    error = "Can't reach Telneren network. Please check your internet connection";
                }else {
                    error = "Unable to connect to server";
                }
                notificationSelfieActivity.showErrorMessage(error);
                notificationSelfieActivity.loadingView.dismiss();
            }
        });
    }
}
