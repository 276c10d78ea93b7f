/*
 * Runs the unlock or turn-on screen in a fixed order. onCreate reads the vehicle type and company
 * from the shared preferences, then a worker thread either animates the bar or skips straight to
 * the lock status request. The service answers through the implemented callbacks, mainly
 * showUnlockByBluetooth, showRideScreen and showError. showUnlockByBluetooth starts the vendor
 * Bluetooth object picked in initBle. Each vendor's success path ends in handleUnlock and
 * userService.setUnlocked. Its failure paths toast, may record the failure with RideService, and
 * finish. The sp, progressBar, eScooter and fromRideScreen fields are shared by all these paths.
 */
package in.net.telneren.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import in.net.telneren.R;
import in.net.telneren.bluetooth.BluetoothLockManager;
import in.net.telneren.bluetooth.BounceEScooterBluetoothGatt;
import in.net.telneren.bluetooth.BounceEScooterCallBackHandler;
import in.net.telneren.bluetooth.ConcoxBTLockCallBackHandler;
import in.net.telneren.bluetooth.ConcoxBluetoothGatt;
import in.net.telneren.bluetooth.LockCallbackHandler;
import in.net.telneren.bluetooth.OmniBTBluetoothGatt;
import in.net.telneren.bluetooth.OmniBTLockCallBackHandler;
import in.net.telneren.bluetooth.TelnerenIoTBluetoothGatt;
import in.net.telneren.services.RideService;
import in.net.telneren.services.UserService;
import in.net.telneren.services.TelnerenEScooterService;
import in.net.telneren.utils.PermissionUtils;
import in.net.telneren.utils.TelnerenToast;

import java.util.ArrayList;

import pl.droidsonroids.gif.GifImageView;

/**
 * Unlock screen. It animates progress, asks UserService for the lock status, then runs the
 * Bluetooth unlock flow chosen by Telneren_CompanyId and reacts to the service and lock callbacks of
 * the implemented interfaces.
 */
public class UnlockingActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback, PermissionUtils.PermissionResultCallback, UserService.unlockingCallback, TelnerenEScooterService.TelnerenEscooterModuleCallBack
{
    /**
     * The no-argument Handler binds to the Looper of the thread that builds the activity, the main
     * thread. Runnables posted from the worker thread in onCreate therefore touch the progress bar
     * and the services on the UI thread.
     */
    private Handler handler = new Handler();
    /**
     * Goes from 0 to 100, one step per 100 ms sleep, so the full bar takes about 10 seconds before
     * the lock status is requested.
     */
    private int progressStatus = 0;
    private ProgressBar progressBar;
    private TextView progressUnlockingText;

    PermissionUtils permissionUtils;
    /**
     * Filled by requestPermissions with the Bluetooth permission names that fit the device's SDK
     * level.
     */
    ArrayList<String> permissions = new ArrayList<>();

    private OmniBTBluetoothGatt omniBTBluetoothGatt;
    private ConcoxBluetoothGatt concoxBluetoothGatt;

    BluetoothLockManager lockManager;
    SharedPreferences sp;
    /**
     * True only when the device reports both classic Bluetooth and Bluetooth LE. It is passed to
     * getLockStatus.
     */
    boolean bluetoothHardwareFound = false;
    private RideService rideService;
    private UserService userService;
    GifImageView gifImageView;
    /**
     * Set when Telneren_VehicleTypeId is 4. It switches the text and gif to turning on and picks
     * the vehicle wording in showRideScreen.
     */
    boolean eScooter;
    /**
     * Stays null unless setBounceEScooterPassword runs before initBounceEScooterBleDevice, which
     * hands it to the Bounce Gatt.
     */
    String bounceEScooterPassword;
    /**
     * Used only by the company 10 flow, in initTelnerenEScooterBleDevice and moduleOn.
     */
    TelnerenIoTBluetoothGatt telnerenEScooterBluetoothGatt;
    private BounceEScooterBluetoothGatt bounceEScooterBluetoothGatt;
    private TelnerenEScooterService telnerenEScooterService;
    /**
     * Taken from the telneren_ride_screen extra, false when absent. It only changes the toast text
     * in showRideScreen.
     */
    boolean fromRideScreen;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unlocking);
        telnerenEScooterBluetoothGatt = new TelnerenIoTBluetoothGatt();
        rideService = RideService.getInstance();
        // Each singleton service gets this activity registered before the worker thread posts
        // getLockStatus, so the service's callbacks can reach this screen.
        rideService.setActivityInstance(UnlockingActivity.this);
        telnerenEScooterService = TelnerenEScooterService.getInstance();
        telnerenEScooterService.setActivityInstance(UnlockingActivity.this);
        userService = UserService.getInstance();
        userService.setActivityInstance(this);
        Intent intent = getIntent();
        fromRideScreen = intent.getBooleanExtra("telneren_ride_screen", false);
        progressBar = findViewById(R.id.unlocking);
        PackageManager packageManager = getPackageManager();
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH) && packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
        {
            bluetoothHardwareFound = true;
        }
        progressUnlockingText = findViewById(R.id.progress_unlocking_text);
        gifImageView = findViewById(R.id.telneren_logo);
        sp = getSharedPreferences("in.net.telneren", Context.MODE_PRIVATE);
        long companyID;
        // The unset default is 0, so without a stored type eScooter stays false. The comparison
        // with 4 unboxes the Long, so it compares values.
        Long vehicleTypeId = sp.getLong("Telneren_VehicleTypeId", 0);
        if(vehicleTypeId == 4)
        {
            eScooter = true;
        }
        // Read once and captured by the worker thread. initBle reads the same key again later.
        companyID = sp.getLong("Telneren_CompanyId", 0);
        if(eScooter){
            progressUnlockingText.setText("Turning on");
            gifImageView.setImageResource(R.drawable.turning_on);
        }
        new Thread(() -> {
            // Company 10 skips the animation and asks for the lock status at once. Any other
            // company waits through 100 steps of 100 ms, about 10 seconds.
            if (companyID != 10) {
                while (progressStatus < 100) {
                    progressStatus++;
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // progressStatus is read when the runnable runs, not when it is posted, so the
                    // bar may jump to a later value.
                    handler.post(() -> {
                        progressBar.setProgress(progressStatus);
                    });
                }
                // Posted after every progress update on the same handler, so getLockStatus runs on
                // the UI thread after the queued bar updates.
                handler.post(() -> {
                    userService.getLockStatus(bluetoothHardwareFound);
                });
            }
            else {
                // Telneren E Scooter
                handler.post(() -> {
                    userService.getLockStatus(bluetoothHardwareFound);
                });
            }
            }).start();

    }

    @SuppressLint("MissingPermission")
    private void checkBluetooth() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Does nothing when Bluetooth is already on. On Android 12 (S) and later, enabling needs
        // BLUETOOTH_CONNECT; without it showError closes the screen. With it, the system enable
        // dialog opens with request code 1. Older versions switch the adapter on directly.
        if (!bluetoothAdapter.isEnabled()) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    showError("Please goto app settings and enable Bluetooth permission to proceed.");
                    return;
                }
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, 1);
            } else {
                bluetoothAdapter.enable();
            }
        }
    }

    /**
     * Routes by Telneren_CompanyId, read again from preferences: 12, 14 and 16 have their own
     * Bluetooth classes, 10 starts with a key-command request, and any other value, including an
     * unset 0, uses BluetoothLockManager.
     */
    public void initBle() {
        sp = getSharedPreferences("in.net.telneren", Context.MODE_PRIVATE);
        Long companyID = sp.getLong("Telneren_CompanyId", 0);
        // intValue narrows the stored long so the switch can use int case labels.
        int vendorType = companyID.intValue();
        switch (vendorType) {
            case 10:
                // Telneren E Scooter
                telnerenEScooterService.getTelnerenEScooterKeyCommand(2);
                break;
            case 12:
                initOmniBTBleDevice();
                break;
            case 14:
                initConcoxBTBleDevice();
                break;
            case 16:
                initBounceEScooterBleDevice();
                break;
            default:
                initOmniAndVBlueBleDevice();
        }
    }

    public void initOmniAndVBlueBleDevice() {
        // The company id is passed again, cast to int, so this one manager serves every company
        // without its own case.
        lockManager = new BluetoothLockManager(this, sp, (int) sp.getLong("Telneren_CompanyId", 0));
        lockManager.setLockCallbackHandler(new LockCallbackHandler() {
            @Override
            public void onReadFailed() {
            }

            @Override
            public void onReadSuccess(boolean isLocked) {
            }

            @Override
            public void onLocated(boolean found) {
            }

            // Success hops to the UI thread, marks the ride unlocked through the service and hides
            // the bar. The screen stays open for the service's next callback.
            @Override
            public void onSuccess() {
                runOnUiThread(() -> {
                    setUnlocked();
                    progressBar.setVisibility(View.GONE);
                });
            }

            @Override
            public void onFail(String errorMsg) {
                //  Lock/unlock failed
                runOnUiThread(() -> {
                    // A failed operation is recorded with RideService before the screen closes.
                    showToastMessage("Unlock failed. Please restart mobile bluetooth manually and try again");
                    rideService.recordUnlockFailed();
                    progressBar.setVisibility(View.GONE);
                    finish();
                });

            }

            @Override
            public void deviceNotFound() {
                //  Connection failed
                showToastMessage("Bluetooth pairing failed. Please try unlocking again");
                progressBar.setVisibility(View.GONE);
                finish();
            }
        });
        lockManager.initBle(1);  // Initiate the connection and find the lock
    }

    public void initOmniBTBleDevice() {
        // Omni is a shared instance. initBluetooth(1) starts the session and onBleCKeyFound hands
        // the lock's key byte to the service. unlock() later sends operation 3 on the same
        // instance.
        omniBTBluetoothGatt = OmniBTBluetoothGatt.getOmniBTBluetoothGattInstance();
        omniBTBluetoothGatt.setLockCallbackHandler(new OmniBTLockCallBackHandler() {

            @Override
            public void onSuccess() {
                handleUnlock();
            }

            @Override
            public void onFail(String errorMsg) {
                //  Lock/unlock failed
                runOnUiThread(() -> {
                    showToastMessage(errorMsg);
                    // An unlock failure is recorded only when operationType is 3, the value
                    // unlock() passes. Failures of the earlier step just toast and close.
                    if (omniBTBluetoothGatt.operationType == 3) {
                        rideService.recordUnlockFailed();
                    }
                    progressBar.setVisibility(View.GONE);
                    finish();
                });
            }

            @Override
            public void onDeviceNotFound() {
                //  Connection failed
                displayDeviceNotFound();
            }

            @Override
            public void onBleCKeyFound(byte bleCKey) {
                userService.getUnlockCommand(bleCKey);
            }
        });
        omniBTBluetoothGatt.initBluetooth(1, getApplicationContext(), sp);
    }

    /**
     * Shared by the Omni, Concox and Bounce paths: toast, hide the bar and close the screen.
     */
    public void displayDeviceNotFound() {
        showToastMessage("Bluetooth device not found. Please restart mobile bluetooth manually and try again");
        progressBar.setVisibility(View.GONE);
        finish();
    }

    /**
     * Only usable after initOmniBTBleDevice has set omniBTBluetoothGatt.
     */
    public void unlock() {
        omniBTBluetoothGatt.unlock(3);
    }

    public void initConcoxBTBleDevice() {
        concoxBluetoothGatt = ConcoxBluetoothGatt.getConcoxBluetoothGattInstance();
        concoxBluetoothGatt.setLockCallbackHandler(new ConcoxBTLockCallBackHandler() {

            @Override
            public void onSuccess() {
                handleUnlock();
            }

            @Override
            public void onFail(String errorMsg) {
                //  Lock/unlock failed
                runOnUiThread(() -> {
                    showToastMessage(errorMsg);
                    // Concox follows the Omni pattern: 2 is the value concoxBTUnlock passes, so
                    // only failures of that step are recorded.
                    if (concoxBluetoothGatt.operationType == 2) {
                        rideService.recordUnlockFailed();
                    }
                    progressBar.setVisibility(View.GONE);
                    finish();
                });
            }

            @Override
            public void onDeviceNotFound() {
                displayDeviceNotFound();

            }

            @Override
            public void onBleTokenFound(byte[] token) {
                // The token bytes read from the lock go to the service, which builds the Concox
                // unlock command from them.
                userService.getConcoxBTUnlockCommand(token);


            }
        });
        concoxBluetoothGatt.initBluetooth(1, getApplicationContext(), sp);
    }

    /**
     * Wraps the success steps in runOnUiThread whatever thread the vendor callback arrives on.
     */
    public void handleUnlock() {
        runOnUiThread(() -> {
            setUnlocked();
            progressBar.setVisibility(View.GONE);
        });

    }

    /**
     * Only usable after initConcoxBTBleDevice has set concoxBluetoothGatt.
     */
    public void concoxBTUnlock() {
        concoxBluetoothGatt.unlock(2);
    }

    @Override
    public void initTelnerenEScooterBleDevice(int operationType)
    {
        // Company 10 outcomes: module on counts as success, module off counts as a failed turn-on
        // and is recorded. A missing device only toasts its message and closes, without recording
        // a failure.
        BounceEScooterCallBackHandler callBackHandler = new BounceEScooterCallBackHandler() {
            @Override
            public void onModuleOnSuccess(String successMsg)
            {
                runOnUiThread(() -> {
                    handleUnlock();
                    Toast.makeText(getApplicationContext(), "Vehicle turn on successful", Toast.LENGTH_SHORT).show();
                });

            }

            @Override
            public void onModuleOffSuccess(String successMsg)
            {
                runOnUiThread(() -> {
                    Toast.makeText(getApplicationContext(), "Vehicle turn on failed, try again", Toast.LENGTH_SHORT).show();
                    rideService.recordUnlockFailed();
                    progressBar.setVisibility(View.GONE);
                    finish();
                });
            }

            @Override
            public void onDeviceNotFound(String errorMsg)
            {
                //  Connection failed
                runOnUiThread(() ->
                {
                    Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_SHORT).show();
                    finish();
                });
            }
        };
        telnerenEScooterBluetoothGatt.setLockCallbackHandler(callBackHandler);
        // The operation type chosen by the service is passed through, along with this activity and
        // the preferences.
        telnerenEScooterBluetoothGatt.initBluetooth(UnlockingActivity.this, operationType, getApplicationContext(), sp);
    }

    @Override
    public void moduleOn(BluetoothGatt bluetoothGatt, String telnerenEScooterKeyCommand)
    {
        // Forwards the connected Gatt and the key command string to the scooter Gatt, which
        // switches the module on.
        telnerenEScooterBluetoothGatt.moduleOn(bluetoothGatt, telnerenEScooterKeyCommand);
    }

    @Override
    public void moduleOff(BluetoothGatt bluetoothGatt, String telnerenEScooterKeyCommand) {

    }

    public void initBounceEScooterBleDevice() {
        // A fresh Bounce object is built on each call, unlike the shared Omni and Concox
        // instances.
        bounceEScooterBluetoothGatt = new BounceEScooterBluetoothGatt();
        bounceEScooterBluetoothGatt.setLockCallbackHandler(new BounceEScooterCallBackHandler() {
            @Override
            public void onSuccess() {
               handleUnlock();
            }

            @Override
            public void onFail(String errorMsg) {
                //  Lock/unlock failed
                runOnUiThread(() -> {
                    showToastMessage(errorMsg);
                    // 2 matches the operation passed to initBluetooth below, so only failures of
                    // that step are recorded.
                    if (bounceEScooterBluetoothGatt.operationType == 2) {
                        rideService.recordUnlockFailed();
                    }
                    progressBar.setVisibility(View.GONE);
                    finish();
                });
            }

            @Override
            public void onDeviceNotFound() {
                // Connection failed
                displayDeviceNotFound();
            }

        });
        bounceEScooterBluetoothGatt.initBluetooth(2, getApplicationContext(), sp, bounceEScooterPassword);
    }

    public void requestPermissions() {
        permissionUtils = new PermissionUtils(getApplicationContext(), this);

        // Android 12 and later need the runtime CONNECT and SCAN permissions. Older versions list
        // the legacy BLUETOOTH and BLUETOOTH_ADMIN permissions instead.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            permissions.add(Manifest.permission.BLUETOOTH_CONNECT);
            permissions.add(Manifest.permission.BLUETOOTH_SCAN);
        }
        else{
            permissions.add(Manifest.permission.BLUETOOTH);
            permissions.add(Manifest.permission.BLUETOOTH_ADMIN);
        }
        // Request code 1 comes back through onRequestPermissionsResult into permissionUtils.
        permissionUtils.check_permission(permissions, "Please grant Telneren the following permissions", 1);
    }

    @Override
    public void PermissionGranted(int request_code) {

    }

    @Override
    public void PartialPermissionGranted(int request_code, ArrayList<String> granted_permissions) {

    }

    @Override
    public void PermissionDenied(int request_code) {

    }

    @Override
    public void NeverAskAgain(int request_code) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Relies on requestPermissions having created permissionUtils, since that is the only
        // place it is set.
        permissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void showUnlockByBluetooth() {
        // Switches the bar to indeterminate because the Bluetooth step has no known length.
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setIndeterminate(true);
        // The three steps run back to back on the UI thread. initBle starts the vendor flow
        // without waiting for the permission result or the enable dialog.
        requestPermissions();
        checkBluetooth();
        initBle();
    }

    @Override
    public void setUnlocked() {
        userService.setUnlocked();
    }

    @Override
    public void showRideScreen() {
        // Coming from the ride screen gives the short text, such as "The vehicle is on". Otherwise
        // "Your trip has started" is added. Both branches open RideActivity with CLEAR_TASK and
        // NEW_TASK, which removes this screen and its back stack.
        String message = eScooter ? "The vehicle is on" : "Unlock successful";
        if(!fromRideScreen){
            message = eScooter ? "The vehicle is on. Your trip has started" : "Unlock successful. Your trip has started";
            Intent openRideScreen= new Intent(getApplicationContext(), RideActivity.class);
            openRideScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(openRideScreen);
        }
        else{
            Intent openRideScreen= new Intent(getApplicationContext(), RideActivity.class);
            openRideScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(openRideScreen);
        }
        showToastMessage(message);
    }

    @Override
    public void showError(String errorMessage) {
        // Hides the bar only if it exists and is shown, then always toasts and closes.
        if (progressBar != null) {
            if (progressBar.isShown()) {
                progressBar.setVisibility(View.GONE);
            }
        }
        showToastMessage(errorMessage);
        finish();
    }

    public void showToastMessage(String toastMsg) {
        TelnerenToast.showShort(this, toastMsg);
    }

    public void setBounceEScooterPassword(String bounceEScooterPassword)
    {
        this.bounceEScooterPassword = bounceEScooterPassword;
    }
}
