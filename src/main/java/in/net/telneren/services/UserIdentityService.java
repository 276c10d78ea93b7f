/*
 * Sends the stored user's identity details and ID-card images to the server and loads the list of
 * ID-card types, reporting results to an IdProofFragment. getInstance returns one eagerly created
 * shared instance. setFragmentInstance has to run before saveIdentityProof or getAllIDCardTypes,
 * because both take their preferences and context from that fragment. saveUserIdentity takes its
 * Context directly and reports nothing back. Each request carries an auth header built from stored
 * preferences. A 401 sends the user to login; any other failure becomes an error message, taken
 * from the server's ErrorDomain when that has a nonzero code.
 */
package in.net.telneren.services;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonParseException;

import in.net.telneren.client.UserIdentityClient;
import in.net.telneren.constants.HttpClientConstants;
import in.net.telneren.domain.ErrorDomain;
import in.net.telneren.domain.UserIdentityDomain;
import in.net.telneren.fragment.IdProofFragment;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class UserIdentityService {

    private final Retrofit retrofit;
    private SharedPreferences sp;
    /**
     * The callbacks read this field when the response arrives, so they report to whichever
     * fragment was set last, not necessarily the one current when the request was sent.
     */
    private IdProofFragment idProofFragment;

    /**
     * Created when the class loads; the public constructor still allows other, separate instances.
     */
    private final static UserIdentityService userIdentityServiceInstance = new UserIdentityService();

    public static UserIdentityService getInstance()
    {
        return userIdentityServiceInstance;
    }

    public void setFragmentInstance(IdProofFragment idProofFragment)
    {
        this.idProofFragment = idProofFragment;

    }

    public UserIdentityService() {
        this.retrofit = HttpClientConstants.instance.builder.build();
    }

    /**
     * Fire-and-forget: both callbacks below are empty, so neither success nor failure reaches the
     * caller.
     */
    public void saveUserIdentity(UserIdentityDomain userIdentityDomain, Context context) {
        this.sp = context.getSharedPreferences("in.net.telneren", Context.MODE_PRIVATE);
        long userId = this.sp.getLong("telneren_userId", 0);
        String authToken = "telnerenAuthToken " + this.sp.getString("telneren_authToken", "t");

        // The user id always comes from preferences, replacing whatever the domain object carried;
        // a missing id becomes 0.
        userIdentityDomain.setUserId(userId);

        UserIdentityClient client = retrofit.create(UserIdentityClient.class);
        Call<UserIdentityDomain> call = client.saveUserIdentity(userIdentityDomain, authToken);
        call.enqueue(new Callback<UserIdentityDomain>() {
            @Override
            public void onResponse(Call<UserIdentityDomain> call, Response<UserIdentityDomain> response) {
            }

            @Override
            public void onFailure(Call<UserIdentityDomain> call, Throwable throwable) {

            }
        });
    }

    public void saveIdentityProof(File frontImageFile, File backImageFile, String idCardTypeName) {
        // The fragment has to be attached, since its getContext supplies both the preferences and
        // the application context.
        this.sp = this.idProofFragment.getContext().getSharedPreferences("in.net.telneren", Context.MODE_PRIVATE);
        // The application context is passed as both arguments to navigateLoginUi on a 401.
        final Context context = this.idProofFragment.getContext().getApplicationContext();
        long userId = this.sp.getLong("telneren_userId", 0);
        String authToken = "telnerenAuthToken " + this.sp.getString("telneren_authToken", "t");

        // The card type id is always sent as 0; the type travels by its name instead.
        long idCardTypeId = 0;

        RequestBody frontImageRequestBody = RequestBody.create(MediaType.parse("*/*"), frontImageFile);
        // "frontViewFile" and "backViewFile" are the multipart field names the server receives,
        // each carrying the file's own name.
        MultipartBody.Part frontImageRequestPart = MultipartBody.Part.createFormData("frontViewFile", frontImageFile.getName(), frontImageRequestBody);

        RequestBody backImageRequestBody = RequestBody.create(MediaType.parse("*/*"), backImageFile);
        MultipartBody.Part backImageRequestPart = MultipartBody.Part.createFormData("backViewFile", backImageFile.getName(), backImageRequestBody);

        UserIdentityClient client = retrofit.create(UserIdentityClient.class);
        Call<Boolean> call = client.saveIdentityProof(userId, idCardTypeId, idCardTypeName, frontImageRequestPart, backImageRequestPart, authToken);
        call.enqueue(new Callback<Boolean>() {
            @Override
            public void onResponse(Call<Boolean> call, Response<Boolean> response) {
                if (response.isSuccessful()) {

                    // A successful upload clears the verificationRequired flag; apply writes it
                    // asynchronously.
                    sp.edit().putBoolean("verificationRequired", false).apply();
                    idProofFragment.showUploadSuccessful();
                } else if (response.code() == 401) {
                    new ValidateUserAuthorization().navigateLoginUi(context, context);
                } else {
                    ErrorDomain error = null;
                    try {
                        // The error body is read as ErrorDomain. An IOException or a body that is
                        // not JSON leaves error null, which falls through to the generic message.
                        error = HttpClientConstants.instance.gson.fromJson(response.errorBody().string(), ErrorDomain.class);
                    } catch (IOException | JsonParseException e) {
                        // A read or parse failure leaves error null, which falls through to the
                        // generic message.
                        e.printStackTrace();
                    }

                    // An errorCode of 0 counts as no specific error; a body of {"errorCode":0}
                    // shows "Internal server error".
                    if (error != null && error.errorCode != 0) {

                        idProofFragment.showError(error.errorMessage);
                    } else {
                        idProofFragment.showError("Internal server error");
                    }
                }
            }

            @Override
            public void onFailure(Call<Boolean> call, Throwable throwable) {
                String errorMessage = "";
                // A failure message containing "Unable to resolve", as a failed host lookup
                // produces, is turned into a connectivity hint; any other failure, or a null
                // message, gives the generic text.
                if (throwable.getMessage() != null && throwable.getMessage().contains("Unable to resolve"))
                    errorMessage = "Can't reach Telneren network. Please check your internet connection";
                else
                    errorMessage = "Unable to connect to server";
                idProofFragment.showError(errorMessage);
            }
        });
    }

    public void getAllIDCardTypes() {
        this.sp = idProofFragment.getContext().getSharedPreferences("in.net.telneren", Context.MODE_PRIVATE);
        // The application context is used for login navigation on a 401.
        final Context context = idProofFragment.getContext().getApplicationContext();
        String authToken = "telnerenAuthToken " + this.sp.getString("telneren_authToken", "t");

        UserIdentityClient client = retrofit.create(UserIdentityClient.class);
        Call<Map<String, String>> call = client.getAll(authToken);
        call.enqueue(new Callback<Map<String, String>>() {
            @Override
            public void onResponse(Call<Map<String, String>> call, Response<Map<String, String>> response) {
                if (response.isSuccessful()) {
                    Map<String, String> idcardTypes = response.body();

                    // The fragment receives the map as returned, including null when the body is
                    // empty.
                    idProofFragment.setIDCardTypes(idcardTypes);
                } else if (response.code() == 401) {
                    new ValidateUserAuthorization().navigateLoginUi(context, context);
                } else {
                    ErrorDomain error = null;
                    try {
                        error = HttpClientConstants.instance.gson.fromJson(response.errorBody().string(), ErrorDomain.class);
                    } catch (IOException | JsonParseException e) {
                        e.printStackTrace();
                    }

                    if (error != null && error.errorCode != 0) {

                        // Unlike the upload path, errors here also disable the fragment's buttons.
                        idProofFragment.showErrorAndDisableButtons(error.errorMessage);
                    } else {
                        idProofFragment.showErrorAndDisableButtons("Internal server error");
                    }
                }
            }

            @Override
            public void onFailure(Call<Map<String, String>> call, Throwable throwable) {
                String errorMessage = "";
                if (throwable.getMessage() != null && throwable.getMessage().contains("Unable to resolve"))
                    errorMessage = "Can't reach Telneren network. Please check your internet connection";
                else
                    errorMessage = "Unable to connect to server";
                // Failures reach the same message mapping as the upload path, then disable the
                // buttons.
                idProofFragment.showErrorAndDisableButtons(errorMessage);
            }
        });
    }
}
