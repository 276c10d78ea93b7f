/*
 * Sends the app's account, profile, wallet, rating and vehicle-lock requests through Retrofit and
 * routes each asynchronous reply to a screen or callback. Screens register themselves on an
 * instance through the setActivityInstance overloads or the constructors, and later callbacks read
 * those fields. Most methods read the auth token and user id from the "in.net.telneren"
 * preferences, build the header as "telnerenAuthToken " plus the token, and on success write the
 * returned values back into those preferences before telling the screen. Error bodies are parsed
 * into ErrorDomain, and a 401 goes to ValidateUserAuthorization.navigateLoginUi without parsing.
 */
package in.net.telneren.services;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.widget.EditText;

import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;

import in.net.telneren.activity.BillActivity;
import in.net.telneren.activity.LoginActivity;
import in.net.telneren.activity.MainActivity;
import in.net.telneren.activity.OnboardingActivity;
import in.net.telneren.activity.OtpActivity;
import in.net.telneren.activity.PasswordChangeActivity;
import in.net.telneren.activity.PasswordResetActivity;
import in.net.telneren.activity.PaymentActivity;
import in.net.telneren.activity.ProfileActivity;
import in.net.telneren.activity.RegisterActivity;
import in.net.telneren.activity.RegisterOTPActivity;
import in.net.telneren.activity.RideActivity;
import in.net.telneren.activity.UnlockingActivity;
import in.net.telneren.activity.WalletActivity;
import in.net.telneren.client.DeviceClient;
import in.net.telneren.client.LocationClient;
import in.net.telneren.client.LoginClient;
import in.net.telneren.client.UserClient;
import in.net.telneren.constants.HttpClientConstants;
import in.net.telneren.domain.AppRatingDomain;
import in.net.telneren.domain.BalanceDomain;
import in.net.telneren.domain.BounceEScootersCommandDomain;
import in.net.telneren.domain.ConcoxBTCommandDomain;
import in.net.telneren.domain.ErrorDomain;
import in.net.telneren.domain.LocationDomain;
import in.net.telneren.domain.OmniBTCommandDomain;
import in.net.telneren.domain.RideVehicleDomain;
import in.net.telneren.domain.UserDomain;
import in.net.telneren.domain.UserLoginDomain;
import in.net.telneren.fragment.CitySelectFragment;
import in.net.telneren.fragment.FeedbackFragment;
import in.net.telneren.fragment.GenderSelectFragment;
import in.net.telneren.fragment.RatingBarFragment;
import in.net.telneren.utils.CustomLoaderDialog;
import in.net.telneren.utils.TelnerenToast;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Keeps one field per screen or callback that replies report to. A field that was never set stays
 * null, so a method whose callback calls through that field needs the matching setActivityInstance
 * or constructor call on the same instance first; otherwise the callback throws a
 * NullPointerException when the reply arrives.
 */
public class UserService
{

    /**
     * getInstance returns this object. The public constructors still create separate instances,
     * each with its own screen fields, so a screen registered on this shared object is not visible
     * to an instance built with new, and the reverse also holds.
     */
    private static final UserService userServiceInstance = new UserService();
    /**
     * Built once per instance from the shared builder in HttpClientConstants. Each method creates
     * the client interface it needs (UserClient, DeviceClient, LoginClient or LocationClient) from
     * this Retrofit object.
     */
    private final Retrofit retrofit = HttpClientConstants.instance.builder.build();
    /**
     * Reassigned at the start of most methods and read again inside their callbacks. Every
     * assignment opens the same file name, "in.net.telneren", so whichever method set it last,
     * reads and writes go to the same preferences file.
     */
    private SharedPreferences sp;
    private UnlockingActivity unlockingActivity;

    private LoginActivity loginActivity;
    private RegisterActivity registerActivity;
    private RegisterOTPActivity registerOTPActivity;
    private MainActivity mainActivity;
    private OtpActivity otpActivity;
    private PasswordResetActivity passwordResetActivity;
    /**
     * Set by getuserBalance by casting the activity passed to it. The balance callbacks report
     * through this field rather than through the activity.
     */
    private WalletBalanceCallBack walletBalanceCallBack;
    private WalletActivity walletActivity;
    private PaymentActivity paymentActivity;
    /**
     * Chosen in resendOtp from whichever OTP screen is registered, and used by that request's
     * callbacks.
     */
    private OtpCallBack otpCallBack;

    private Activity currentActivity;

    /**
     * Used by the shared instance. It leaves every screen field null until a setActivityInstance
     * overload fills it.
     */
    public UserService()
    {
    }

    /**
     * Returns the same object on each call, so screens that register here and methods called
     * through getInstance share the same fields.
     */
    public static UserService getInstance() {
        return userServiceInstance;
    }


    /**
     * Each overload stores the screen that later replies report to. A second call of the same
     * overload replaces the earlier screen, and nothing in this class clears these fields again.
     * This field is used by getLockStatus, setUnlocked, getUnlockCommand and
     * getConcoxBTUnlockCommand.
     */
    public void setActivityInstance(UnlockingActivity unlockingActivity) {
        this.unlockingActivity = unlockingActivity;
    }

    /**
     * Read by sendtOtpForExistingUser and by the error branch of authenticateUser.
     */
    public void setActivityInstance(LoginActivity loginActivity) {
        this.loginActivity = loginActivity;
    }

    /**
     * Read by createUser, sendOtpForNewUser, and the failure paths of authenticateUser.
     */
    public void setActivityInstance(RegisterActivity registerActivity) {
        this.registerActivity = registerActivity;
    }

    /**
     * Receives the success path of authenticateUser. It is also the fallback OTP callback in
     * resendOtp when no OtpActivity is registered.
     */
    public void setActivityInstance(RegisterOTPActivity registerOTPActivity) {
        this.registerOTPActivity = registerOTPActivity;
    }

    /**
     * getUser reports to this screen only. The screen must be registered before getUser's reply
     * arrives, including on first launch, where the reply starts onboarding from it.
     */
    public void setActivityInstance(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    /**
     * Read by validateOtp, and preferred over the registration OTP screen in resendOtp.
     */
    public void setActivityInstance(OtpActivity otpActivity) {
        this.otpActivity = otpActivity;
    }

    /**
     * Only resetUserPassword reports to this screen.
     */
    public void setActivityInstance(PasswordResetActivity passwordResetActivity) {
        this.passwordResetActivity = passwordResetActivity;
    }

    public void setActivityInstance(WalletActivity walletActivity) {
        this.walletActivity = walletActivity;
    }

    public void setActivityInstance(PaymentActivity paymentActivity) {
        this.paymentActivity = paymentActivity;
    }

    /**
     * Read by updateDispalyName and updateUserEmail, both for opening preferences and for
     * reporting.
     */
    public void setActivityInstance(ProfileActivity profileActivity) {
        this.profileActivity = profileActivity;
    }

    /**
     * updateUserPassword uses this screen both to open preferences and to report the result.
     */
    public void setActivityInstance(PasswordChangeActivity passwordChangeActivity) {
        this.passwordChangeActivity = passwordChangeActivity;
    }

    private ProfileActivity profileActivity;
    private PasswordChangeActivity passwordChangeActivity;

    /**
     * Set only through the RideActivity constructor. The Omni, Concox read-lock and Bounce
     * module-off requests open preferences and report through it.
     */
    private RideActivity rideActivity;
    /**
     * Set only through the RatingBarFragment constructor, and used by saveAppRating.
     */
    private RatingBarFragment ratingBarFragment;

    /**
     * Creates an instance with only the rating fragment set, which saveAppRating needs. Every
     * other screen field of this instance stays null.
     */
    public UserService(RatingBarFragment ratingBarFragment) {
        this.ratingBarFragment = ratingBarFragment;
    }

    private BillActivity billActivity;
    /**
     * Filled by getBounceEScooterBatteryDetails from its activity argument.
     */
    private ShowBatteryDetailsCallBack showBatteryDetailsCallBack;

    /**
     * Read by saveRequestCount.
     */
    public void setActivityInstance(BillActivity billActivity) {
        this.billActivity = billActivity;
    }

    /**
     * Creates an instance with only the ride screen set, for the ride-time lock-command requests.
     * The other screen fields, and any screens registered on the shared instance, are not
     * available through it.
     */
    public UserService(RideActivity rideActivity) {
        this.rideActivity = rideActivity;
    }

    /**
     * Registers the user with the entered OTP and referral code. On a 201 it marks the city
     * prompt, shows a toast, and calls authenticateUser with the same mobile number and password,
     * so registration is followed by a login. The loader and locationManager are handed on to that
     * login call. The dismiss at the end of onResponse runs once the login request has been
     * queued, not after it replies.
     */
    public void createUser(UserDomain userDomain, int otp, CustomLoaderDialog processLoaderSdk, String referralCode, LocationManager locationManager) {
        UserClient userClient = retrofit.create(UserClient.class);
        userClient.createUser(userDomain, otp, referralCode)
                .enqueue(new Callback<Object>() {
                    @Override
                    public void onResponse(Call<Object> call, Response<Object> response) {
                        if (response.isSuccessful()) {
                            // Only 201 counts as created. Any other successful code, such as 200,
                            // is shown as an internal server error.
                            if(response.code() == 201) {
                                sp = registerActivity.getSharedPreferences("in.net.telneren", Context.MODE_PRIVATE);
                                SharedPreferences.Editor spe = sp.edit();
                                spe.putBoolean("isCityShow", true);
                                spe.apply();
                                TelnerenToast.showShort(registerActivity, "Your account has been created successfully");
                                authenticateUser(userDomain.getMobileNo(), userDomain.getPassword(), processLoaderSdk, locationManager);
                            }
                            else {
                                registerActivity.showUserCreationError("Internal server error");
                            }
                        } else
                        {
                            // If the error body can't be read or parsed, error stays null and the
                            // generic message is shown. JsonParseException also covers
                            // malformed-JSON syntax errors.
                            ErrorDomain error = null;
                            try {
                                error = HttpClientConstants.instance.gson.fromJson(response.errorBody().string(), ErrorDomain.class);
                            } catch (IOException | JsonParseException e) {
                                e.printStackTrace();
                            }
                            // A body whose errorCode is 0 is treated the same as no body. Code
                            // 1008 is shown as a user-creation error, and any other nonzero code,
                            // for example 1005, goes to the OTP error display.
                            if (error == null || error.errorCode == 0)
                                registerActivity.showUserCreationError("Internal server error");
                            else if (error.errorCode == 1008)
                                registerActivity.showUserCreationError(error.errorMessage);
                            else
                                registerActivity.showOtpError(error.errorMessage);
                        }
                        // Runs on every onResponse branch, so the loader closes whether creation
                        // succeeded or not.
                        processLoaderSdk.dismiss();
                    }

                    @Override
                    public void onFailure(Call<Object> call, Throwable t) {
                        // A transport failure is shown on the OTP error display, not as a creation
                        // error.
                        registerActivity.showOtpError("Unable to connect to server");
                        processLoaderSdk.dismiss();
                    }
                });
    }

    /**
     * Fetches the user and copies the profile into preferences. It then starts onboarding on first
     * launch, or asks the main screen to check location with the ride state and QR code. context
     * opens the preferences and is the second argument on a 401; appContext is the first.
     */
    public void getUser(long userId, Context appContext, Context context, LocationManager locationManager) {
        sp = context.getSharedPreferences("in.net.telneren",Context.MODE_PRIVATE);
        // With no stored token the header is still sent, as "telnerenAuthToken t", so the request
        // goes out and its response decides the path.
        String token = sp.getString("telneren_authToken","t");
        UserClient userClient = retrofit.create(UserClient.class);
        userClient.getUser(userId, "telnerenAuthToken "+token)
                .enqueue(new Callback<UserDomain>() {
                    @Override
                    public void onResponse(Call<UserDomain> call, Response<UserDomain> response) {
                        if (response.isSuccessful()) {
                            // The body is serialized back to JSON and parsed again into
                            // UserDomain. Any exception on the way leaves userDomain null. An
                            // empty body also ends at null, because Gson writes a null body as
                            // "null" and reads that back as null, so both cases take the
                            // internal-server-error branch.
                            UserDomain userDomain = null;
                            try {
                                String json = HttpClientConstants.instance.gson.toJson(response.body());
                                userDomain = HttpClientConstants.instance.gson.fromJson(json, UserDomain.class);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (userDomain != null) {
                                sp = context.getSharedPreferences("in.net.telneren", Context.MODE_PRIVATE);

                                // These keys are the ones other methods read back. For example,
                                // telneren_userId becomes the path id for later user requests, and
                                // Telneren_QRCode is sent by getLockStatus and the Bounce
                                // requests.
                                SharedPreferences.Editor editor = sp.edit();
                                editor.putLong("telneren_userId", userDomain.getUserId());
                                editor.putString("telneren_displayName", userDomain.getDisplayName());
                                editor.putString("telneren_email", userDomain.getEmail());
                                editor.putString("telneren_mobileNo", userDomain.getMobileNo());
                                editor.putBoolean("telneren_isRideExists", userDomain.isRideExists());
                                // Balances are stored as their String.valueOf text, not as
                                // numbers. A balance of 120.5 is stored as "120.5", so readers
                                // must parse it.
                                editor.putString("telneren_amount", String.valueOf(userDomain.getBalanceAmount()));
                                editor.putString("telneren_promo", String.valueOf(userDomain.getPromoBalance()));
                                editor.putString("Telneren_QRCode", userDomain.getQrCode());
                                editor.putString("Telneren_VehicleNumber", userDomain.getVehicleNumber());
                                editor.putFloat("totalDistance", userDomain.getTotalDistance());
                                editor.putBoolean("telneren_member", userDomain.isMember());
                                editor.putString("userCity", userDomain.getCity());
                                editor.putString("userGender", userDomain.getGender());
                                editor.putBoolean("verificationRequired", userDomain.isVerificationRequired());
                                editor.putBoolean("securityDepositRequired", userDomain.isSecurityDepositRequired());
                                editor.putString("Telneren_MacId", userDomain.getMac());
                                editor.putLong("Telneren_CompanyId", userDomain.getCompanyId());
                                editor.apply();

                                // The first-run flag lives in a separate file,
                                // "in.net.telneren.config". The editor.clear() in authenticateUser
                                // only empties the main file, so it does not reset this flag.
                                SharedPreferences wmbPreference = mainActivity.getSharedPreferences("in.net.telneren.config", Context.MODE_PRIVATE);
                                // A missing key reads as true, so the first successful getUser
                                // sees a first run. The flag is written false before onboarding
                                // starts, so the next call goes to verifyLocationEnabled instead.
                                boolean isFirstRun = wmbPreference.getBoolean("firstLaunch1", true);
                                if (isFirstRun)
                                {
                                    SharedPreferences.Editor editor1 = wmbPreference.edit();
                                    editor1.putBoolean("firstLaunch1", false).apply();
                                    editor1.apply();
                                    Intent intent = new Intent(mainActivity, OnboardingActivity.class);
                                    mainActivity.startActivity(intent);
                                }
                                else
                                {
                                    mainActivity.verifyLocationEnabled(locationManager, userDomain.isRideExists(), userDomain.getQrCode());
                                }

                            } else {
                                mainActivity.showError("Internal server error");
                            }
                        } else        {
                            ErrorDomain error = null;
                            // A 401 skips error-body parsing and hands both contexts to
                            // navigateLoginUi.
                            if (response.code() == 401) {
                                ValidateUserAuthorization.instance.navigateLoginUi(appContext, context);

                            } else {
                                try {
                                    error = HttpClientConstants.instance.gson.fromJson(response.errorBody().string(), ErrorDomain.class);
                                } catch (IOException | IllegalStateException | JsonSyntaxException e) {
                                    e.printStackTrace();
                                }
                                // Unlike the other methods, a missing or zero error code here
                                // calls logout on the main screen instead of only showing a
                                // message.
                                if (error == null || error.errorCode == 0)
                                    mainActivity.logout("Internal server error");
                                else
                                    mainActivity.showError(error.errorMessage);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<UserDomain> call, Throwable t) {
                        String msg ="Unable to connect to server";
                        // If the failure message contains "Unable to resolve", as a host-lookup
                        // failure does, the user sees a connectivity hint. Every other failure
                        // gets the generic message.
                        if(t.getMessage() != null && t.getMessage().contains("Unable to resolve"))
                            msg = "Can't reach Telneren network. Please check your internet connection";
                        mainActivity.showError(msg);
                    }
                });
    }

    /**
     * Looks up the vehicle for the stored QR code, or "0" if none is stored, and copies its lock
     * details and BLE commands into preferences. It then picks the next unlocking step.
     * bluetoothAvailable is the device-side flag, combined here with the vehicle's own flag.
     */
    public void getLockStatus(boolean bluetoothAvailable) {
        sp = unlockingActivity.getSharedPreferences("in.net.telneren", Context.MODE_PRIVATE);
        DeviceClient deviceClient = retrofit.create(DeviceClient.class);
        String token = sp.getString("telneren_authToken","t");
        String qrCode = sp.getString("Telneren_QRCode", "0");
        deviceClient.getLockStatus(qrCode, "telnerenAuthToken "+token)
                .enqueue(new Callback<RideVehicleDomain>() {
                    @Override
                    public void onResponse(Call<RideVehicleDomain> call, Response<RideVehicleDomain> response) {
                        if (response.isSuccessful()) {
                            try {
                                RideVehicleDomain vehicleDomain = response.body();
                                // The editor comes from sp as read when the request started. All
                                // keys written here go into the "in.net.telneren" file that the
                                // unlocking and ride code read from.
                                SharedPreferences.Editor editor = sp.edit();
                                editor.putString("Telneren_QRCode", vehicleDomain.getQrCode());
                                editor.putString("Telneren_VehicleNumber", vehicleDomain.getVehicleNumber());
                                editor.putString("Telneren_MacId", vehicleDomain.getMacId());
                                editor.putString("Telneren_LockId", vehicleDomain.getLockId());
                                editor.putString("Telneren_UnlockCode", vehicleDomain.getUnlockCode());
                                editor.putString("Telneren_UnlockCommand", vehicleDomain.getUnlockCommand());
                                // Stored true only when both the vehicle and the device report
                                // Bluetooth. For example, vehicle true and device false stores
                                // false.
                                editor.putBoolean("Telneren_BluetoothLock", vehicleDomain.isBluetoothAvailable() && bluetoothAvailable);
                                editor.putLong("Telneren_CompanyId", vehicleDomain.getCompanyId());
                                editor.putString("Telneren_BleCkeyCommand", vehicleDomain.getBleCkeyCommand());
                                // When tokenCommands is non-null, element 0 is stored as the
                                // encryption key and element 1 as the BLE token command. A list
                                // with fewer than two entries throws here, and the catch below
                                // reports it as an internal server error.
                                if(vehicleDomain.getTokenCommands() != null) {
                                    editor.putString("Telneren_EncKey", vehicleDomain.getTokenCommands().get(0));
                                    editor.putString("Telneren_BleTokenCommand", vehicleDomain.getTokenCommands().get(1));
                                }
                                // Element 0 is handed to the unlocking screen as the scooter
                                // password and is not stored. Element 1 is stored as the module-on
                                // command. The same two-entry minimum applies.
                                if(vehicleDomain.geteScooterCommands() != null) {
                                    unlockingActivity.setBounceEScooterPassword(vehicleDomain.geteScooterCommands().get(0));
                                    editor.putString("Telneren_ModuleOnCommand", vehicleDomain.geteScooterCommands().get(1));
                                }
                                editor.putLong("Telneren_VehicleTypeId", vehicleDomain.getVehicleTypeId());
                                editor.putString("Telneren_DeviceId", vehicleDomain.getDeviceId());
                                editor.apply();

                                // An unlocked vehicle goes straight to the ride screen. A locked
                                // one is unlocked over Bluetooth only when both sides support it;
                                // otherwise the user sees "Start ride failed".
                                if (!vehicleDomain.isLocked())
                                    unlockingActivity.showRideScreen();
                                else if(vehicleDomain.isBluetoothAvailable() && bluetoothAvailable)
                                    unlockingActivity.showUnlockByBluetooth();
                                else
                                    unlockingActivity.showError("Start ride failed");

                            } catch (Exception e) {
                                unlockingActivity.showError("Internal server error");
                            }

                        } else {
                            if (response.code() == 401) {
                                // Passes the application context and the Application object to
                                // navigateLoginUi.
                                ValidateUserAuthorization.instance.navigateLoginUi(unlockingActivity.getApplicationContext(), unlockingActivity.getApplication());

                            } else {
                                ErrorDomain error = null;
                                try {
                                    error = HttpClientConstants.instance.gson.fromJson(response.errorBody().string(), ErrorDomain.class);
                                } catch (IOException | IllegalStateException | JsonSyntaxException e) {
                                    e.printStackTrace();
                                }
                                if (error == null || error.errorCode == 0)
                                    unlockingActivity.showError("Internal server error");
                                else
                                    unlockingActivity.showError(error.errorMessage);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<RideVehicleDomain> call, Throwable t) {
                        unlockingActivity.showError("Unable to connect to server");
                    }
                });
    }

    /**
     * Changes the password for the stored user id, which is 0 if none is stored. On a 200 it drops
     * the stored token and shows the login screen, so the user signs in again with the new
     * password.
     */
    public void updateUserPassword(String oldPassword, String newPassword, EditText txtOldPassword, CustomLoaderDialog loader) {
        sp = passwordChangeActivity.getSharedPreferences("in.net.telneren", Context.MODE_PRIVATE);
        long userId = sp.getLong("telneren_userId", 0);
        String token = sp.getString("telneren_authToken", "t");
        UserClient userClient = retrofit.create(UserClient.class);
        userClient.updateUserPassword(userId, oldPassword, newPassword, "telnerenAuthToken " + token)
                .enqueue(new Callback<Object>() {
                    @Override
                    public void onResponse(Call<Object> call, Response<Object> response) {
                        if (response.isSuccessful()) {
                            if(response.code() == 200)  {
                                sp = passwordChangeActivity.getSharedPreferences("in.net.telneren", Context.MODE_PRIVATE);
                                // Putting null removes the key. Later token reads then fall back
                                // to their defaults, "t" or "" depending on the method.
                                sp.edit().putString("telneren_authToken", null).apply();
                                passwordChangeActivity.showLogin();
                            } else passwordChangeActivity.showError("Internal server error");
                        } else {
                            if (response.code() == 401) {
                                ValidateUserAuthorization.instance.navigateLoginUi(passwordChangeActivity.getApplicationContext(), passwordChangeActivity.getApplication());
                            } else {
                                ErrorDomain errorDomain = null;
                                try {
                                    errorDomain = HttpClientConstants.instance.gson.fromJson(response.errorBody().string(), ErrorDomain.class);
                                } catch (IOException | JsonParseException e) {
                                    e.printStackTrace();
                                }
                                // Code 1012 is shown against the old-password field. Any other
                                // nonzero code is shown as a general error.
                                if (errorDomain == null || errorDomain.errorCode == 0)
                                    passwordChangeActivity.showError("Internal server error");
                                else if (errorDomain.errorCode == 1012)
                                    passwordChangeActivity.showPasswordError(txtOldPassword, errorDomain.errorMessage);
                                else
                                    passwordChangeActivity.showError(errorDomain.errorMessage);
                            }
                        }
                        // The loader is dismissed after every response branch, including the 401
                        // hand-off.
                        loader.dismiss();
                    }

                    @Override
                    public void onFailure(Call<Object> call, Throwable t) {
                        passwordChangeActivity.showError("Unable to connect to server");
                        loader.dismiss();
                    }
                });
    }

    /**
     * Sends the new display name and stores it locally only after a 200, so the saved name does
     * not change if the server rejects it. isRideExists and qrCode are not sent; they are passed
     * back to the screen when it reports success.
     */
    public void updateDispalyName(String name, boolean isRideExists, CustomLoaderDialog loader, String qrCode) {
        sp = profileActivity.getSharedPreferences("in.net.telneren", Context.MODE_PRIVATE);
        long userId = sp.getLong("telneren_userId", 0);
        String token = sp.getString("telneren_authToken", "t");
        UserClient userClient = retrofit.create(UserClient.class);
        userClient.updateDispalyName(userId, name, "telnerenAuthToken " + token)
                .enqueue(new Callback<Object>() {
                    @Override
                    public void onResponse(Call<Object> call, Response<Object> response) {
                        if (response.isSuccessful()) {
                            if(response.code() == 200) {
                                sp = profileActivity.getSharedPreferences("in.net.telneren", Context.MODE_PRIVATE);
                                // A separate editor is opened and applied here, so only the
                                // display name key changes.
                                sp.edit().putString("telneren_displayName", name).apply();
                                profileActivity.showDisplayNameUpdated(isRideExists, qrCode);
                            } else profileActivity.showError("Internal server error");
                        } else {
                            if (response.code() == 401) {
                                ValidateUserAuthorization.instance.navigateLoginUi(profileActivity.getApplicationContext(), profileActivity.getApplication());
                            } else {
                                ErrorDomain errorDomain = null;
                                try {
                                    errorDomain = HttpClientConstants.instance.gson.fromJson(response.errorBody().string(), ErrorDomain.class);
                                } catch (IOException | JsonParseException e) {
                                    e.printStackTrace();
                                }
                                if (errorDomain == null || errorDomain.errorCode == 0)
                                    profileActivity.showError("Internal server error");
                                else
                                    profileActivity.showError(errorDomain.errorMessage);
                            }
                        }
                        loader.dismiss();
                    }

                    @Override
                    public void onFailure(Call<Object> call, Throwable t) {
                        profileActivity.showError("Unable to connect to server");
                        loader.dismiss();
                    }
                });
    }

    /**
     * Callback shape for gender selection. updateUserGender reports through the fragment's
     * onGenderSet and onGenderFail methods, which have the same names.
     */
    public interface GenderSelectionCallBack {
        void onGenderSet(String selectedGender);
        void onGenderFail(String message);
    }

    /**
     * Saves the chosen gender for the stored user and mirrors it into "userGender" on success. The
     * application context is taken before the request, so the 401 path uses it rather than the
     * fragment's activity.
     */
    public void updateUserGender(String selectedGender, GenderSelectFragment genderSelectFragment) {
        sp = genderSelectFragment.getActivity().getSharedPreferences("in.net.telneren", Context.MODE_PRIVATE);
        Context applicationContext = genderSelectFragment.getActivity().getApplicationContext();
        long userId = sp.getLong("telneren_userId", 0);
        String token = sp.getString("telneren_authToken", "t");
        UserClient userClient = retrofit.create(UserClient.class);
        userClient.updateUserGender(userId, selectedGender, "telnerenAuthToken " + token)
                .enqueue(new Callback<Object>() {
                    @Override
                    public void onResponse(Call<Object> call, Response<Object> response) {
                        if (response.isSuccessful()) {
                            // sp was opened when the request started: the fragment may be detached by
                            // now, and its getActivity() null.
                            sp.edit().putString("userGender", selectedGender).apply();
                            genderSelectFragment.onGenderSet(selectedGender);

                        } else {
                            if (response.code() == 401) {
                                ValidateUserAuthorization.instance.navigateLoginUi(applicationContext, applicationContext);
                            } else {
                                // Any non-401 error shows the generic text. The error body is not
                                // parsed here.
                                genderSelectFragment.onGenderFail("Internal server error");
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<Object> call, Throwable t) {
                        genderSelectFragment.onGenderFail("Unable to update gender, please try again later");
                    }
                });
    }


    /**
     * Same flow as the display-name update, but for the email. The address is written to
     * telneren_email only after a 200.
     */
    public void updateUserEmail(String email, EditText txtEmail, boolean isRideExists, CustomLoaderDialog loader, String qrCode) {
        sp = profileActivity.getSharedPreferences("in.net.telneren", Context.MODE_PRIVATE);
        long userId = sp.getLong("telneren_userId", 0);
        String token = sp.getString("telneren_authToken", "t");
        UserClient userClient = retrofit.create(UserClient.class);
        userClient.updateUserEmail(userId, email, "telnerenAuthToken " + token)
                .enqueue(new Callback<Object>() {
                    @Override
                    public void onResponse(Call<Object> call, Response<Object> response) {
                        if (response.isSuccessful()) {
                            if(response.code() == 200)  {
                                sp = profileActivity.getSharedPreferences("in.net.telneren", Context.MODE_PRIVATE);
                                sp.edit().putString("telneren_email", email).apply();
                                profileActivity.showEmailIdUpdated(isRideExists, qrCode);
                            }
                            else profileActivity.showError("Internal server error");
                        } else {
                            if (response.code() == 401) {
                                ValidateUserAuthorization.instance.navigateLoginUi(profileActivity.getApplicationContext(), profileActivity.getApplication());
                            } else {
                                ErrorDomain errorDomain = null;
                                try {
                                    errorDomain = HttpClientConstants.instance.gson.fromJson(response.errorBody().string(), ErrorDomain.class);
                                } catch (IOException | JsonParseException e) {
                                    e.printStackTrace();
                                }
                                if (errorDomain == null || errorDomain.errorCode == 0)
                                    profileActivity.showError("Internal server error");
                                else if (errorDomain.errorCode == 1009)
                                    profileActivity.showEmailError(errorDomain.errorMessage, txtEmail);
                                else
                                    profileActivity.showError(errorDomain.errorMessage);
                            }
                        }
                        loader.dismiss();
                    }

                    @Override
                    public void onFailure(Call<Object> call, Throwable t) {
                        profileActivity.showError("Unable to connect to server");
                        loader.dismiss();
                    }
                });
    }

    /**
     * Implemented by both OtpActivity and RegisterOTPActivity, since resendOtp assigns either one
     * to this type.
     */
    public interface OtpCallBack {
        void showResendSuccess();
        void showError(String msg);
    }

    public void resendOtp(String mobileNo, CustomLoaderDialog loader) {
        // Uses the password-reset OTP screen if one has ever been registered on this instance, and
        // falls back to the registration OTP screen otherwise. Because the fields are never
        // cleared, an instance that once held an OtpActivity keeps choosing it.
        otpCallBack = otpActivity == null ? registerOTPActivity : otpActivity;
        UserClient userClient = retrofit.create(UserClient.class);
        // Sends no auth header. Any non-success reply is shown as an internal server error without
        // reading the error body.
        userClient.resendtOtp(mobileNo)
                .enqueue(new Callback<Object>() {
                    @Override
                    public void onResponse(Call<Object> call, Response<Object> response) {
                        if (response.isSuccessful()) {
                            otpCallBack.showResendSuccess();
                        } else {
                            otpCallBack.showError("Internal server error");
                        }
                        loader.dismiss();
                    }

                    @Override
                    public void onFailure(Call<Object> call, Throwable t) {
                        otpCallBack.showError("Unable to connect to server");
                        loader.dismiss();
                    }
                });
    }

    /**
     * Asks for an OTP for an existing account, for the password-reset path. On success it opens
     * the OTP screen with the mobile field. A server error with a nonzero code is shown against
     * that field.
     */
    public void sendtOtpForExistingUser(EditText txtMobile, String mobileNo, CustomLoaderDialog loader) {
        UserClient userClient = retrofit.create(UserClient.class);
        userClient.sendtOtpForExistingUser(mobileNo)
                .enqueue(new Callback<Object>() {
                    @Override
                    public void onResponse(Call<Object> call, Response<Object> response) {
                        if (response.isSuccessful()) {
                            loginActivity.showOtpActivity(txtMobile);
                        } else {
                            ErrorDomain errorDomain = null;
                            try {
                                errorDomain = HttpClientConstants.instance.gson.fromJson(response.errorBody().string(), ErrorDomain.class);
                            } catch (IOException | IllegalStateException | JsonSyntaxException e) {
                                e.printStackTrace();
                            }
                            if (errorDomain == null || errorDomain.errorCode == 0)
                                loginActivity.showOtpError("Internal server error");
                            else
                                loginActivity.showOtpUserError(txtMobile,errorDomain.errorMessage);
                        }
                        loader.dismiss();
                    }

                    @Override
                    public void onFailure(Call<Object> call, Throwable t) {
                        loginActivity.showOtpError("Unable to connect to server");
                        loader.dismiss();
                    }
                });
    }

    /**
     * Checks the OTP for the number. On success the reset-password screen opens with mobileNo,
     * which resetUserPassword later sends with the new password.
     */
    public void validateOtp(final int otp, final String mobileNo, CustomLoaderDialog loader)
    {
        UserClient userClient = retrofit.create(UserClient.class);
        userClient.validateOtp(mobileNo,otp)
                .enqueue(new Callback<Object>() {
                             @Override
                             public void onResponse(Call<Object> call, Response<Object> response) {
                                 if (response.isSuccessful()) {
                                     otpActivity.showResetPasswordActivity(mobileNo);
                                 } else {
                                     ErrorDomain errorDomain = null;
                                     try {
                                         errorDomain = HttpClientConstants.instance.gson.fromJson(response.errorBody().string(), ErrorDomain.class);
                                     } catch (IOException | IllegalStateException | JsonSyntaxException e) {
                                         e.printStackTrace();
                                     }
                                     if (errorDomain == null || errorDomain.errorCode == 0)
                                         otpActivity.showError("Internal server error");
                                     else
                                         otpActivity.showError(errorDomain.errorMessage);
                                 }
                                 loader.dismiss();
                             }

                             @Override
                             public void onFailure(Call<Object> call, Throwable t) {
                                 otpActivity.showError("Unable to connect to server");
                                 loader.dismiss();
                             }
                         }
                );
    }

    /**
     * Sets a new password for the mobile number without an auth header. Only a 200 opens the login
     * screen; other successful codes show an internal server error.
     */
    public void resetUserPassword(String password, String mobileNo, CustomLoaderDialog loader) {
        UserClient userClient = retrofit.create(UserClient.class);
        userClient.resetUserPassword(mobileNo, password)
                .enqueue(new Callback<Object>() {
                    @Override
                    public void onResponse(Call<Object> call, Response<Object> response) {
                        if (response.isSuccessful())
                        {
                            if(response.code() == 200)  passwordResetActivity.showLogin();
                            else passwordResetActivity.showError("Internal server error");
                        }
                        else {
                            ErrorDomain errorDomain = null;
                            try {
                                errorDomain = HttpClientConstants.instance.gson.fromJson(response.errorBody().string(), ErrorDomain.class);
                            } catch (IOException | JsonParseException e) {
                                e.printStackTrace();
                            }
                            if (errorDomain == null || errorDomain.errorCode == 0)
                                passwordResetActivity.showError("Internal server error");
                            else
                                passwordResetActivity.showError(errorDomain.errorMessage);
                        }
                        loader.dismiss();
                    }

                    @Override
                    public void onFailure(Call<Object> call, Throwable t) {
                        passwordResetActivity.showError("Unable to connect to server");
                        loader.dismiss();
                    }
                });
    }


    /**
     * Requests an OTP for a new account using only the mobile number. On success the whole
     * userDomain is handed to the OTP screen.
     */
    public void sendOtpForNewUser(final UserDomain userDomain, final EditText txtPassword, final EditText txtConfirmPassword, final EditText txtEmail, final EditText txtMobile, CustomLoaderDialog loader ) {
        UserClient userClient = retrofit.create(UserClient.class);
        userClient.sendtOtpForNewUser(userDomain.getMobileNo())
                .enqueue(new Callback<Object>() {
                    @Override
                    public void onResponse(Call<Object> call, Response<Object> response) {
                        if (response.isSuccessful()) {
                            sp = registerActivity.getSharedPreferences("in.net.telneren", Context.MODE_PRIVATE);
                            registerActivity.showOtpActivity(userDomain);
                        } else {
                            ErrorDomain errorDomain = null;
                            try {
                                errorDomain = HttpClientConstants.instance.gson.fromJson(response.errorBody().string(), ErrorDomain.class);
                            } catch (IOException | IllegalStateException | JsonSyntaxException e) {
                                e.printStackTrace();
                            }
                            // All error displays get both password fields. Code 1009 additionally
                            // targets the email field, and any other nonzero code targets the
                            // mobile field.
                            if (errorDomain == null || errorDomain.errorCode == 0)
                                registerActivity.showError(txtPassword, txtConfirmPassword, "Internal server error");
                            else {
                                if (errorDomain.errorCode == 1009)
                                    registerActivity.showRegisterError(txtPassword, txtConfirmPassword, txtEmail, errorDomain.errorMessage);
                                else
                                    registerActivity.showRegisterError(txtPassword, txtConfirmPassword, txtMobile, errorDomain.errorMessage);
                            }
                        }
                        loader.dismiss();
                    }

                    @Override
                    public void onFailure(Call<Object> call, Throwable t) {
                        // A transport failure is shown on the OTP error display of the
                        // registration screen.
                        registerActivity.showOtpError("Unable to connect to server");
                        loader.dismiss();
                    }
                });
    }


    /**
     * The activity must implement WalletBalanceCallBack; the cast throws ClassCastException
     * otherwise. The activity also opens the preferences and supplies the contexts for a 401.
     */
    public void getuserBalance(Activity activity)
    {
        walletBalanceCallBack = (WalletBalanceCallBack) activity;
        sp = activity.getSharedPreferences("in.net.telneren", Context.MODE_PRIVATE);
        long userId = sp.getLong("telneren_userId", 0);
        String token = sp.getString("telneren_authToken", "t");

        UserClient userClient = retrofit.create(UserClient.class);
        userClient.getUserBalance(userId, "telnerenAuthToken " + token)
                .enqueue(new Callback<BalanceDomain>() {
                    @Override
                    public void onResponse(Call<BalanceDomain> call, Response<BalanceDomain> response) {
                        if (response.isSuccessful()) {
                            BalanceDomain balance = null;
                            // Same JSON round trip as in getUser. A null body or a failed
                            // conversion leaves balance null and shows an internal server error.
                            try {
                                String json = HttpClientConstants.instance.gson.toJson(response.body());
                                balance = HttpClientConstants.instance.gson.fromJson(json, BalanceDomain.class);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (balance != null) {
                                sp = activity.getSharedPreferences("in.net.telneren", Context.MODE_PRIVATE);

                                SharedPreferences.Editor editor = sp.edit();
                                // Amounts and ids are stored as their String.valueOf text, while
                                // free-ride counts are stored as ints. Readers must use the
                                // matching getter for each key.
                                editor.putString("telneren_amount", String.valueOf(balance.getBalanceAmount()));
                                editor.putString("telneren_promo", String.valueOf(balance.getPromoBalance()));
                                editor.putInt("telneren_free_rides", balance.getFreeRides());
                                editor.putBoolean("telneren_member", balance.isMember());
                                editor.putString("telneren_membership_amount", String.valueOf(balance.getMembershipAmount()));
                                editor.putInt("telneren_membership_free_rides", balance.getMembershipFreeRides());
                                editor.putString("telneren_membership_id", String.valueOf(balance.getMembershipId()));
                                editor.putBoolean("telneren_paid_sd", balance.isPaidSecurityDeposit());
                                editor.putString("telneren_sd_amount", String.valueOf(balance.getSecurityDepositAmount()));
                                editor.putString("telneren_sd_id", String.valueOf(balance.getSecurityDepositId()));
                                editor.putString("telneren_sd_wallet_amount", String.valueOf(balance.getSecurityDepositWalletAmount()));
                                editor.putString("telneren_subscription_name", balance.getSubscriptionName());
                                editor.putString("telneren_wallet_note", balance.getWalletNote());
                                editor.putString("telneren_sd_note", balance.getSecurityDepositNote());
                                // Overwrites the same securityDepositRequired key that getUser and
                                // userCityMap also write, so the most recent of these replies
                                // wins.
                                editor.putBoolean("securityDepositRequired", balance.isSecurityDepositRequired());
                                editor.apply();

                                // The callback receives the raw double after the preferences are
                                // applied.
                                walletBalanceCallBack.updateWalletBalanceAmount(balance.getBalanceAmount());
                            }
                            else {
                                walletBalanceCallBack.showError("Internal server error");
                            }
                        }
                        else {
                            if (response.code() == 401) {
                                ValidateUserAuthorization.instance.navigateLoginUi(activity.getApplicationContext(), activity.getApplication());
                            } else {
                                ErrorDomain error = null;
                                try {
                                    error = HttpClientConstants.instance.gson.fromJson(response.errorBody().string(), ErrorDomain.class);
                                } catch (IOException | IllegalStateException | JsonSyntaxException e) {
                                    e.printStackTrace();
                                }
                                if (error == null || error.errorCode == 0)
                                    walletBalanceCallBack.showError("Internal server error");
                                else
                                    walletBalanceCallBack.showError(error.errorMessage);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<BalanceDomain> call, Throwable t) {
                        walletBalanceCallBack.showError("Unable to connect to server");
                    }
                });
    }

    /**
     * Callback shape for city selection. userCityMap reports through the fragment's onCitySet and
     * onCityFail.
     */
    public interface citySelectCallback {
        void onCitySet();
        void onCityFail(String message);
    }

    /**
     * Posts the chosen location for the stored user through LocationClient. The reply is a
     * UserDomain whose verification and deposit flags are stored alongside the city.
     */
    public void userCityMap(LocationDomain locationDomain, CitySelectFragment citySelectFragment)
    {
        sp = citySelectFragment.getActivity().getSharedPreferences("in.net.telneren", Context.MODE_PRIVATE);
        Context applicationContext = citySelectFragment.getActivity().getApplicationContext();
        long userId = sp.getLong("telneren_userId", 0);
        String token = sp.getString("telneren_authToken", "t");
        LocationClient locationClient = retrofit.create(LocationClient.class);
        locationClient.save(userId, locationDomain, "telnerenAuthToken " + token)
                .enqueue(new Callback<UserDomain>() {
                    @Override
                    public void onResponse(Call<UserDomain> call, Response<UserDomain> response) {
                        if (response.isSuccessful())
                        {
                            UserDomain userDomain = response.body();
                            sp = citySelectFragment.getActivity().getSharedPreferences("in.net.telneren", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sp.edit();
                            // The city name comes from the request that was sent, not from the
                            // reply. The two flags come from the reply.
                            editor.putString("userCity", locationDomain.getCityName());
                            editor.putBoolean("verificationRequired", userDomain.isVerificationRequired());
                            editor.putBoolean("securityDepositRequired", userDomain.isSecurityDepositRequired());
                            editor.apply();
                            citySelectFragment.onCitySet();

                        }
                        else {
                            if (response.code() == 401) {
                                ValidateUserAuthorization.instance.navigateLoginUi(applicationContext, applicationContext);
                            } else {
                                // As with gender, any non-401 error shows the generic text without
                                // parsing the body.
                                citySelectFragment.onCityFail("Internal server error");
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<UserDomain> call, Throwable t) {
                        citySelectFragment.onCityFail("Unable to update your city, please try again later");
                    }
                });
    }

    /**
     * Lists the unlocking steps this class invokes on the unlocking screen: the ride screen,
     * Bluetooth unlock and error display.
     */
    public interface unlockingCallback {
        void setUnlocked();
        void showRideScreen();
        void showError(String msg);
        void showUnlockByBluetooth();
    }

    /**
     * Implemented by whichever activity is passed to getuserBalance.
     */
    public interface WalletBalanceCallBack {
        void updateWalletBalanceAmount(double value);

        void showError(String message);
    }

    /**
     * Implemented by whichever activity is passed to getBounceEScooterBatteryDetails.
     */
    public interface ShowBatteryDetailsCallBack {
        void showBatteryDetails(BounceEScootersCommandDomain bounceEScootersCommandDomain);
        void showError(String message);
    }

    /**
     * Reports the stored vehicle as unlocked for the stored user. Any successful reply opens the
     * ride screen, and its string body is not read.
     */
    public void setUnlocked() {
        sp = unlockingActivity.getSharedPreferences("in.net.telneren", Context.MODE_PRIVATE);
        DeviceClient deviceClient = retrofit.create(DeviceClient.class);
        String token = sp.getString("telneren_authToken","t");
        String qrCode = sp.getString("Telneren_QRCode", "0");
        deviceClient.setUnlocked(sp.getLong("telneren_userId", 0),qrCode, "telnerenAuthToken "+token)
                .enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        if (response.isSuccessful()) {
                            unlockingActivity.showRideScreen();
                        } else {
                            if (response.code() == 401)
                            {
                                ValidateUserAuthorization.instance.navigateLoginUi(unlockingActivity.getApplicationContext(), unlockingActivity.getApplication());
                            }
                            else {
                                ErrorDomain error = null;
                                try
                                {
                                    // Read or parse failures are dropped without logging, and the
                                    // generic message is shown.
                                    error = HttpClientConstants.instance.gson.fromJson(response.errorBody().string(), ErrorDomain.class);
                                } catch (IOException | JsonParseException e) {
                                }
                                if (error == null || error.errorCode == 0)
                                    unlockingActivity.showError("Internal server error");
                                else
                                    unlockingActivity.showError(error.errorMessage);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t)
                    {
                      unlockingActivity.showError("Unable to connect to server");
                    }
                });
    }

    /**
     * Logs in with the mobile number and password, passing null for the third parameter. It is
     * reached from createUser after a 201. On success it replaces the stored session and hands the
     * ride state and QR code to the registration OTP screen.
     */
    public void authenticateUser(final String mobileNo, String password, CustomLoaderDialog loader, LocationManager locationManager) {
        LoginClient loginClient = retrofit.create(LoginClient.class);
        loginClient.authenticateUser(mobileNo, password, null)
                .enqueue(new Callback<Object>() {
                    @Override
                    public void onResponse(Call<Object> call, Response<Object> response) {
                        if (response.isSuccessful())
                        {
                            if (response.body() != null) {
                                // Converts the untyped body into UserLoginDomain through a JSON
                                // round trip. The token and the nested UserDomain both come from
                                // that object.
                                UserLoginDomain userLoginDomain = HttpClientConstants.instance.gson.fromJson(HttpClientConstants.instance.gson.toJson(response.body()), UserLoginDomain.class);
                                UserDomain userDomain = userLoginDomain.getUserDomain();
                                sp = registerActivity.getSharedPreferences("in.net.telneren", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = sp.edit();
                                // The clear is applied on its own first, so every key in the file
                                // is removed, not just those written below. The new token and
                                // profile values are then written with the same editor and applied
                                // by the second call.
                                editor.clear().apply();
                                editor.putString("telneren_authToken", userLoginDomain.getToken());
                                editor.putLong("telneren_userId", userDomain.getUserId());
                                editor.putString("telneren_displayName", userDomain.getDisplayName());
                                editor.putString("telneren_email", userDomain.getEmail());
                                editor.putString("telneren_mobileNo", userDomain.getMobileNo());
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
                                // The loader is closed before the screen transition begins.
                                loader.dismiss();
                                registerOTPActivity.verifyLocationEnabled(locationManager, userDomain.isRideExists(), userDomain.getQrCode());


                            } else {
                                loader.dismiss();
                                registerActivity.showUserCreationError("Internal server error");
                            }
                        }
                        else {
                            loader.dismiss();
                            ErrorDomain error = null;
                            try {
                                error = HttpClientConstants.instance.gson.fromJson(response.errorBody().string(), ErrorDomain.class);
                            } catch (IOException | JsonParseException e) {
                                e.printStackTrace();
                            }
                            // A nonzero code is shown on the login screen: 1001 through showError,
                            // any other through showLoginError. A missing or zero code shows the
                            // generic message.
                            if (error != null && error.errorCode != 0) {
                                if (error.errorCode == 1001)
                                    loginActivity.showError(error.errorMessage);
                                else
                                    loginActivity.showLoginError(error.errorMessage);
                            } else
                                loginActivity.showError("Internal server error");
                        }
                    }

                    @Override
                    public void onFailure(Call<Object> call, Throwable t)
                    {
                        // A transport failure here is shown on the registration screen's OTP error
                        // display.
                        registerActivity.showOtpError("Unable to connect to server");
                        loader.dismiss();
                    }
                });
    }

    /**
     * Records one more rating request for the stored user, reusing the stored rating id so the
     * server updates the same record. On success it shows the rating bar and stores the id and
     * count the server returns for the next call.
     */
    public void saveRequestCount(CustomLoaderDialog loader) {
        UserClient userClient = retrofit.create(UserClient.class);
        sp = billActivity.getSharedPreferences("in.net.telneren", Context.MODE_PRIVATE);
        // Unlike most methods, the default token here is "", so with no stored token the header is
        // "telnerenAuthToken " followed by nothing.
        String token = sp.getString("telneren_authToken", "");
        long userId  = sp.getLong("telneren_userId", 0);
        AppRatingDomain ratingDomain = new AppRatingDomain();
        ratingDomain.setId(sp.getLong("rating_id", 0));
        ratingDomain.setUserId(userId);
        // The stored int is narrowed to short. Values up to 32767 pass unchanged; 32768 would wrap
        // to -32768.
        ratingDomain.setRequestedCount((short) sp.getInt("rating_requested_count", 0));
        userClient.saveAppRating(ratingDomain, "telnerenAuthToken "+token).enqueue(new Callback<AppRatingDomain>() {
            @Override
            public void onResponse(Call<AppRatingDomain> call, Response<AppRatingDomain> response) {
                if (response.isSuccessful()) {
                    // The loader is dismissed before the body is checked, so it closes on both the
                    // body and no-body branches.
                    loader.dismiss();
                    if (response.body() != null)  {
                        // The rating bar is shown first, then the returned count and id are
                        // stored.
                        billActivity.showRatingBar();
                        AppRatingDomain ratingResult = HttpClientConstants.instance.gson.fromJson(HttpClientConstants.instance.gson.toJson(response.body()), AppRatingDomain.class);
                        sp = billActivity.getSharedPreferences("in.net.telneren", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putInt("rating_requested_count", ratingResult.getRequestedCount());
                        editor.putLong("rating_id", ratingResult.getId());
                        editor.apply();
                    }
                    else billActivity.showError("Internal server error");
                }
                else {
                    loader.dismiss();
                    if (response.code() == 401) {
                        ValidateUserAuthorization.instance.navigateLoginUi(billActivity.getApplicationContext(), billActivity.getApplication());
                    }
                    else {
                        ErrorDomain error = null;
                        try {
                            error = HttpClientConstants.instance.gson.fromJson(response.errorBody().string(), ErrorDomain.class);
                        } catch (IOException | JsonParseException e) {
                        }
                        if (error == null || error.errorCode == 0)
                            billActivity.showError("Internal server error");
                        else billActivity.showError(error.errorMessage);
                    }
                }
            }

            @Override
            public void onFailure(Call<AppRatingDomain> call, Throwable t) {
                loader.dismiss();
                billActivity.showError("Unable to connect to server");
            }
        });
    }

    /**
     * Sends the chosen rating, with rated set true and the stored id and request count. On success
     * it opens the store prompt and stores "rated" as true.
     */
    public void saveAppRating(short rating) {
        sp = ratingBarFragment.getActivity().getSharedPreferences("in.net.telneren", Context.MODE_PRIVATE);
        // Captured before the request, so the 401 path does not need the fragment's activity.
        Context applicationContext = ratingBarFragment.getActivity().getApplicationContext();
        UserClient userClient = retrofit.create(UserClient.class);
        String token = sp.getString("telneren_authToken", "");
        long userId  = sp.getLong("telneren_userId", 0);
        AppRatingDomain ratingDomain = new AppRatingDomain();

        ratingDomain.setId(sp.getLong("rating_id", 0));
        ratingDomain.setRating(rating);
        ratingDomain.setUserId(userId);
        ratingDomain.setRated(true);
        ratingDomain.setRequestedCount((short) sp.getInt("rating_requested_count", 0));
        userClient.saveAppRating(ratingDomain, "telnerenAuthToken "+token).enqueue(new Callback<AppRatingDomain>() {
            @Override
            public void onResponse(Call<AppRatingDomain> call, Response<AppRatingDomain> response) {
                if (response.isSuccessful()) {
                    if (response.body() != null)  {
                        // The store prompt is triggered before the "rated" flag is written.
                        ratingBarFragment.showRateUsOnPlayStore();
                        sp = ratingBarFragment.getActivity().getSharedPreferences("in.net.telneren", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putBoolean("rated", true);
                        editor.apply();
                    }
                    else ratingBarFragment.showError("Internal server error");
                }
                else {
                    if (response.code() == 401) {
                        ValidateUserAuthorization.instance.navigateLoginUi(applicationContext, applicationContext);
                    }
                    else {
                        ErrorDomain error = null;
                        try {
                            error = HttpClientConstants.instance.gson.fromJson(response.errorBody().string(), ErrorDomain.class);
                        } catch (IOException | JsonParseException e) {
                        }
                        if (error == null || error.errorCode == 0)
                            ratingBarFragment.showError("Internal server error");
                        else ratingBarFragment.showError(error.errorMessage);
                    }
                }
            }

            @Override
            public void onFailure(Call<AppRatingDomain> call, Throwable t) {
                ratingBarFragment.showError("Unable to connect to server");
            }
        });
    }

    /**
     * Sends the feedback text on the same rating record, with rated set false. The request count
     * is not set here.
     */
    public void saveFeedBack(String message, FeedbackFragment feedbackFragment) {
        sp = feedbackFragment.getActivity().getSharedPreferences("in.net.telneren", Context.MODE_PRIVATE);
        Context applicationContext = feedbackFragment.getActivity().getApplicationContext();
        UserClient userClient = retrofit.create(UserClient.class);
        String token = sp.getString("telneren_authToken", "");
        long userId  = sp.getLong("telneren_userId", 0);
        AppRatingDomain ratingDomain = new AppRatingDomain();
        ratingDomain.setId(sp.getLong("rating_id", 0));
        ratingDomain.setUserId(userId);
        ratingDomain.setRated(false);
        ratingDomain.setFeedback(message);
        userClient.saveAppRating(ratingDomain, "telnerenAuthToken "+token).enqueue(new Callback<AppRatingDomain>() {
            @Override
            public void onResponse(Call<AppRatingDomain> call, Response<AppRatingDomain> response) {
                if (response.isSuccessful()) {
                    // A success is reported through the fragment's showError method, carrying the
                    // thank-you text.
                    feedbackFragment.showError("Thank you for your valuable feedback!");
                }
                else {
                    if (response.code() == 401) {
                        ValidateUserAuthorization.instance.navigateLoginUi(applicationContext, applicationContext);
                    }
                    else {
                        ErrorDomain error = null;
                        try {
                            error = HttpClientConstants.instance.gson.fromJson(response.errorBody().string(), ErrorDomain.class);
                        } catch (IOException | JsonParseException e) {
                        }
                        if (error == null || error.errorCode == 0)
                            feedbackFragment.showError("Internal server error");
                        else feedbackFragment.showError(error.errorMessage);
                    }
                }
            }

            @Override
            public void onFailure(Call<AppRatingDomain> call, Throwable t) {
                feedbackFragment.showError("Unable to connect to server");
            }
        });
    }

    /**
     * Fetches the Omni BLE key command and stores it under Telneren_BleCkeyCommand, the same key
     * getLockStatus writes. Only then does it call initOmniBTBleDevice.
     */
    public void getUnlockKeyCommand() {
        sp = rideActivity.getSharedPreferences("in.net.telneren", Context.MODE_PRIVATE);
        DeviceClient deviceClient = retrofit.create(DeviceClient.class);
        String token = sp.getString("telneren_authToken","t");
        deviceClient.getUnlockKeyCommand("telnerenAuthToken "+token)
                .enqueue(new Callback<OmniBTCommandDomain>() {
                    @Override
                    public void onResponse(Call<OmniBTCommandDomain> call, Response<OmniBTCommandDomain> response) {
                        if (response.isSuccessful()) {
                            // A null body throws a NullPointerException on the next line. No catch
                            // surrounds this callback.
                            OmniBTCommandDomain domain = response.body();
                            sp.edit().putString("Telneren_BleCkeyCommand", domain.getUnlockKeyCommand()).apply();
                            rideActivity.initOmniBTBleDevice();

                        } else {
                            if (response.code() == 401) {
                                // Here the 401 path uses a new ValidateUserAuthorization and
                                // passes the activity itself as the second context.
                                new ValidateUserAuthorization().navigateLoginUi(rideActivity.getApplicationContext(), rideActivity);
                            }
                            else {
                                ErrorDomain error = null;
                                try {
                                    error = HttpClientConstants.instance.gson.fromJson(response.errorBody().string(), ErrorDomain.class);
                                } catch (IOException | JsonParseException e) {
                                    e.printStackTrace();
                                }
                                if (error == null || error.errorCode == 0)
                                    rideActivity.showError("Internal server error");
                                else
                                    rideActivity.showError(error.errorMessage);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<OmniBTCommandDomain> call, Throwable t) {
                        rideActivity.showError("Unable to connect to server");
                    }
                });
    }

    /**
     * Sends the device key byte and stores the unlock, open-response, reset-open and read-lock
     * commands. It then calls unlock on the unlocking screen.
     */
    public void getUnlockCommand(byte deviceKey) {
        DeviceClient deviceClient = retrofit.create(DeviceClient.class);
        sp = unlockingActivity.getSharedPreferences("in.net.telneren", Context.MODE_PRIVATE);
        deviceClient.geUnlockCommand(deviceKey, "telnerenAuthToken "+sp.getString("telneren_authToken",""))
                .enqueue(new Callback<OmniBTCommandDomain>() {
                    @Override
                    public void onResponse(Call<OmniBTCommandDomain> call, Response<OmniBTCommandDomain> response) {
                        if (response.isSuccessful()) {
                            OmniBTCommandDomain domain = response.body();
                            SharedPreferences.Editor editor = sp.edit();
                            editor.putString("Telneren_UnlockCommand", domain.getUnlockCommand());
                            editor.putString("Telneren_OpenResponseCommand", domain.getOpenResponseCommand());
                            editor.putString("Telneren_ResetOpenCommand", domain.getResetOpenCommand());
                            editor.putString("Telneren_ReadLockCommand", domain.getReadLockStatusCommand());
                            editor.apply();
                            unlockingActivity.unlock();

                        } else {
                            if (response.code() == 401) {
                                new ValidateUserAuthorization().navigateLoginUi(unlockingActivity.getApplicationContext(), unlockingActivity);
                            }
                            else {
                                ErrorDomain error = null;
                                try {
                                    error = HttpClientConstants.instance.gson.fromJson(response.errorBody().string(), ErrorDomain.class);
                                } catch (IOException | JsonParseException e) {
                                    e.printStackTrace();
                                }
                                if (error == null || error.errorCode == 0)
                                    unlockingActivity.showError("Internal server error");
                                else
                                    unlockingActivity.showError(error.errorMessage);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<OmniBTCommandDomain> call, Throwable t) {
                        unlockingActivity.showError("Unable to connect to server");
                    }
                });
    }

    /**
     * Sends the device key byte from the ride screen and stores the read-lock and lock-response
     * commands. It then calls readLockStatus.
     */
    public void getReadLockStatusCommand(byte deviceKey) {
        DeviceClient deviceClient = retrofit.create(DeviceClient.class);
        sp = rideActivity.getSharedPreferences("in.net.telneren", Context.MODE_PRIVATE);
        deviceClient.geReadLockStatusCommand(deviceKey, "telnerenAuthToken "+sp.getString("telneren_authToken",""))
                .enqueue(new Callback<OmniBTCommandDomain>() {
                    @Override
                    public void onResponse(Call<OmniBTCommandDomain> call, Response<OmniBTCommandDomain> response) {
                        if (response.isSuccessful()) {
                            OmniBTCommandDomain domain = response.body();
                            SharedPreferences.Editor editor = sp.edit();
                            editor.putString("Telneren_ReadLockCommand", domain.getReadLockStatusCommand());
                            editor.putString("Telneren_LockResponseCommand", domain.getLockResponseCommand());
                            editor.apply();
                            rideActivity.readLockStatus();

                        } else {
                            if (response.code() == 401) {
                                new ValidateUserAuthorization().navigateLoginUi(rideActivity.getApplicationContext(), rideActivity);
                            }
                            else {
                                ErrorDomain error = null;
                                try {
                                    error = HttpClientConstants.instance.gson.fromJson(response.errorBody().string(), ErrorDomain.class);
                                } catch (IOException | JsonParseException e) {
                                    e.printStackTrace();
                                }
                                if (error == null || error.errorCode == 0)
                                    rideActivity.showError("Internal server error");
                                else
                                    rideActivity.showError(error.errorMessage);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<OmniBTCommandDomain> call, Throwable t) {
                        rideActivity.showError("Unable to connect to server");
                    }
                });
    }

    /**
     * Fetches a Concox token command and stores the key and the command under the same two keys
     * that getLockStatus fills from tokenCommands. It then calls initConcoxBTBleDevice.
     */
    public void getConcoxBTTokenCommand() {
        DeviceClient deviceClient = retrofit.create(DeviceClient.class);
        sp = rideActivity.getSharedPreferences("in.net.telneren", Context.MODE_PRIVATE);
        deviceClient.getTokenCommand("telnerenAuthToken "+sp.getString("telneren_authToken",""))
                .enqueue(new Callback<ConcoxBTCommandDomain>() {
                    @Override
                    public void onResponse(Call<ConcoxBTCommandDomain> call, Response<ConcoxBTCommandDomain> response) {
                        if (response.isSuccessful()) {
                            ConcoxBTCommandDomain domain = response.body();
                            SharedPreferences.Editor editor = sp.edit();
                            editor.putString("Telneren_EncKey", domain.getKey());
                            editor.putString("Telneren_BleTokenCommand", domain.getTokenCommand());
                            editor.apply();
                            rideActivity.initConcoxBTBleDevice();

                        } else {
                            if (response.code() == 401) {
                                new ValidateUserAuthorization().navigateLoginUi(rideActivity.getApplicationContext(), rideActivity);
                            }
                            else {
                                ErrorDomain error = null;
                                try {
                                    error = HttpClientConstants.instance.gson.fromJson(response.errorBody().string(), ErrorDomain.class);
                                } catch (IOException | JsonParseException e) {
                                    e.printStackTrace();
                                }
                                if (error == null || error.errorCode == 0)
                                    rideActivity.showError("Internal server error");
                                else
                                    rideActivity.showError(error.errorMessage);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<ConcoxBTCommandDomain> call, Throwable t) {
                        rideActivity.showError("Unable to connect to server");
                    }
                });
    }

    /**
     * The byte-array overload of geUnlockCommand returns Concox commands. The unlock and read-lock
     * commands are stored before concoxBTUnlock is called.
     */
    public void getConcoxBTUnlockCommand(byte[] ckey) {
        DeviceClient deviceClient = retrofit.create(DeviceClient.class);
        sp = unlockingActivity.getSharedPreferences("in.net.telneren", Context.MODE_PRIVATE);
        deviceClient.geUnlockCommand(ckey, "telnerenAuthToken "+sp.getString("telneren_authToken",""))
                .enqueue(new Callback<ConcoxBTCommandDomain>() {
                    @Override
                    public void onResponse(Call<ConcoxBTCommandDomain> call, Response<ConcoxBTCommandDomain> response) {
                        if (response.isSuccessful()) {
                            ConcoxBTCommandDomain domain = response.body();
                            SharedPreferences.Editor editor = sp.edit();
                            editor.putString("Telneren_UnlockCommand", domain.getUnlockCommand());
                            editor.putString("Telneren_ReadLockCommand", domain.getReadLockStatusCommand());
                            editor.apply();
                            unlockingActivity.concoxBTUnlock();

                        } else {
                            if (response.code() == 401) {
                                new ValidateUserAuthorization().navigateLoginUi(unlockingActivity.getApplicationContext(), unlockingActivity);
                            }
                            else {
                                ErrorDomain error = null;
                                try {
                                    error = HttpClientConstants.instance.gson.fromJson(response.errorBody().string(), ErrorDomain.class);
                                } catch (IOException | JsonParseException e) {
                                    e.printStackTrace();
                                }
                                if (error == null || error.errorCode == 0)
                                    unlockingActivity.showError("Internal server error");
                                else
                                    unlockingActivity.showError(error.errorMessage);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<ConcoxBTCommandDomain> call, Throwable t) {
                        unlockingActivity.showError("Unable to connect to server");
                    }
                });
    }

    /**
     * Also overwrites Telneren_EncKey, so later reads use the key from this response.
     */
    public void getConcoxReadLockStatusCommand(byte[] ckey) {
        DeviceClient deviceClient = retrofit.create(DeviceClient.class);
        sp = rideActivity.getSharedPreferences("in.net.telneren", Context.MODE_PRIVATE);
        // Passes the byte-array key and uses the ride screen's preferences and reporting.
        deviceClient.geReadLockStatusCommand(ckey, "telnerenAuthToken "+sp.getString("telneren_authToken",""))
                .enqueue(new Callback<ConcoxBTCommandDomain>() {
                    @Override
                    public void onResponse(Call<ConcoxBTCommandDomain> call, Response<ConcoxBTCommandDomain> response) {
                        if (response.isSuccessful()) {
                            ConcoxBTCommandDomain domain = response.body();
                            SharedPreferences.Editor editor = sp.edit();
                            editor.putString("Telneren_EncKey", domain.getKey());
                            editor.putString("Telneren_ReadLockCommand", domain.getReadLockStatusCommand());
                            editor.apply();
                            // Called only after the key and command are applied, so the read uses
                            // this reply's values.
                            rideActivity.readConcoxLockStatus();
                        } else {
                            if (response.code() == 401) {
                                new ValidateUserAuthorization().navigateLoginUi(rideActivity.getApplicationContext(), rideActivity);
                            }
                            else {
                                ErrorDomain error = null;
                                try {
                                    error = HttpClientConstants.instance.gson.fromJson(response.errorBody().string(), ErrorDomain.class);
                                } catch (IOException | JsonParseException e) {
                                    e.printStackTrace();
                                }
                                if (error == null || error.errorCode == 0)
                                    rideActivity.showError("Internal server error");
                                else
                                    rideActivity.showError(error.errorMessage);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<ConcoxBTCommandDomain> call, Throwable t) {
                        rideActivity.showError("Unable to connect to server");
                    }
                });
    }

    /**
     * Fetches the Bounce module-off command for the stored QR code. It stores the command, hands
     * the reply's password to the ride screen without storing it, then initializes the BLE device.
     * This mirrors getLockStatus, which stores the module-on command and gives its password to the
     * unlocking screen.
     */
    public void getBounceEScooterModuleOffCommand() {
        sp = rideActivity.getSharedPreferences("in.net.telneren", Context.MODE_PRIVATE);
        DeviceClient deviceClient = retrofit.create(DeviceClient.class);
        String token = sp.getString("telneren_authToken","t");
        String qrCode = sp.getString("Telneren_QRCode","0");
        deviceClient.getBounceEScooterModuleOffCommand(qrCode,"telnerenAuthToken "+token)
                .enqueue(new Callback<BounceEScootersCommandDomain>() {
                    @Override
                    public void onResponse(Call<BounceEScootersCommandDomain> call, Response<BounceEScootersCommandDomain> response) {
                        if (response.isSuccessful()) {
                            BounceEScootersCommandDomain domain = response.body();
                            SharedPreferences.Editor editor = sp.edit();
                            editor.putString("Telneren_ModuleOffCommand", domain.getModuleOffCommand());
                            editor.apply();
                            rideActivity.setBounceEScooterPassword(domain.getPassword());
                            rideActivity.initBounceEScooterBleDevice();
                        } else {
                            if (response.code() == 401) {
                                new ValidateUserAuthorization().navigateLoginUi(rideActivity.getApplicationContext(), rideActivity);
                            }
                            else {
                                ErrorDomain error = null;
                                try {
                                    error = HttpClientConstants.instance.gson.fromJson(response.errorBody().string(), ErrorDomain.class);
                                } catch (IOException | JsonParseException e) {
                                    e.printStackTrace();
                                }
                                if (error == null || error.errorCode == 0)
                                    rideActivity.showError("Internal server error");
                                else
                                    rideActivity.showError(error.errorMessage);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<BounceEScootersCommandDomain> call, Throwable t) {
                        rideActivity.showError("Unable to connect to server");
                    }
                });
    }

    /**
     * parentActivity must implement ShowBatteryDetailsCallBack, and the body is passed on
     * unchecked.
     */
    public void getBounceEScooterBatteryDetails(Activity parentActivity) {
        showBatteryDetailsCallBack  = (ShowBatteryDetailsCallBack) parentActivity;
        sp = parentActivity.getSharedPreferences("in.net.telneren", Context.MODE_PRIVATE);
        DeviceClient deviceClient = retrofit.create(DeviceClient.class);
        String token = sp.getString("telneren_authToken","t");
        String qrCode = sp.getString("Telneren_QRCode","0");
        // Sends the stored QR code, or "0" if none is stored.
        deviceClient.getBounceEScooterBatteryDetails(qrCode,"telnerenAuthToken "+token)
                .enqueue(new Callback<BounceEScootersCommandDomain>() {
                    @Override
                    public void onResponse(Call<BounceEScootersCommandDomain> call, Response<BounceEScootersCommandDomain> response) {
                        if (response.isSuccessful()) {
                            BounceEScootersCommandDomain domain = response.body();
                            showBatteryDetailsCallBack.showBatteryDetails(domain);
                        } else {
                            if (response.code() == 401) {
                                // The 401 path passes the activity itself as the second context.
                                new ValidateUserAuthorization().navigateLoginUi(parentActivity.getApplicationContext(), parentActivity);
                            }
                            else {
                                ErrorDomain error = null;
                                try {
                                    error = HttpClientConstants.instance.gson.fromJson(response.errorBody().string(), ErrorDomain.class);
                                } catch (IOException | JsonParseException e) {
                                    e.printStackTrace();
                                }
                                if (error == null || error.errorCode == 0)
                                    showBatteryDetailsCallBack.showError("Internal server error");
                                else
                                    showBatteryDetailsCallBack.showError(error.errorMessage);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<BounceEScootersCommandDomain> call, Throwable t) {
                        showBatteryDetailsCallBack.showError("Unable to connect to server");
                    }
                });
    }

}
