/*
 * Runs the ride lifecycle against the backend through Retrofit: it checks a vehicle by QR code or
 * number, starts, resumes and ends rides, lists past rides, fetches ride and battery details, and
 * sends scooter module-off and unlock requests. Each method reads the auth token, user id and
 * vehicle details from one private preferences file, sends an asynchronous request, and hands the
 * result to a screen. Results go to a fragment cast to UnlockCallback, or to an activity
 * registered earlier through setActivityInstance. Vehicle details saved after a successful check
 * are what the later termination, module-off and battery calls read back. In each response handler
 * a 401 sends the user to login, and any other non-success body is parsed as ErrorDomain to choose
 * a message or screen.
 */
package in.net.telneren.services;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;

import in.net.telneren.activity.RideActivity;
import in.net.telneren.activity.RidesActivity;
import in.net.telneren.activity.UnlockingActivity;
import in.net.telneren.bluetooth.LeoupingBluetoothLockManager;
import in.net.telneren.client.BicycleClient;
import in.net.telneren.client.DeviceClient;
import in.net.telneren.client.UserClient;
import in.net.telneren.constants.HttpClientConstants;
import in.net.telneren.domain.BatteryDetailsDomain;
import in.net.telneren.domain.ErrorDomain;
import in.net.telneren.domain.LeoupingBluetoothUnlockDomain;
import in.net.telneren.domain.RideDomain;
import in.net.telneren.domain.RideInfoDomain;
import in.net.telneren.domain.RideRateChartDomain;
import in.net.telneren.utils.CustomLoaderDialog;
import in.net.telneren.utils.TelnerenToast;

import java.io.IOException;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * A single shared instance holds mutable fields (preferences, screen references, the unlock
 * callback and the last started ride), so every caller sees and replaces the same values.
 */
public class RideService {

    /**
     * Name of the one preferences file that every method opens in private mode; all keys below are
     * read and written in it, so any other code sharing these values must open the same name.
     */
    private static final String PREFERENCES_KEY = "in.net.telneren";
    /**
     * The trailing space is part of the prefix. A stored token "abc" is sent as "telnerenAuthToken
     * abc". Without the space, the prefix and the token would run together.
     */
    private static final String TELNEREN_AUTH_TOKEN = "telnerenAuthToken ";
    /**
     * Key of the stored auth token; every request sends it after the prefix above, and "t" is sent
     * in its place when nothing is stored.
     */
    private static final String USER_AUTH_TOKEN = "telneren_authToken";
    /**
     * Stored user id; when it is missing, 0 is sent to the server unchanged.
     */
    private static final String USER_ID = "telneren_userId";
    /**
     * Stored location string; when it is missing, "0,0" is sent with the check and start requests.
     */
    private static final String USER_LOCATION = "user_location";
    /**
     * Written false by the check and start methods and true by resume, both terminate methods and
     * getUserRides; nothing in this class reads it back.
     */
    private static final String IS_RIDE_SCREEN = "isRideScreen";
    /**
     * The QR code is saved before the check request and replaced by the server's value on success;
     * termination by Bluetooth, unlock-failure recording, module-off and battery requests read it
     * back, each with its own default.
     */
    private static final String QR_CODE = "Telneren_QRCode";
    /**
     * validateCycleNumber saves the typed number here before the request; a successful check of
     * either kind overwrites it with the server's value.
     */
    private static final String VEHICLE_NUMBER = "Telneren_VehicleNumber";
    /**
     * Written after a successful check and refreshed by getRideInfo, together with the device id
     * and QR code.
     */
    private static final String MAC_ADDRESS = "Telneren_MacId";
    private static final String LOCK_ID = "Telneren_LockId";
    private static final String UNLOCK_CODE = "Telneren_UnlockCode";
    /**
     * Stores server Bluetooth availability ANDed with device support; both terminate methods read
     * it to decide whether error 1021 switches to Bluetooth termination.
     */
    private static final String BLUETOOTH_LOCK = "Telneren_BluetoothLock";
    private static final String COMPANY_ID = "Telneren_CompanyId";
    /**
     * Read by the battery range request, which sends 0 when no check has stored a value.
     */
    private static final String VEHICLE_TYPE_ID = "Telneren_VehicleTypeId";
    private static final String DEVICE_ID = "Telneren_DeviceId";
    /**
     * Written by startRide with the ride id from the response; this class never reads it back.
     */
    private static final String RIDE_ID = "rideId";
    /**
     * Set true only when resumeRide gets error 1126; this class never clears it.
     */
    private static final String IS_SCOOTER_MODULE_ON_KEY = "isScooterModuleOn";
    /**
     * setScooterLocked only reads and clears this flag. When it is true at success time, the
     * end-ride dialog is shown instead of the plain message.
     */
    private static final String IS_ESCOOTER_OPERATION_FROM_END_RIDE_KEY = "operation_end_ride";
    /**
     * Shown when an error body is missing, cannot be parsed, or carries error code 0, and by
     * getUserRides for any non-401 failure status.
     */
    private static final String INTERNAL_SERVER_ERROR_MESSAGE = "Internal server error";
    /**
     * Shown when a request fails without an HTTP response; some methods swap in the next message
     * for host-resolution failures.
     */
    private static final String UNABLE_TO_CONNECT_TO_SERVER_MESSAGE = "Unable to connect to server";
    /**
     * Chosen only when the failure's message contains "Unable to resolve", the text Android gives
     * for a host-name lookup failure.
     */
    private static final String TELNEREN_NETWORK_UNAVAILABLE_MESSAGE = "Can't reach Telneren network. Please check your internet connection";

    /**
     * Created eagerly with the class, so getInstance always returns this same object.
     */
    private static final RideService rideServiceInstance = new RideService();
    /**
     * Built once from the shared builder; each method creates its client interface from it per
     * call.
     */
    private final Retrofit retrofit = HttpClientConstants.instance.builder.build();
    /**
     * Reassigned at the start of every method from whichever context that method gets. The
     * response handlers read this field, not a local copy.
     */
    private SharedPreferences sp;
    /**
     * Set through setActivityInstance; terminateRide, terminateRideByBluetooth, getRideInfo, the
     * module-off request and setScooterLocked dereference it with no null check, so it must be set
     * before any of them.
     */
    private RideActivity rideActivity;
    /**
     * Must be set before getUserRides, which reads preferences through it and routes all results
     * to it.
     */
    private RidesActivity ridesActivity;
    /**
     * Must be set before recordUnlockFailed, which opens preferences through it.
     */
    private UnlockingActivity unlockingActivity;
    /**
     * Replaced by each fragment-based method. Handlers read the field, so a response that arrives
     * after a newer call reports to the newer fragment.
     */
    private UnlockCallback unlockCallback;
    /**
     * Holds the body of the last successful startRide; the terminate methods parse their own local
     * RideDomain instead.
     */
    private RideDomain rideDomain;

    public static RideService getInstance() {
        return rideServiceInstance;
    }

    /**
     * The three overloads are chosen by the argument's static type, and each fills only its own
     * field.
     */
    public void setActivityInstance(RideActivity rideActivity) {
        this.rideActivity = rideActivity;
    }

    public void setActivityInstance(RidesActivity ridesActivity) {
        this.ridesActivity = ridesActivity;
    }

    public void setActivityInstance(UnlockingActivity unlockingActivity) {
        this.unlockingActivity = unlockingActivity;
    }

    /**
     * The fragment must implement UnlockCallback (the cast otherwise throws ClassCastException)
     * and must be attached, since getActivity is used at once. The QR code is saved before the
     * request, so it is stored even when the check fails.
     */
    public void validateQRCode(Fragment mapsFragment, String qrCode, boolean isBluetoothSupported) {
        unlockCallback = (UnlockCallback) mapsFragment;
        sp = mapsFragment.getActivity().getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
        Context applicationContext = mapsFragment.getActivity().getApplicationContext();
        String telnerenAuthToken = TELNEREN_AUTH_TOKEN + sp.getString(USER_AUTH_TOKEN, "t");
        long userId = sp.getLong(USER_ID, 0L);
        String location = sp.getString(USER_LOCATION, "0,0");
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(IS_RIDE_SCREEN, false);
        editor.putString(QR_CODE, qrCode);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // later reads in this process already see the QR code.
        editor.apply();
        BicycleClient bicycleClient = retrofit.create(BicycleClient.class);
        Call<RideRateChartDomain> searchAvailableRideCall = bicycleClient.validateQRCode(userId, qrCode, location, telnerenAuthToken);
        searchAvailableRideCall.enqueue(new Callback<RideRateChartDomain>() {
            @Override
            public void onResponse(@NonNull Call<RideRateChartDomain> call, @NonNull Response<RideRateChartDomain> response) {
                // A successful check replaces all vehicle details together, so values from an
                // earlier vehicle are not left mixed with the new one.
                if (response.isSuccessful()) {
                    RideRateChartDomain rideRateChartDomain = response.body();
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString(QR_CODE, rideRateChartDomain.getQrCode());
                    editor.putString(VEHICLE_NUMBER, rideRateChartDomain.getVehicleNumber());
                    editor.putString(MAC_ADDRESS, rideRateChartDomain.getMacId());
                    editor.putString(LOCK_ID, rideRateChartDomain.getLockId());
                    editor.putString(UNLOCK_CODE, rideRateChartDomain.getUnlockCode());
                    // Example: the server reports Bluetooth available but the device lacks it, so
                    // false is stored, and a later error 1021 during termination shows a dialog
                    // instead of switching to Bluetooth.
                    editor.putBoolean(BLUETOOTH_LOCK, rideRateChartDomain.isBluetoothAvailable() && isBluetoothSupported);
                    editor.putLong(COMPANY_ID, rideRateChartDomain.getCompanyId());
                    editor.putLong(VEHICLE_TYPE_ID, rideRateChartDomain.getVehicleTypeId());
                    editor.putString(DEVICE_ID, rideRateChartDomain.getDeviceId());
                    editor.apply();
                    // The rate dialog opens only after apply, so code it triggers can already read
                    // the new details from preferences.
                    unlockCallback.showRateDialog(rideRateChartDomain);
                } else if (response.code() == 401) {
                    // A 401 goes to login through the application context; no error message is
                    // shown in this case.
                    ValidateUserAuthorization.instance.navigateLoginUi(applicationContext, applicationContext);
                } else {
                    ErrorDomain errorDomain = null;
                    try {
                        // A body that is not ErrorDomain JSON throws and is caught here, leaving
                        // errorDomain null; Gson also returns null for an empty body. Either way
                        // the generic server message below is shown.
                        errorDomain = HttpClientConstants.instance.gson.fromJson(response.errorBody().string(),
                                ErrorDomain.class);
                    } catch (IOException | JsonParseException e) {
                        e.printStackTrace();
                    }
                    // An error code of 0 counts as no usable error. Example: a body of "{}" parses
                    // to errorCode 0, so "Internal server error" is shown rather than an empty
                    // message.
                    if (errorDomain == null || errorDomain.errorCode == 0) {
                        unlockCallback.showError(INTERNAL_SERVER_ERROR_MESSAGE);
                    } else {
                        unlockCallback.showError(errorDomain.errorMessage);
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<RideRateChartDomain> call, @NonNull Throwable t) {
                // Called when no HTTP response arrives, for example on a timeout or a refused
                // connection.
                unlockCallback.showError(UNABLE_TO_CONNECT_TO_SERVER_MESSAGE);
            }
        });
    }

    /**
     * Same flow as validateQRCode, except the typed vehicle number is saved before the request
     * instead of the QR code; the same fragment and attachment rules apply.
     */
    public void validateCycleNumber(Fragment mapsFragment, String cycleNumber, boolean isBluetoothSupported) {
        unlockCallback = (UnlockCallback) mapsFragment;
        sp = mapsFragment.getActivity().getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
        Context applicationContext = mapsFragment.getActivity().getApplicationContext();
        String telnerenAuthToken = TELNEREN_AUTH_TOKEN + sp.getString(USER_AUTH_TOKEN, "t");
        long userId = sp.getLong(USER_ID, 0L);
        String location = sp.getString(USER_LOCATION, "0,0");
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(IS_RIDE_SCREEN, false);
        editor.putString(VEHICLE_NUMBER, cycleNumber);
        editor.apply();
        BicycleClient bicycleClient = retrofit.create(BicycleClient.class);
        // On success the server's QR code is stored, so later QR-based requests work even though
        // the user entered only a number.
        Call<RideRateChartDomain> cycleRateDetailsCall = bicycleClient.validateCycleNo(userId, cycleNumber, location, telnerenAuthToken);
        cycleRateDetailsCall.enqueue(new Callback<RideRateChartDomain>() {
            @Override
            public void onResponse(@NonNull Call<RideRateChartDomain> call, @NonNull Response<RideRateChartDomain> response) {
                if (response.isSuccessful()) {
                    RideRateChartDomain rideRateChartDomain = response.body();
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString(QR_CODE, rideRateChartDomain.getQrCode());
                    editor.putString(VEHICLE_NUMBER, rideRateChartDomain.getVehicleNumber());
                    editor.putString(MAC_ADDRESS, rideRateChartDomain.getMacId());
                    editor.putString(LOCK_ID, rideRateChartDomain.getLockId());
                    editor.putString(UNLOCK_CODE, rideRateChartDomain.getUnlockCode());
                    editor.putBoolean(BLUETOOTH_LOCK, rideRateChartDomain.isBluetoothAvailable() && isBluetoothSupported);
                    editor.putLong(COMPANY_ID, rideRateChartDomain.getCompanyId());
                    editor.putLong(VEHICLE_TYPE_ID, rideRateChartDomain.getVehicleTypeId());
                    editor.putString(DEVICE_ID, rideRateChartDomain.getDeviceId());
                    editor.apply();
                    unlockCallback.showRateDialog(rideRateChartDomain);
                } else if (response.code() == 401) {
                    ValidateUserAuthorization.instance.navigateLoginUi(applicationContext, applicationContext);
                } else {
                    ErrorDomain errorDomain = null;
                    try {
                        errorDomain = HttpClientConstants.instance.gson.fromJson(response.errorBody().string(),
                                ErrorDomain.class);
                    } catch (IOException | IllegalStateException | JsonSyntaxException e) {
                        e.printStackTrace();
                    }
                    if (errorDomain == null || errorDomain.errorCode == 0) {
                        unlockCallback.showError(INTERNAL_SERVER_ERROR_MESSAGE);
                    } else {
                        unlockCallback.showError(errorDomain.errorMessage);
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<RideRateChartDomain> call, @NonNull Throwable t) {
                unlockCallback.showError(UNABLE_TO_CONNECT_TO_SERVER_MESSAGE);
            }
        });
    }

    /**
     * Starts a ride for the given QR code; the fragment must implement UnlockCallback and be
     * attached. Success shows unlock progress, and every error path reports through the same
     * callback.
     */
    public void startRide(Fragment mapsFragment, String qrCode) {
        unlockCallback = (UnlockCallback) mapsFragment;
        sp = mapsFragment.getActivity().getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
        Context applicationContext = mapsFragment.getActivity().getApplicationContext();
        String telnerenAuthToken = TELNEREN_AUTH_TOKEN + sp.getString(USER_AUTH_TOKEN, "t");
        long userId = sp.getLong(USER_ID, 0L);
        String location = sp.getString(USER_LOCATION, "0,0");
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(IS_RIDE_SCREEN, false);
        editor.apply();
        BicycleClient bicycleClient = retrofit.create(BicycleClient.class);
        Call<RideDomain> startRideCall = bicycleClient.startRide(userId, qrCode, location, telnerenAuthToken);
        startRideCall.enqueue(new Callback<RideDomain>() {
            @Override
            public void onResponse(@NonNull Call<RideDomain> call, @NonNull Response<RideDomain> response) {
                if (response.isSuccessful()) {
                    // The unlock progress is shown first; the ride body and its id are stored
                    // right after in the same handler.
                    unlockCallback.showUnlockProgress();
                    rideDomain = response.body();
                    long rideId = rideDomain.getRideId();
                    // rideDomain must not be null here; a successful response with an empty body
                    // would throw at getRideId.
                    sp.edit().putLong(RIDE_ID, rideId).apply();
                } else if (response.code() == 401) {
                    ValidateUserAuthorization.instance.navigateLoginUi(applicationContext, applicationContext);
                } else {
                    ErrorDomain errorDomain = null;
                    try {
                        errorDomain = HttpClientConstants.instance.gson.fromJson(response.errorBody().string(),
                                ErrorDomain.class);
                    } catch (IOException | IllegalStateException | JsonSyntaxException e) {
                        e.printStackTrace();
                    }
                    if (errorDomain == null || errorDomain.errorCode == 0) {
                        unlockCallback.showError(INTERNAL_SERVER_ERROR_MESSAGE);
                    } else {
                        // Codes not listed here go to showErrorDialog, not to the shorter
                        // showError used elsewhere.
                        switch (errorDomain.errorCode) {
                            // Each listed code opens its own screen with the server's message, and
                            // the server's wording is passed on unchanged.
                            case 1037:
                                unlockCallback.showRideExists(errorDomain.errorMessage);
                                break;
                            case 1120:
                                unlockCallback.showWalletScreen(errorDomain.errorMessage);
                                break;
                            case 1119:
                                unlockCallback.showIDProofVerificationRequired(errorDomain.errorMessage);
                                break;
                            // 1122 falls through to 1123, so both codes open the membership
                            // screen.
                            case 1122:
                            case 1123:
                                unlockCallback.showMembershipScreen(errorDomain.errorMessage);
                                break;
                            default:
                                unlockCallback.showErrorDialog(errorDomain.errorMessage);
                                break;
                        }
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<RideDomain> call, @NonNull Throwable t) {
                unlockCallback.showError(UNABLE_TO_CONNECT_TO_SERVER_MESSAGE);
            }
        });
    }

    /**
     * Sends the Bluetooth flag as given and marks the ride screen true. Success shows unlock
     * progress, the same as startRide.
     */
    public void resumeRide(Fragment mapsFragment, String qrCode, boolean isBluetooth) {
        unlockCallback = (UnlockCallback) mapsFragment;
        sp = mapsFragment.getActivity().getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
        Context applicationContext = mapsFragment.getActivity().getApplicationContext();
        String telnerenAuthToken = TELNEREN_AUTH_TOKEN + sp.getString(USER_AUTH_TOKEN, "t");
        long userId = sp.getLong(USER_ID, 0L);
        sp.edit().putBoolean(IS_RIDE_SCREEN, true).apply();
        BicycleClient bicycleClient = retrofit.create(BicycleClient.class);
        Call<Object> resumeRideCall = bicycleClient.resumeRide(userId, qrCode, isBluetooth, telnerenAuthToken);
        resumeRideCall.enqueue(new Callback<Object>() {
            @Override
            public void onResponse(@NonNull Call<Object> call, @NonNull Response<Object> response) {
                if (response.isSuccessful()) {
                    unlockCallback.showUnlockProgress();
                } else if (response.code() == 401) {
                    ValidateUserAuthorization.instance.navigateLoginUi(applicationContext, applicationContext);
                } else {
                    ErrorDomain errorDomain = null;
                    try {
                        errorDomain = HttpClientConstants.instance.gson.fromJson(response.errorBody().string(),
                                ErrorDomain.class);
                    } catch (IOException | IllegalStateException | JsonSyntaxException e) {
                        e.printStackTrace();
                    }
                    if (errorDomain == null || errorDomain.errorCode == 0) {
                        unlockCallback.showError(INTERNAL_SERVER_ERROR_MESSAGE);
                    } else {
                        // Code 1126 records the scooter-module flag before the message is shown;
                        // the message is still shown for this code.
                        if (errorDomain.errorCode == 1126) {
                            sp.edit().putBoolean(IS_SCOOTER_MODULE_ON_KEY, true).apply();
                        }
                        unlockCallback.showError(errorDomain.errorMessage);
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<Object> call, @NonNull Throwable t) {
                unlockCallback.showError(UNABLE_TO_CONNECT_TO_SERVER_MESSAGE);
            }
        });
    }

    /**
     * Uses the registered RideActivity for preferences and all results. The Bluetooth-lock flag is
     * read once before the request, so a change made while the request is pending does not affect
     * how error 1021 is handled.
     */
    public void terminateRide(CustomLoaderDialog endingLoaderDialog, float travelledDistance, String encodedString, boolean isLocked, boolean isEndRide) {
        sp = rideActivity.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
        String telnerenAuthToken = TELNEREN_AUTH_TOKEN + sp.getString(USER_AUTH_TOKEN, "t");
        long userId = sp.getLong(USER_ID, 0L);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(IS_RIDE_SCREEN, true);
        editor.apply();
        boolean isBluetoothLock = sp.getBoolean(BLUETOOTH_LOCK, false);
        BicycleClient bicycleClient = retrofit.create(BicycleClient.class);
        Call<Object> rideTerminationCall = bicycleClient.terminateRide(userId, travelledDistance, encodedString,
                isLocked, isEndRide, telnerenAuthToken);
        rideTerminationCall.enqueue(new Callback<Object>() {
            @Override
            public void onResponse(@NonNull Call<Object> call, @NonNull Response<Object> response) {

                if (response.isSuccessful()) {
                    RideDomain rideDomain = null;
                    try {
                        // The body is typed only as Object; serializing it back to JSON and
                        // parsing it as RideDomain gives the typed ride. If that throws,
                        // showMapsActivity still runs, but with null.
                        rideDomain = HttpClientConstants.instance.gson.fromJson(HttpClientConstants.instance.gson.toJson(response.body()), RideDomain.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    rideActivity.showMapsActivity(rideDomain);
                } else if (response.code() == 401) {
                    ValidateUserAuthorization.instance.navigateLoginUi(rideActivity.getApplicationContext(),
                            rideActivity.getApplication());
                } else {
                    ErrorDomain errorDomain = null;
                    try {
                        errorDomain = HttpClientConstants.instance.gson.fromJson(response.errorBody().string(), ErrorDomain.class);
                    } catch (IOException | JsonParseException e) {
                        e.printStackTrace();
                    }
                    if (errorDomain == null || errorDomain.errorCode == 0) {
                        rideActivity.showError(INTERNAL_SERVER_ERROR_MESSAGE);
                    } else {
                        // Error 1021 switches to Bluetooth termination only when a Bluetooth lock
                        // was stored; without one, 1021 gets the error dialog. 1124 asks the user
                        // to turn off the scooter.
                        if (errorDomain.errorCode == 1021 && isBluetoothLock) {
                            rideActivity.terminateByBluetooth();
                        } else if (errorDomain.errorCode == 1124) {

                            rideActivity.showTurnOffScooter(errorDomain.errorMessage);
                        } else {
                            rideActivity.showErrorDialog(errorDomain.errorMessage);
                        }
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<Object> call, @NonNull Throwable t) {
                rideActivity.showError(UNABLE_TO_CONNECT_TO_SERVER_MESSAGE);
            }
        });
    }

    /**
     * Like terminateRide, but it also sends the stored QR code ("0" if none) and a fixed true
     * flag, has no 1124 case, and dismisses the loader on every outcome.
     */
    public void terminateRideByBluetooth(CustomLoaderDialog endingLoaderDialog, float travelledDistance, String encodedString, boolean isLocked) {
        sp = rideActivity.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
        String telnerenAuthToken = TELNEREN_AUTH_TOKEN + sp.getString(USER_AUTH_TOKEN, "t");
        long userId = sp.getLong(USER_ID, 0L);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(IS_RIDE_SCREEN, true);
        editor.apply();
        boolean isBluetoothLock = sp.getBoolean(BLUETOOTH_LOCK, false);
        String qrCode = sp.getString(QR_CODE, "0");
        BicycleClient bicycleClient = retrofit.create(BicycleClient.class);
        Call<Object> rideTerminationCall = bicycleClient.terminateRideByBluetooth(userId, travelledDistance, encodedString,
                isLocked, qrCode, true, telnerenAuthToken);
        rideTerminationCall.enqueue(new Callback<Object>() {
            @Override
            public void onResponse(@NonNull Call<Object> call, @NonNull Response<Object> response) {

                if (response.isSuccessful()) {
                    RideDomain rideDomain = null;
                    try {
                        rideDomain = HttpClientConstants.instance.gson.fromJson(HttpClientConstants.instance.gson.toJson(response.body()), RideDomain.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    rideActivity.showMapsActivity(rideDomain);
                } else if (response.code() == 401) {
                    ValidateUserAuthorization.instance.navigateLoginUi(rideActivity.getApplicationContext(),
                            rideActivity.getApplication());
                } else {
                    ErrorDomain errorDomain = null;
                    try {
                        errorDomain = HttpClientConstants.instance.gson.fromJson(response.errorBody().string(), ErrorDomain.class);
                    } catch (IOException | JsonParseException e) {
                        e.printStackTrace();
                    }
                    if (errorDomain == null || errorDomain.errorCode == 0) {
                        rideActivity.showError(INTERNAL_SERVER_ERROR_MESSAGE);
                    } else {
                        // Getting 1021 again with a Bluetooth lock calls terminateByBluetooth once
                        // more; how often that can repeat depends on the activity.
                        if (errorDomain.errorCode == 1021 && isBluetoothLock) {
                            rideActivity.terminateByBluetooth();
                        } else {
                            rideActivity.showErrorDialog(errorDomain.errorMessage);
                        }
                    }
                }
                // Placed after all three branches, so the loader closes after success, login
                // redirect and error handling alike.
                endingLoaderDialog.dismiss();
            }

            @Override
            public void onFailure(@NonNull Call<Object> call, @NonNull Throwable t) {
                rideActivity.showError(UNABLE_TO_CONNECT_TO_SERVER_MESSAGE);
                endingLoaderDialog.dismiss();
            }
        });
    }

    /**
     * Loads the user's rides and shows them, or an empty state, through the registered
     * RidesActivity. The loader passed in is dismissed after every response and every failure.
     */
    public void getUserRides(RecyclerView ridesView, TextView noRidesTextView, ImageView ivNoDataFound, CustomLoaderDialog ridesLoaderDialog) {
        sp = ridesActivity.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
        String telnerenAuthToken = TELNEREN_AUTH_TOKEN + sp.getString(USER_AUTH_TOKEN, "t");
        long userId = sp.getLong(USER_ID, 0L);
        sp.edit().putBoolean(IS_RIDE_SCREEN, true).apply();
        UserClient userClient = retrofit.create(UserClient.class);
        Call<List<RideDomain>> userRidesCall = userClient.getUserRides(userId, telnerenAuthToken);
        userRidesCall.enqueue(new Callback<List<RideDomain>>() {
            @Override
            public void onResponse(@NonNull Call<List<RideDomain>> call, @NonNull Response<List<RideDomain>> response) {

                if (response.isSuccessful()) {
                    List<RideDomain> rides = null;
                    try {
                        rides = response.body();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // A null body and an empty list both lead to the no-rides view; size can't be
                    // negative, so <= 0 only matches an empty list.
                    if (rides == null || rides.size() <= 0) {
                        ridesActivity.showNoRides(noRidesTextView, ivNoDataFound);
                    } else {
                        ridesActivity.showRides(rides, ridesView, noRidesTextView);
                    }
                } else if (response.code() == 401) {
                    ValidateUserAuthorization.instance.navigateLoginUi(ridesActivity.getApplicationContext(),
                            ridesActivity.getApplication());
                } else {
                    // No error body is parsed here: every non-401 failure status gives the same
                    // generic message.
                    ridesActivity.showError(INTERNAL_SERVER_ERROR_MESSAGE);
                }
                ridesLoaderDialog.dismiss();
            }

            @Override
            public void onFailure(@NonNull Call<List<RideDomain>> call, @NonNull Throwable t) {
                ridesActivity.showError(UNABLE_TO_CONNECT_TO_SERVER_MESSAGE);
                ridesLoaderDialog.dismiss();
            }
        });
    }

    /**
     * Reports a failed unlock for the stored QR code ("0" if none) and user id. Both handlers are
     * empty, so the caller learns nothing about the result.
     */
    public void recordUnlockFailed() {
        sp = unlockingActivity.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
        BicycleClient bicycleClient = retrofit.create(BicycleClient.class);
        String telnerenAuthToken = TELNEREN_AUTH_TOKEN + sp.getString(USER_AUTH_TOKEN, "t");
        String qrCode = sp.getString(QR_CODE, "0");
        long userId = sp.getLong(USER_ID, 0L);
        Call<String> recordUnlockFailureCall = bicycleClient.recordUnlockFailure(userId, qrCode, telnerenAuthToken);
        recordUnlockFailureCall.enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {

            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {

            }
        });
    }

    /**
     * Fetches the current ride through the registered RideActivity. On success it refreshes the
     * stored device id, MAC address and QR code from the server before showing the info, so later
     * QR-based calls use the current vehicle.
     */
    public void getRideInfo() {

        sp = rideActivity.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
        String telnerenAuthToken = TELNEREN_AUTH_TOKEN + sp.getString(USER_AUTH_TOKEN, "t");
        long userId = sp.getLong(USER_ID, 0L);
        BicycleClient bicycleClient = retrofit.create(BicycleClient.class);
        Call<RideInfoDomain> getRideInfoCall = bicycleClient.getRideInfo(userId, telnerenAuthToken);
        getRideInfoCall.enqueue(new Callback<RideInfoDomain>() {
            @Override
            public void onResponse(@NonNull Call<RideInfoDomain> call, @NonNull Response<RideInfoDomain> response) {

                if (response.isSuccessful()) {
                    RideInfoDomain rideInfoDomain = HttpClientConstants.instance.gson.fromJson(HttpClientConstants.instance.gson.toJson(response.body()), RideInfoDomain.class);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString(DEVICE_ID, rideInfoDomain.getDeviceId());
                    editor.putString(MAC_ADDRESS, rideInfoDomain.getMacId());
                    editor.putString(QR_CODE, rideInfoDomain.getQrCode());
                    editor.apply();
                    rideActivity.showRideInfo(rideInfoDomain);
                } else if (response.code() == 401) {
                    ValidateUserAuthorization.instance.navigateLoginUi(rideActivity.getApplicationContext(),
                            rideActivity.getApplication());
                } else {
                    ErrorDomain errorDomain = null;
                    try {
                        errorDomain = HttpClientConstants.instance.gson.fromJson(response.errorBody().string(), ErrorDomain.class);
                    } catch (IOException | JsonParseException e) {
                        e.printStackTrace();
                    }
                    if (errorDomain == null || errorDomain.errorCode == 0) {
                        rideActivity.showError(INTERNAL_SERVER_ERROR_MESSAGE);
                    } else {
                        // Code 1038 opens the ride-does-not-exist screen; any other code shows its
                        // message as a plain error.
                        if (errorDomain.errorCode == 1038) {
                            rideActivity.showRideDoesNotExist(errorDomain.errorMessage);
                        } else {
                            rideActivity.showError(errorDomain.errorMessage);
                        }
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<RideInfoDomain> call, @NonNull Throwable t) {

                String errorMessage;
                // Example: a failure whose message is "Unable to resolve host ..." shows the
                // network-unavailable text, while a timeout shows the generic connection message.
                if (t.getMessage() != null && t.getMessage().contains("Unable to resolve")) {
                    errorMessage = TELNEREN_NETWORK_UNAVAILABLE_MESSAGE;
                } else {
                    errorMessage = UNABLE_TO_CONNECT_TO_SERVER_MESSAGE;
                }
                rideActivity.showError(errorMessage);
            }
        });
    }

    /**
     * Sends the given unlock request, then passes the server's unlock details to a new Bluetooth
     * lock manager. Preferences and toasts use intentContext, and both contexts go to the login
     * redirect on 401.
     */
    public void getLeoupingUnlockDomain(Context context, Context intentContext, LeoupingBluetoothUnlockDomain leoupingBluetoothUnlockDomain) {
        sp = intentContext.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
        String telnerenAuthToken = TELNEREN_AUTH_TOKEN + sp.getString(USER_AUTH_TOKEN, "t");
        BicycleClient bicycleClient = retrofit.create(BicycleClient.class);
        Call<LeoupingBluetoothUnlockDomain> bluetoothUnlockDomainCall = bicycleClient.getBluetoothUnlockDomain(leoupingBluetoothUnlockDomain, telnerenAuthToken);
        bluetoothUnlockDomainCall.enqueue(new Callback<LeoupingBluetoothUnlockDomain>() {
            @Override
            public void onResponse(@NonNull Call<LeoupingBluetoothUnlockDomain> call, @NonNull Response<LeoupingBluetoothUnlockDomain> response) {
                if (response.isSuccessful()) {
                    // This local hides the parameter of the same name; the round trip through JSON
                    // turns the body into a typed object.
                    LeoupingBluetoothUnlockDomain leoupingBluetoothUnlockDomain = HttpClientConstants.instance.gson.fromJson(HttpClientConstants.instance.gson.toJson(response.body()), LeoupingBluetoothUnlockDomain.class);
                    // A new lock manager is created for each successful response and then used to
                    // open the lock.
                    LeoupingBluetoothLockManager leoupingBluetoothLockManager = new LeoupingBluetoothLockManager();
                    leoupingBluetoothLockManager.openBleLock(leoupingBluetoothUnlockDomain);

                } else if (response.code() == 401) {
                    ValidateUserAuthorization.instance.navigateLoginUi(context,
                            intentContext);
                } else {
                    // Non-401 errors are not parsed; a short toast with the generic message is
                    // shown instead.
                    TelnerenToast.showShort(intentContext, INTERNAL_SERVER_ERROR_MESSAGE);
                }
            }

            @Override
            public void onFailure(@NonNull Call<LeoupingBluetoothUnlockDomain> call, @NonNull Throwable t) {
                String errorMessage;
                if (t.getMessage() != null && t.getMessage().contains("Unable to resolve")) {
                    errorMessage = TELNEREN_NETWORK_UNAVAILABLE_MESSAGE;
                } else {
                    errorMessage = UNABLE_TO_CONNECT_TO_SERVER_MESSAGE;
                }
                TelnerenToast.showShort(intentContext, errorMessage);


            }
        });
    }

    /**
     * Sends a module-off request for the stored QR code (empty if none) with a fixed true flag.
     * Success tells the ride screen the request was sent; error 1125 switches to Bluetooth
     * termination instead.
     */
    public void sendTurnOffBounceScooterRequest() {

        sp = rideActivity.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
        String telnerenAuthToken = TELNEREN_AUTH_TOKEN + sp.getString(USER_AUTH_TOKEN, "t");
        String qrCode = sp.getString(QR_CODE, "");
        BicycleClient bicycleClient = retrofit.create(BicycleClient.class);
        Call<Void> disconnectBounceEScooterModuleCall = bicycleClient.eScooterDeviceModuleOff(qrCode, true, telnerenAuthToken);
        disconnectBounceEScooterModuleCall.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(@NonNull Call<Void> call, @NonNull Response<Void> response) {
                if (response.isSuccessful()) {
                    rideActivity.showTurnOffScooterRequested();
                } else if (response.code() == 401) {
                    ValidateUserAuthorization.instance.navigateLoginUi(rideActivity.getApplicationContext(),
                            rideActivity.getApplication());
                } else {
                    ErrorDomain errorDomain = null;
                    try {
                        errorDomain = HttpClientConstants.instance.gson.fromJson(response.errorBody().string(), ErrorDomain.class);
                    } catch (IOException | JsonParseException e) {
                        e.printStackTrace();
                    }
                    if (errorDomain == null || errorDomain.errorCode == 0) {
                        rideActivity.showError(INTERNAL_SERVER_ERROR_MESSAGE);
                    } else {
                        if (errorDomain.errorCode == 1125) {
                            rideActivity.terminateByBluetooth();
                        } else {
                            rideActivity.showError(errorDomain.errorMessage);
                        }
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<Void> call, @NonNull Throwable t) {
                String errorMessage;
                if (t.getMessage() != null && t.getMessage().contains("Unable to resolve")) {
                    errorMessage = TELNEREN_NETWORK_UNAVAILABLE_MESSAGE;
                } else {
                    errorMessage = UNABLE_TO_CONNECT_TO_SERVER_MESSAGE;
                }
                // Failures show a toast on the application context here, unlike the other errors
                // in this method, which go to the activity's showError.
                TelnerenToast.showShort(rideActivity.getApplication(), errorMessage);
            }
        });
    }

    /**
     * Asks the device service to turn the module off for the current user, then picks one of two
     * success displays from the stored end-ride flag.
     */
    public void setScooterLocked() {

        sp = rideActivity.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
        DeviceClient deviceClient = retrofit.create(DeviceClient.class);
        String telnerenAuthToken = TELNEREN_AUTH_TOKEN + sp.getString(USER_AUTH_TOKEN, "t");
        long userId = sp.getLong(USER_ID, 0L);
        Call<String> turnOffScooterCall = deviceClient.setModuleOff(userId, telnerenAuthToken);
        turnOffScooterCall.enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                if (response.isSuccessful()) {
                    // The flag is used once: when true it is cleared and the dialog is shown, so a
                    // later success with the flag unset shows only the short message.
                    if (sp.getBoolean(IS_ESCOOTER_OPERATION_FROM_END_RIDE_KEY, false)) {
                        sp.edit().putBoolean(IS_ESCOOTER_OPERATION_FROM_END_RIDE_KEY, false).apply();
                        rideActivity.showScooterTurnedOffDialog();
                    } else {
                        rideActivity.showScooterTurnedOffMessage();
                    }
                } else if (response.code() == 401) {
                    ValidateUserAuthorization.instance.navigateLoginUi(rideActivity.getApplicationContext(),
                            rideActivity.getApplication());
                } else {
                    ErrorDomain errorDomain = null;
                    try {
                        errorDomain = HttpClientConstants.instance.gson.fromJson(response.errorBody().string(), ErrorDomain.class);
                    } catch (IOException | JsonParseException ignored) {
                    }
                    if (errorDomain == null || errorDomain.errorCode == 0) {
                        rideActivity.showError(INTERNAL_SERVER_ERROR_MESSAGE);
                    } else {
                        rideActivity.showError(errorDomain.errorMessage);
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                rideActivity.showError(UNABLE_TO_CONNECT_TO_SERVER_MESSAGE);
            }
        });
    }

    /**
     * The activity must implement the range callback, or the cast throws. The request sends the
     * stored vehicle type id (0 if none), the given battery percentage and the stored QR code
     * ("0000" if none).
     */
    public void getBounceEScooterTravelRangeDetails(Activity activity, double currentBatteryPercentage) {

        GetBounceEScooterTravelRangeDetailsCallBack callBack = (GetBounceEScooterTravelRangeDetailsCallBack) activity;
        sp = activity.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
        DeviceClient deviceClient = retrofit.create(DeviceClient.class);
        String telnerenAuthToken = TELNEREN_AUTH_TOKEN + sp.getString(USER_AUTH_TOKEN, "t");
        Call<BatteryDetailsDomain> batteryDetailsDomainCall = deviceClient.getBounceEScooterTravelRangeDetails(sp.getLong(VEHICLE_TYPE_ID, 0L),
                currentBatteryPercentage, sp.getString(QR_CODE, "0000"), telnerenAuthToken);
        batteryDetailsDomainCall.enqueue(new Callback<BatteryDetailsDomain>() {
            @Override
            public void onResponse(@NonNull Call<BatteryDetailsDomain> call, @NonNull Response<BatteryDetailsDomain> response) {
                if (response.isSuccessful()) {
                    BatteryDetailsDomain batteryDetailsDomain = response.body();
                    // String.valueOf renders both numbers in their Java form for the dialog; a
                    // null body would throw before this.
                    callBack.batteryDetailsDialog(String.valueOf(batteryDetailsDomain.geteScooterAvailableBatteryPercentage()),
                            String.valueOf(batteryDetailsDomain.geteScooterTravelRange()));
                } else if (response.code() == 401) {
                    ValidateUserAuthorization.instance.navigateLoginUi(activity.getApplicationContext(),
                            activity.getApplication());
                } else {
                    ErrorDomain errorDomain = null;
                    try {
                        errorDomain = HttpClientConstants.instance.gson.fromJson(response.errorBody().string(), ErrorDomain.class);
                    } catch (IOException | JsonParseException ignored) {
                    }
                    if (errorDomain == null || errorDomain.errorCode == 0) {
                        callBack.showError(INTERNAL_SERVER_ERROR_MESSAGE);
                    } else {
                        callBack.showError(errorDomain.errorMessage);
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<BatteryDetailsDomain> call, @NonNull Throwable t) {
                callBack.showError(UNABLE_TO_CONNECT_TO_SERVER_MESSAGE);
            }
        });
    }

    /**
     * Names the ride-screen results: the map screen after termination, errors, Bluetooth
     * termination, ride info and the missing-ride screen.
     */
    public interface rideCallBack {

        void showMapsActivity(RideDomain rideDomain);

        void showError(String message);

        void terminateByBluetooth();

        void showRideInfo(RideInfoDomain rideInfoDomain);

        void showRideDoesNotExist(String message);
    }

    /**
     * Error reporting for the rides list screen.
     */
    public interface ridesCallback {

        void showError(String message);
    }

    /**
     * Fragments passed to the check, start and resume methods must implement this; the cast
     * happens at method entry.
     */
    public interface UnlockCallback {

        void showRateDialog(RideRateChartDomain rideRateChartDomain);

        void showError(String message);

        void showRideExists(String message);

        void showUnlockProgress();

        void showErrorDialog(String message);

        void showIDProofVerificationRequired(String message);

        void showMembershipScreen(String message);

        void showWalletScreen(String message);
    }

    /**
     * Activities passed to the battery range request must implement this; the dialog gets both
     * values as strings.
     */
    public interface GetBounceEScooterTravelRangeDetailsCallBack {

        void batteryDetailsDialog(String escooterAvailableBatteryPercentage, String escooterTravelRange);

        void showError(String message);
    }
}
