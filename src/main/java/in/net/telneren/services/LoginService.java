/*
 * Talks to the login and logout endpoints over Retrofit and keeps the signed-in user's session in
 * the app's private preferences. One shared instance serves every caller. A LoginActivity must be
 * registered through setActivityInstance before authenticateUser runs, because each response path
 * reports back through it. A successful login is mapped to the user domain, written to
 * preferences, and then handed to the activity's location check. Logout sends the stored token and
 * user id, then clears preferences. Both calls are asynchronous, and every outcome of a finished
 * request dismisses the given loader dialog.
 */
package in.net.telneren.services;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.widget.EditText;

import com.google.gson.JsonSyntaxException;

import in.net.telneren.activity.LoginActivity;
import in.net.telneren.activity.MapsActivity;
import in.net.telneren.client.LoginClient;
import in.net.telneren.client.LogoutClient;
import in.net.telneren.constants.HttpClientConstants;
import in.net.telneren.domain.ErrorDomain;
import in.net.telneren.domain.UserDomain;
import in.net.telneren.domain.UserLoginDomain;
import in.net.telneren.utils.CustomLoaderDialog;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class LoginService {
    /**
     * Created eagerly and returned by getInstance, so the activity references and preferences it
     * holds are shared by all callers. A later setActivityInstance replaces the earlier activity.
     */
    private static final LoginService loginServiceInstance = new LoginService();
    private final Retrofit retrofit = HttpClientConstants.instance.builder.build();
    private LoginActivity loginActivity;
    private MapsActivity mapsActivity;
    /**
     * Reassigned inside both request methods before use, so it only ever points at the file of the
     * latest caller.
     */
    private SharedPreferences sp;
    /**
     * Taken from the activity passed to userLogout and used only by that call's callbacks.
     */
    private UserLogoutCallBack userLogoutCallBack;

    public static LoginService getInstance() {
        return loginServiceInstance;
    }

    public void setActivityInstance(LoginActivity loginActivity) {
        this.loginActivity = loginActivity;
    }

    public void setActivityInstance(MapsActivity mapsActivity) {
        this.mapsActivity = mapsActivity;
    }

    /**
     * The EditText fields, loader and LocationManager are not read here. They are carried into the
     * callbacks so errors can be shown on the password field, the loader dismissed, and the
     * location check handed over.
     */
    public void authenticateUser(String userName, String password, EditText userNameText, EditText passwordText, CustomLoaderDialog loadingView, LocationManager lm) {
        LoginClient userClient = retrofit.create(LoginClient.class);

        Call<Object> userDomainCall = userClient.authenticateUser(userName, password, null);
        userDomainCall.enqueue(new Callback<Object>() {
            @Override
            public void onResponse(Call<Object> call, Response<Object> response) {
                if (response.isSuccessful()) {
                    if (response.body() != null) {
                        // The body arrives as an untyped Object, so it is serialized back to JSON
                        // and parsed again as UserLoginDomain to get typed fields.
                        UserLoginDomain userLoginDomain = HttpClientConstants.instance.gson.fromJson(HttpClientConstants.instance.gson.toJson(response.body()), UserLoginDomain.class);
                        UserDomain userDomain = userLoginDomain.getUserDomain();
                        // The "in.net.telneren" preferences file is also read by userLogout and
                        // NotificationsService for the token and user id.
                        sp = loginActivity.getSharedPreferences("in.net.telneren", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sp.edit();
                        // Wiping the file first removes every key from an earlier session, so no
                        // value from a previous user survives when the new response leaves a field
                        // out.
                        editor.clear().apply();
                        editor.putString("telneren_authToken", userLoginDomain.getToken());
                        editor.putLong("telneren_userId", userDomain.getUserId());
                        editor.putString("telneren_displayName", userDomain.getDisplayName());
                        editor.putString("telneren_email", userDomain.getEmail());
                        editor.putString("telneren_mobileNo", userDomain.getMobileNo());
                        // The balance and promo balance are stored as text through String.valueOf,
                        // so readers must parse them back into numbers.
                        editor.putString("telneren_amount", String.valueOf(userDomain.getBalanceAmount()));
                        editor.putString("telneren_promo", String.valueOf(userDomain.getPromoBalance()));
                        editor.putBoolean("telneren_isRideExists", userDomain.isRideExists());
                        editor.putString("Telneren_QRCode", userDomain.getQrCode());
                        editor.putString("Telneren_VehicleNumber", userDomain.getVehicleNumber());
                        editor.putFloat("totalDistance", userDomain.getTotalDistance());
                        editor.putBoolean("telneren_member", userDomain.isMember());
                        editor.putString("userCity", userDomain.getCity());
                        editor.putString("userGender", userDomain.getGender());
                        editor.putBoolean("verificationRequired", userDomain.isVerificationRequired());
                        editor.putBoolean("securityDepositRequired", userDomain.isSecurityDepositRequired());
                        editor.apply();

                        // Control moves to the activity only after the session is written. The
                        // ride-exists flag and QR code decide what it does next.
                        loginActivity.verifyLocationEnabled(lm, userDomain.isRideExists(), userNameText, passwordText, userDomain.getQrCode());
                    } else {
                        // A 2xx response with no body is treated as a login error rather than a
                        // success.
                        loginActivity.showLoginError(passwordText, "Internal server error");
                    }
                }
                else {
                    ErrorDomain errorDomain = null;
                    try {
                        // Reading the error body or parsing it can fail. Any such failure leaves
                        // errorDomain null and falls through to the generic message below.
                        errorDomain = HttpClientConstants.instance.gson.fromJson(response.errorBody().string(), ErrorDomain.class);
                    } catch (IOException | IllegalStateException | JsonSyntaxException e) {
                        e.printStackTrace();
                    }
                    // An errorCode of 0 counts as no code. Code 1001 is shown with showError, any
                    // other nonzero code with showLoginError, and both use the server's message.
                    if(errorDomain!=null && errorDomain.errorCode!=0){
                        if(errorDomain.errorCode==1001) {
                            loginActivity.showError(passwordText, errorDomain.errorMessage);
                        }
                        else {
                            loginActivity.showLoginError(passwordText, errorDomain.errorMessage);
                        }
                    }else {
                        loginActivity.showError(passwordText, "Internal server error");
                    }
                }
                // Reached after every branch of a completed response, so the loader never stays
                // open.
                loadingView.dismiss();
            }

            @Override
            public void onFailure(Call<Object> call, Throwable t) {
                loginActivity.showError(passwordText, "Unable to connect to server");
                loadingView.dismiss();
            }
        });
    }

    /**
     * The activity must implement UserLogoutCallBack. Otherwise the cast throws ClassCastException
     * before any request is sent.
     */
    public void userLogout(final Activity activity, CustomLoaderDialog loadingView) {
        userLogoutCallBack = (UserLogoutCallBack) activity;
        LogoutClient logoutClient = retrofit.create(LogoutClient.class);
        sp = activity.getSharedPreferences("in.net.telneren", Context.MODE_PRIVATE);
        // The header is "telnerenAuthToken <token>". If no token is stored, the default "t" is sent
        // in its place.
        String bearer = "telnerenAuthToken " + sp.getString("telneren_authToken", "t");
        // If no id is stored, 0 is sent.
        Long userId = sp.getLong("telneren_userId", 0);
        Call<Object> userDomainCall = logoutClient.userLogout(userId, bearer);
        userDomainCall.enqueue(new Callback<Object>() {
            @Override
            public void onResponse(Call<Object> call, Response<Object> response) {
                if (response.isSuccessful()) {
                    sp = activity.getSharedPreferences("in.net.telneren", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    // clear().apply() wipes the file asynchronously, and commit then writes the
                    // same editor synchronously, so preferences are empty before showLogin runs.
                    editor.clear().apply();
                    editor.commit();
                    userLogoutCallBack.showLogin();
                }
                else if(response.code()==401){
                    // A 401 goes to the login screen directly rather than through the callback.
                    // The loader is still dismissed below.
                    ValidateUserAuthorization.instance.navigateLoginUi(activity.getApplicationContext(),activity.getApplication());
                }
                else {
                    ErrorDomain errorDomain = null;
                    try {
                        errorDomain = HttpClientConstants.instance.gson.fromJson(response.errorBody().string(), ErrorDomain.class);
                    } catch (IOException | IllegalStateException | JsonSyntaxException e) {
                        e.printStackTrace();
                    }
                    if(errorDomain!=null && errorDomain.errorCode!=0){
                        // Unlike login, every nonzero error code goes through the same showError
                        // call.
                        userLogoutCallBack.showError(errorDomain.errorMessage);
                    }else {
                        userLogoutCallBack.showError("Internal server error");
                    }
                }
                loadingView.dismiss();
            }

            @Override
            public void onFailure(Call<Object> call, Throwable t) {
                userLogoutCallBack.showError("Unable to connect to server");
                loadingView.dismiss();
            }
        });
    }

    /**
     * Implemented by the activity passed to userLogout. It receives either the error text or the
     * signal to return to login.
     */
    public interface UserLogoutCallBack {
        void showError(String errorMsg);

        void showLogin();
    }
}
