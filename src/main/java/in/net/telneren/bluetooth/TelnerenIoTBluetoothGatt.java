/*
 * Runs one Bluetooth LE exchange with a scooter module through a single shared instance.
 * initBluetooth stores the operation type, context and preferences, then starts a scan; the scan
 * callback picks the device whose address matches the stored MAC, stops scanning, arms a 25-second
 * watchdog and opens a GATT connection. Once connected, services are discovered, notifications are
 * enabled on a fixed characteristic, and handleCommand writes the command chosen by operationType.
 * Replies arrive in onCharacteristicChanged and are either forwarded to TelnerenEScooterService or
 * settled by handleResponse. The flags and mBluetoothGatt are shared by all these callbacks, and
 * setLockCallbackHandler must run before initBluetooth because every outcome is reported through
 * that handler.
 */
package in.net.telneren.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;

import in.net.telneren.services.UserService;
import in.net.telneren.services.TelnerenEScooterService;

import java.util.Objects;
import java.util.UUID;

public class TelnerenIoTBluetoothGatt {
    /**
     * Scan timeout in milliseconds (10 s); the scan stops at this point unless a matching device
     * ended it first.
     */
    private static final long SCAN_PERIOD = 10 * 1000;
    /**
     * Delay in milliseconds before connectGatt and before every characteristic write.
     */
    private static final long WRITE_WAIT_PERIOD = 50;
    /**
     * Eager singleton; every caller shares the flags, connection and handler below.
     */
    private static final TelnerenIoTBluetoothGatt telnerenIoTBluetoothGatt = new TelnerenIoTBluetoothGatt();
    public Activity activity;
    /**
     * Operation codes stored in operationType. MODULE_SEARCH ends after the scan, and MODULE_FIND,
     * MODULE_VOLTAGE_READ and MODULE_STAT pick their own writes. Every other value, including the
     * default 0, writes the key command.
     */
    public static final int MODULE_SEARCH = 1;
    public static final int MODULE_ON = 2;
    public static final int MODULE_OFF = 3;
    public static final int SEAT_UNLOCK = 4;
    public static final int MODULE_VOLTAGE_READ= 5;
    public static final int MODULE_STAT = 6;
    public static final int MODULE_FIND = 7;
    public int operationType = 0;
    private boolean deviceFound = false;
    private boolean scanning = false;
    /**
     * Set once a reply has been handled or the connection failed with status 133; the 25-second
     * watchdog reports a failure only while this is still false.
     */
    private boolean executionCompleted = false;
    /**
     * One handler queues the scan timer, watchdog, connect delay, discovery delay and writes, so
     * initBluetooth can cancel everything left over from a previous run at once.
     */
    private final Handler mHandler = new Handler();
    private BluetoothAdapter mBluetoothAdapter;
    BluetoothManager bluetoothManager;
    private TelnerenEScooterService telnerenEScooterService;
    public BluetoothGatt mBluetoothGatt;
    /**
     * Assigned in onServicesDiscovered; every module* write depends on it having been set.
     */
    private BluetoothGattCharacteristic writeCharacteristic;
    private SharedPreferences sp;
    private Context context;
    private BounceEScooterCallBackHandler bounceEScooterCallBackHandler;
    private UserService userService;

    public static TelnerenIoTBluetoothGatt getInstance() {
        return telnerenIoTBluetoothGatt;
    }

    /**
     * Needed before initBluetooth: stopScan and all failure and success paths call this handler
     * without checking it.
     */
    public void setLockCallbackHandler(BounceEScooterCallBackHandler bounceEScooterCallBackHandler) {
        this.bounceEScooterCallBackHandler = bounceEScooterCallBackHandler;
    }

    /**
     * Stores the context and preferences, clears pending handler work so an earlier watchdog
     * cannot fire into this run, then starts scanning. The result comes back later through the
     * callback handler.
     */
    public void initBluetooth(Activity activity, int operationType, Context context, SharedPreferences sp) {
        this.operationType = operationType;
        this.context = context;
        this.sp = sp;
        this.activity = activity;
        bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        deviceFound = false;
        mHandler.removeCallbacksAndMessages(null);
        scanLeDevice(true);
        telnerenEScooterService = TelnerenEScooterService.getInstance();
        executionCompleted = false;
    }

    /**
     * Enabling posts the stop timer before starting the scan. Disabling clears the flag and stops
     * at once, which also reports the result through stopScan.
     */
    private void scanLeDevice(boolean enable) {
        if (enable) {
            mHandler.postDelayed(() -> {
                // A match sets scanning to false first, so this timer then does nothing and
                // stopScan is not reported twice.
                if (scanning) {
                    stopScan();
                }
            }, SCAN_PERIOD);
            scanning = true;
            mBluetoothAdapter.startLeScan(mLescanCallback);
        } else {
            scanning = false;
            stopScan();
        }
    }

    /**
     * Called from both the timer and a match. For MODULE_SEARCH it reports deviceFound either way
     * (true on a match, false after 10 s). Other operations hear only about failure here, because
     * success continues with the connection.
     */
    public void stopScan() {
        mBluetoothAdapter.stopLeScan(mLescanCallback);
        if (operationType == MODULE_SEARCH) {
            bounceEScooterCallBackHandler.onDeviceFound(deviceFound);
        } else {
            if (!deviceFound) {
                bounceEScooterCallBackHandler.onDeviceNotFound("Bluetooth device not found. Please restart your mobile bluetooth and try again.");
            }
        }
    }

    /**
     * Address of the matched device, later used by isBleDeviceConnected.
     */
    String macId = "";
    private final BluetoothAdapter.LeScanCallback mLescanCallback = (device, rssi, scanRecord) -> {
        // Matches on the address stored under "Telneren_MacId"; the deviceFound check lets only
        // the first advertisement of that device act.
        if ((sp.getString("Telneren_MacId", "0000").equals(device.getAddress()))) {
            if (!deviceFound) {
                deviceFound = true;
                macId = device.getAddress();
                scanning = false;
                // Stops the scan; through stopScan this reports onDeviceFound(true) in search
                // mode, which is why search returns right after.
                scanLeDevice(false);
                if (operationType == MODULE_SEARCH)
                    return;

                // Watchdog: 25 s after the match it disconnects a still-connected device and
                // reports a failure unless a reply or a 133 failure has already settled the run.
                mHandler.postDelayed(() -> {
                    if (deviceFound) {
                        if (isBleDeviceConnected()) {
                            mBluetoothGatt.disconnect();
                        }
                        if (!executionCompleted) {
                            bounceEScooterCallBackHandler.onDeviceNotFound("Something went wrong. Please try again after sometime");
                        }
                    }
                }, 25000);

                // Connects after the short delay with autoConnect off. From Android M onward, the
                // LE transport is forced.
                mHandler.postDelayed(() -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        mBluetoothGatt = device.connectGatt(context, false, this.mGattCallback, BluetoothDevice.TRANSPORT_LE);
                    } else {
                        mBluetoothGatt = device.connectGatt(context, false, this.mGattCallback);
                    }
                }, WRITE_WAIT_PERIOD);
            }
        }
    };


    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Service discovery starts one second after the link is up rather than straight
                // away.
                mHandler.postDelayed(gatt::discoverServices, 1000);
            } else {
                // Any state other than connected closes the GATT client. Status 133 also marks the
                // run complete, so the watchdog does not report the failure a second time.
                closeMBluetoothGatt();
                if(status == 133) {
                    executionCompleted = true;
                    bounceEScooterCallBackHandler.onDeviceNotFound("Something went wrong. Please try again after sometime");
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // If discovery does not succeed, nothing happens here and the watchdog ends the run.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                BluetoothGattService bluetoothGattService = gatt.getService(
                        UUID.fromString("ae618527-7d50-4e49-a65e-cbe964c668a0"));
                if (bluetoothGattService != null) {
                    writeCharacteristic = bluetoothGattService.getCharacteristic(UUID.fromString("aff1e76e-2ff6-4868-80d2-b3efde145173"));
                    // Enables notifications on the client side so that module replies reach
                    // onCharacteristicChanged, then sends the command for this operation.
                    gatt.setCharacteristicNotification(writeCharacteristic, true);
                    handleCommand(gatt);
                } else {
                    // Without the expected service the link is dropped; the state change that
                    // follows closes the client.
                    gatt.disconnect();
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // The first character of a reply is the action code and the rest is the payload; for
            // example "3ON" gives code "3" and payload "ON". An empty value makes substring(0, 1)
            // throw.
            String reply = new String(characteristic.getValue());
            String actionCode = reply.substring(0, 1);
            String lockResponse = reply.substring(1);
            // Code "1" keeps the connection open and hands the payload and gatt to the service for
            // the on or off step.
            if ("1".equals(actionCode)) {
                if (operationType == MODULE_ON) {
                    telnerenEScooterService.getTelnerenEScooterModuleOnCommand(activity,lockResponse,gatt);
                } else if (operationType == MODULE_OFF) {
                    telnerenEScooterService.getTelnerenEScooterModuleOffCommand(activity,lockResponse,gatt);
                }
            } else {
                handleResponse(actionCode, lockResponse);
            }
        }
    };

    /**
     * Disconnects and marks the run complete before reporting, which keeps the watchdog quiet.
     * Code "3" with payload "ON" or "OFF" reports success, and any other payload goes out as the
     * failure message. Code "2" passes the payload on as the battery reading, and any other code
     * reports a generic failure.
     */
    public void handleResponse(String actionCode, String lockResponse) {
        mBluetoothGatt.disconnect();
        executionCompleted = true;
        switch (actionCode) {
            case "3":
                if (Objects.equals(lockResponse, "ON")) {
                    bounceEScooterCallBackHandler.onModuleOnSuccess(lockResponse);
                } else if(Objects.equals(lockResponse, "OFF")) {
                    bounceEScooterCallBackHandler.onModuleOffSuccess(lockResponse);
                } else {
                    bounceEScooterCallBackHandler.onDeviceNotFound(lockResponse);
                }
                break;
            case "2":
                if (lockResponse != null) {
                    bounceEScooterCallBackHandler.onBatteryRead(lockResponse);
                } else {
                    bounceEScooterCallBackHandler.onReadFailed("Unable to display battery details at this moment. Please try again");
                }
                break;
            default:
                bounceEScooterCallBackHandler.onDeviceNotFound("Something went wrong. Please try again after sometime");
                break;
        }
    }

    /**
     * Picks the write from operationType; MODULE_ON, MODULE_OFF, SEAT_UNLOCK and any unlisted
     * value fall through to moduleKey.
     */
    public void handleCommand(BluetoothGatt gatt) {
        if (operationType == MODULE_FIND) {
            moduleFind(gatt);
        } else if (operationType == MODULE_VOLTAGE_READ) {
            moduleRead(gatt);
        } else if (operationType == MODULE_STAT) {
            moduleStat(gatt);
        } else {
            moduleKey(gatt);
        }
    }

    /**
     * Writes the key command stored under "Telneren_EScooterKeyCommand" after the write delay.
     */
    public void moduleKey(BluetoothGatt gatt) {
        mHandler.postDelayed(() -> {
            writeCharacteristic.setValue(sp.getString("Telneren_EScooterKeyCommand", "0000"));
            gatt.writeCharacteristic(writeCharacteristic);
        }, WRITE_WAIT_PERIOD);
    }

    /**
     * Writes the caller's key string unchanged after the write delay; writeCharacteristic must
     * already be set by service discovery.
     */
    public void moduleOn(BluetoothGatt gatt, String key) {
        mHandler.postDelayed(() -> {
            writeCharacteristic.setValue(key);
            gatt.writeCharacteristic(writeCharacteristic);
        }, WRITE_WAIT_PERIOD);
    }

    public void moduleOff(BluetoothGatt gatt, String key) {
        mHandler.postDelayed(() -> {
            writeCharacteristic.setValue(key);
            gatt.writeCharacteristic(writeCharacteristic);
        }, WRITE_WAIT_PERIOD);
    }

    /**
     * Writes the literal "FIND" command.
     */
    public void moduleFind(BluetoothGatt gatt) {
        mHandler.postDelayed(() -> {
            writeCharacteristic.setValue("FIND");
            gatt.writeCharacteristic(writeCharacteristic);
        }, WRITE_WAIT_PERIOD);
    }

    /**
     * Writes the voltage-read command stored under "Telneren_EScooterBatteryVoltageReadCommand".
     */
    public void moduleRead(BluetoothGatt gatt) {
        mHandler.postDelayed(() -> {
            writeCharacteristic.setValue(sp.getString("Telneren_EScooterBatteryVoltageReadCommand", "0000"));
            gatt.writeCharacteristic(writeCharacteristic);
        }, WRITE_WAIT_PERIOD);
    }

    /**
     * Writes the status command stored under "Telneren_EScooterStatusCommand".
     */
    public void moduleStat(BluetoothGatt gatt) {
        mHandler.postDelayed(() -> {
            writeCharacteristic.setValue(sp.getString("Telneren_EScooterStatusCommand", "0000"));
            gatt.writeCharacteristic(writeCharacteristic);
        }, WRITE_WAIT_PERIOD);
    }

    /**
     * Releases the GATT client; the field still holds the closed object afterward.
     */
    public void closeMBluetoothGatt() {
        mBluetoothGatt.close();
    }

    /**
     * Looks the device up by macId and asks BluetoothManager for its GATT connection state. macId
     * is always set by the scan callback before the watchdog that calls this is armed.
     */
    public boolean isBleDeviceConnected() {
        final BluetoothDevice bluetoothDevice = mBluetoothAdapter.getRemoteDevice(macId);
        int connectionState = bluetoothManager.getConnectionState(bluetoothDevice, BluetoothProfile.GATT);
        return connectionState == BluetoothProfile.STATE_CONNECTED;
    }
}
