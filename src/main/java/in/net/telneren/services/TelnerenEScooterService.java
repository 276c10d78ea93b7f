/*
 * Fetches e-scooter BLE command strings from the server through Retrofit and hands each result to
 * an activity that implements TelnerenEscooterModuleCallBack. Every request method casts its
 * activity to the callback, reads the auth token from the "in.net.telneren" preferences and
 * enqueues an asynchronous call. On success, the key, status and voltage commands are saved to
 * preferences and then initTelnerenEScooterBleDevice is called, while the module on and off
 * commands go straight to moduleOn or moduleOff with the caller's BluetoothGatt. A 401 opens the
 * login screen and any other failure reaches showError. The callback and preference fields are
 * shared by every call on the singleton.
 */
package in.net.telneren.services;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonParseException;

import in.net.telneren.client.DeviceClient;
import in.net.telneren.constants.HttpClientConstants;
import in.net.telneren.domain.ErrorDomain;
import in.net.telneren.domain.TelnerenBikeLockBleCommandDomain;
import in.net.telneren.utils.CustomLoaderDialog;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Singleton that fetches e-scooter BLE command strings from the server through Retrofit and
 * reports each result to the activity through TelnerenEscooterModuleCallBack.
 */
public class TelnerenEScooterService{

    /**
     * Created eagerly and shared by all callers, so all requests share the callback and preference
     * fields below.
     */
    private static final TelnerenEScooterService telnerenEScooterService = new TelnerenEScooterService();
    private Activity activity;
    /**
     * Built once with the singleton, and each request creates a DeviceClient proxy from it.
     */
    private final Retrofit retrofit = HttpClientConstants.instance.builder.build();
    private DeviceClient client;
    /**
     * Each request method overwrites this field. The response handlers read it when the response
     * arrives, not when the call was made, so a result goes to whichever activity made the most
     * recent request.
     */
    private TelnerenEscooterModuleCallBack telnerenEscooterModuleCallBack;
    /**
     * Also overwritten by each request, but every method loads the same "in.net.telneren" file in
     * private mode into it, so the handlers write to the same preferences.
     */
    private SharedPreferences sp;

    /**
     * getTelnerenEScooterKeyCommand and getVoltageReadCommand read this field, so it must be set
     * before either is called. The other methods take their own Activity.
     */
    public void setActivityInstance(Activity activity){
        this.activity = activity;
    }

    public static TelnerenEScooterService getInstance(){
        return telnerenEScooterService;
    }

    /**
     * The stored activity must implement TelnerenEscooterModuleCallBack, or the cast throws
     * ClassCastException. On success the command is saved under "Telneren_EScooterKeyCommand" before
     * initTelnerenEScooterBleDevice(operationType) runs.
     */
    public void getTelnerenEScooterKeyCommand(final int operationType){
        telnerenEscooterModuleCallBack = (TelnerenEscooterModuleCallBack) activity;
        sp = activity.getSharedPreferences("in.net.telneren", Context.MODE_PRIVATE);
        // The header is the stored token after the "telnerenAuthToken " prefix. When no token is
        // stored, "t" is sent instead.
        String authToken = "telnerenAuthToken " + sp.getString("telneren_authToken", "t");

        Call<TelnerenBikeLockBleCommandDomain> call = retrofit.create(DeviceClient.class).getTelnerenEScooterKeyCommand(authToken);
        // enqueue runs the request off the calling thread. Retrofit on Android delivers onResponse
        // and onFailure on the main thread, so the callback methods may touch views.
        call.enqueue(new Callback<TelnerenBikeLockBleCommandDomain>() {
            @Override
            public void onResponse(Call<TelnerenBikeLockBleCommandDomain> call, Response<TelnerenBikeLockBleCommandDomain> response) {
                // isSuccessful means a 2xx status. Only the command value of the parsed body is
                // kept.
                if(response.isSuccessful()){
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString("Telneren_EScooterKeyCommand", response.body().getCommandValue());
                    // apply() updates the in-memory preferences at once and writes to disk later.
                    // A read made from initTelnerenEScooterBleDevice already sees the new command.
                    editor.apply();
                    telnerenEscooterModuleCallBack.initTelnerenEScooterBleDevice(operationType);
                }else if(response.code() == 401) {
                    // A 401 means the server rejected the token. The login screen opens and no
                    // callback method runs, so the activity gets neither a command nor an error.
                    new ValidateUserAuthorization().navigateLoginUi(activity.getApplicationContext(), activity);
                } else{
                    ErrorDomain errorDomain = null;
                    try {
                        // The error body is read as a string and parsed into ErrorDomain. An IO
                        // failure or malformed JSON is logged and leaves errorDomain null.
                        errorDomain = HttpClientConstants.instance.gson.fromJson(response.errorBody().string(), ErrorDomain.class);
                    } catch (IOException | JsonParseException e) {
                        e.printStackTrace();
                    }

                    // Null and errorCode 0 both give the generic message. For example, a body
                    // {"errorCode":0,"errorMessage":"x"} shows "Internal server error", not "x".
                    if(errorDomain == null || errorDomain.errorCode == 0){
                        telnerenEscooterModuleCallBack.showError("Internal server error");
                    }else{
                        telnerenEscooterModuleCallBack.showError(errorDomain.errorMessage);
                    }
                }
            }
            @Override
            public void onFailure(Call<TelnerenBikeLockBleCommandDomain> call, Throwable t) {
                // Runs for network failures and for exceptions while building the request or
                // handling the response, never for HTTP error codes. No retry is made.
                telnerenEscooterModuleCallBack.showError("Unable to connect to server");
            }
        });
    }

    /**
     * Saves the status command under "Telneren_EScooterStatusCommand". It always requests operation
     * 6, whatever the caller wants, and uses the given activity rather than the stored one.
     */
    public void getTelnerenEScooterStatusCommand(final Activity activity, CustomLoaderDialog customLoaderDialog){
        // Uses the activity parameter, which also replaces the shared callback for any key or
        // voltage request still pending.
        telnerenEscooterModuleCallBack = (TelnerenEscooterModuleCallBack) activity;
        sp = activity.getSharedPreferences("in.net.telneren", Context.MODE_PRIVATE);
        String authToken = "telnerenAuthToken " + sp.getString("telneren_authToken", "t");

        Call<TelnerenBikeLockBleCommandDomain> call = retrofit.create(DeviceClient.class).getTelnerenEScooterStatusCommand(authToken);
        call.enqueue(new Callback<TelnerenBikeLockBleCommandDomain>() {
            @Override
            public void onResponse(Call<TelnerenBikeLockBleCommandDomain> call, Response<TelnerenBikeLockBleCommandDomain> response) {
                if(response.isSuccessful()){
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString("Telneren_EScooterStatusCommand", response.body().getCommandValue());
                    editor.apply();
                    telnerenEscooterModuleCallBack.initTelnerenEScooterBleDevice(6);
                }else if(response.code() == 401) {
                    new ValidateUserAuthorization().navigateLoginUi(activity.getApplicationContext(), activity);
                } else{
                    ErrorDomain errorDomain = null;
                    try {
                        errorDomain = HttpClientConstants.instance.gson.fromJson(response.errorBody().string(), ErrorDomain.class);
                    } catch (IOException | JsonParseException e) {
                        e.printStackTrace();
                    }

                    if(errorDomain == null || errorDomain.errorCode == 0){
                        telnerenEscooterModuleCallBack.showError("Internal server error");
                    }else{
                        telnerenEscooterModuleCallBack.showError(errorDomain.errorMessage);
                    }
                }
            }
            @Override
            public void onFailure(Call<TelnerenBikeLockBleCommandDomain> call, Throwable t) {
                telnerenEscooterModuleCallBack.showError("Unable to connect to server");
            }
        });
    }

    /**
     * Same flow as the key command, with the stored activity. The command is saved under
     * "Telneren_EScooterBatteryVoltageReadCommand" and operationType is passed through.
     */
    public void getVoltageReadCommand(int operationType){
        telnerenEscooterModuleCallBack = (TelnerenEscooterModuleCallBack) activity;
        sp = activity.getSharedPreferences("in.net.telneren", Context.MODE_PRIVATE);
        String authToken ="telnerenAuthToken " + sp.getString("telneren_authToken", "t");

        Call<TelnerenBikeLockBleCommandDomain> call = retrofit.create(DeviceClient.class).getTelnerenEScooterBatteryVoltageCommand(authToken);
        call.enqueue(new Callback<TelnerenBikeLockBleCommandDomain>() {
            @Override
            public void onResponse(Call<TelnerenBikeLockBleCommandDomain> call, Response<TelnerenBikeLockBleCommandDomain> response) {
                if(response.isSuccessful()){
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString("Telneren_EScooterBatteryVoltageReadCommand", response.body().getCommandValue());
                    editor.apply();
                    telnerenEscooterModuleCallBack.initTelnerenEScooterBleDevice(operationType);
                }else if(response.code() == 401) {
                    // Unlike the other methods, this branch uses the shared
                    // ValidateUserAuthorization.instance and passes the Application rather than
                    // the activity as the second argument.
                    ValidateUserAuthorization.instance
                            .navigateLoginUi(activity.getApplicationContext(), activity.getApplication());
                } else{
                    ErrorDomain errorDomain = null;
                    try {
                        errorDomain = HttpClientConstants.instance.gson.fromJson(response.errorBody().string(), ErrorDomain.class);
                    } catch (IOException | JsonParseException ignored) {}

                    if(errorDomain==null || errorDomain.errorCode==0){
                        telnerenEscooterModuleCallBack.showError("Internal server error");
                    }else{
                        telnerenEscooterModuleCallBack.showError(errorDomain.errorMessage);
                    }
                }
            }

            @Override
            public void onFailure(Call<TelnerenBikeLockBleCommandDomain> call, Throwable t) {
                telnerenEscooterModuleCallBack.showError("Unable to connect to server");
            }
        });
    }

    /**
     * Requests the module-on command for bikeIdentifierKey and passes it with the caller's
     * BluetoothGatt to moduleOn. Nothing is saved to preferences, so the command reaches only that
     * callback.
     */
    public void getTelnerenEScooterModuleOnCommand(final Activity activity, final String bikeIdentifierKey, final BluetoothGatt bluetoothGatt){
        telnerenEscooterModuleCallBack = (TelnerenEscooterModuleCallBack) activity;
        sp = activity.getSharedPreferences("in.net.telneren", Context.MODE_PRIVATE);
        String authToken = "telnerenAuthToken " + sp.getString("telneren_authToken", "t");

        Call<TelnerenBikeLockBleCommandDomain> call = retrofit.create(DeviceClient.class).getTelnerenEScooterModuleOnCommand(bikeIdentifierKey, authToken);
        call.enqueue(new Callback<TelnerenBikeLockBleCommandDomain>() {
            @Override
            public void onResponse(Call<TelnerenBikeLockBleCommandDomain> call, Response<TelnerenBikeLockBleCommandDomain> response) {
                if(response.isSuccessful()){
                    // The gatt is captured by the handler, so moduleOn gets the connection that
                    // was passed in. The callback object, however, is read from the shared field.
                    telnerenEscooterModuleCallBack.moduleOn(bluetoothGatt, response.body().getCommandValue());
                }else if(response.code() == 401) {
                    new ValidateUserAuthorization().navigateLoginUi(activity.getApplicationContext(), activity);
                } else{
                    ErrorDomain errorDomain = null;
                    try {
                        errorDomain = HttpClientConstants.instance.gson.fromJson(response.errorBody().string(), ErrorDomain.class);
                    } catch (IOException | JsonParseException e) {
                        e.printStackTrace();
                    }

                    if(errorDomain == null || errorDomain.errorCode == 0){
                        telnerenEscooterModuleCallBack.showError("Internal server error");
                    }else{
                        telnerenEscooterModuleCallBack.showError(errorDomain.errorMessage);
                    }
                }
            }
            @Override
            public void onFailure(Call<TelnerenBikeLockBleCommandDomain> call, Throwable t) {
                telnerenEscooterModuleCallBack.showError("Unable to connect to server");
            }
        });
    }

    /**
     * Follows the module-on request with the off endpoint and moduleOff. The parameter named
     * context must still be an Activity that implements the callback.
     */
    public void getTelnerenEScooterModuleOffCommand(final Activity context, final String bikeIdentifierKey, final BluetoothGatt bluetoothGatt){
        telnerenEscooterModuleCallBack = (TelnerenEscooterModuleCallBack) context;
        sp = context.getSharedPreferences("in.net.telneren", Context.MODE_PRIVATE);
        String authToken = "telnerenAuthToken " + sp.getString("telneren_authToken", "t");

        Call<TelnerenBikeLockBleCommandDomain> call = retrofit.create(DeviceClient.class).getTelnerenEScooterModuleOffCommand(bikeIdentifierKey, authToken);
        call.enqueue(new Callback<TelnerenBikeLockBleCommandDomain>() {
            @Override
            public void onResponse(Call<TelnerenBikeLockBleCommandDomain> call, Response<TelnerenBikeLockBleCommandDomain> response) {
                if(response.isSuccessful()){
                    telnerenEscooterModuleCallBack.moduleOff(bluetoothGatt, response.body().getCommandValue());
                }else if(response.code() == 401) {
                    new ValidateUserAuthorization().navigateLoginUi(context.getApplicationContext(), context);
                } else{
                    ErrorDomain errorDomain = null;
                    try {
                        errorDomain = HttpClientConstants.instance.gson.fromJson(response.errorBody().string(), ErrorDomain.class);
                    } catch (IOException | JsonParseException e) {
                        e.printStackTrace();
                    }

                    if(errorDomain == null || errorDomain.errorCode == 0){
                        telnerenEscooterModuleCallBack.showError("Internal server error");
                    }else{
                        telnerenEscooterModuleCallBack.showError(errorDomain.errorMessage);
                    }
                }
            }
            @Override
            public void onFailure(Call<TelnerenBikeLockBleCommandDomain> call, Throwable t) {
                telnerenEscooterModuleCallBack.showError("Unable to connect to server");
            }
        });
    }

    /**
     * Implemented by the activity that issues requests. showError gets either a server message or
     * one of two fixed strings. initTelnerenEScooterBleDevice gets the operation type after a
     * command has been saved, and moduleOn and moduleOff get the command directly.
     */
    public interface TelnerenEscooterModuleCallBack{
        void showError(String message);
        void initTelnerenEScooterBleDevice(int operation);
        void moduleOn(BluetoothGatt bluetoothGatt, String command);
        void moduleOff(BluetoothGatt bluetoothGatt, String command);
    }
}
