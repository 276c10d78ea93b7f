/*
 * Finds a Bluetooth LE device whose advertised name equals the stored "Telneren_DeviceId"
 * preference, then either only reports whether it was found or connects to it over GATT to run one
 * operation. initBluetooth resets the run state and starts the scan. The scan callback records the
 * MAC address and connects. onServicesDiscovered picks up the write and read characteristics and
 * calls handleCommand. handleCommand writes the password and then sends the on or off command, or
 * polls the read characteristic for a voltage reply. All outcomes go to the callback handler, so
 * setLockCallbackHandler must be called before initBluetooth. One Handler sequences the timeouts,
 * the delayed writes and the polling.
 */
package in.net.telneren.bluetooth;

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
import android.os.Handler;
import android.text.TextUtils;

public class BounceEScooterBluetoothGatt {

    /**
     * Time in milliseconds (10 s) before an unmatched scan is stopped and reported.
     */
    private static final long SCAN_PERIOD = 10000;
    /**
     * Delay in milliseconds between the password write and the command write.
     */
    private static final long WRITE_WAIT_PERIOD = 50;
    /**
     * Delay in milliseconds between read polls, and before the final battery report.
     */
    private static final long READ_WAIT_PERIOD = 250;
    /**
     * Operation types passed to initBluetooth. MODULE_SEARCH only scans and reports; the other
     * three connect and are dispatched in handleCommand.
     */
    public static final int MODULE_SEARCH = 1;
    public static final int MODULE_ON = 2;
    private static final int MODULE_OFF = 3;
    private static final int MODULE_READ = 4;
    /**
     * True while a scan started by scanLeDevice is running. The match path clears it, so the
     * timeout does not call stopScan a second time.
     */
    private boolean scanning;
    public int operationType = 0;
    /**
     * Number of reads moduleRead has issued in this run; initBluetooth resets it to zero.
     */
    public int readCharacteristicCount = 0;

    BluetoothManager bluetoothManager;

    private BluetoothAdapter mBluetoothAdapter;

    private BluetoothGatt mBluetoothGatt;
    private BluetoothGattCharacteristic readCharacteristic;
    private BluetoothGattCharacteristic writeCharacteristic;
    /**
     * Set on a name match. In search mode it is reported as is; otherwise it decides whether
     * stopScan reports onDeviceNotFound.
     */
    private boolean deviceFound =false;
    /**
     * Set by disconnectBle, so the state change that follows a disconnect started here is not
     * reported as a failure.
     */
    private boolean forceDisconnect =false;
    /**
     * Becomes true once any successful read returned a usable "VOLT" reply; moduleRead uses it to
     * choose between onBatteryRead and onReadFailed.
     */
    private boolean voltDataFound =false;
    /**
     * MAC address of the matched device, which isBleDeviceConnected needs. It stays null until a
     * scan matches.
     */
    String macId;
    private BounceEScooterCallBackHandler bounceEScooterCallBackHandler;
    private Handler mHandler;
    private Context context;
    private SharedPreferences sp;
    /**
     * Five characters taken from the latest usable read reply; a later usable reply overwrites it.
     */
    String voltData;
    String bounceEScooterPassword;

    /**
     * The Handler is bound to the looper of the thread that constructs this object, so all posted
     * tasks run there.
     */
    public BounceEScooterBluetoothGatt() {
        scanning = false;
        mHandler = new Handler();
    }

    public void setLockCallbackHandler(BounceEScooterCallBackHandler bounceEScooterCallBackHandler) {
        this.bounceEScooterCallBackHandler = bounceEScooterCallBackHandler;
    }

    /**
     * Starts one run: it stores the inputs, clears the per-run flags and the read counter, and
     * starts scanning.
     */
    public void initBluetooth(int operationType, Context context, SharedPreferences sp, String bounceEScooterPassword) {
        this.operationType = operationType;
        this.context = context;
        this.sp =sp;
        this.bounceEScooterPassword =bounceEScooterPassword;
        deviceFound =false;
        forceDisconnect =false;
        voltDataFound =false;
        readCharacteristicCount = 0;
        // Cancels timeouts and polls still pending from an earlier run, so they cannot fire into
        // this one.
        mHandler.removeCallbacksAndMessages(null);
        bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        this.mBluetoothAdapter = bluetoothManager.getAdapter();
        scanLeDevice(true);
    }

    /**
     * With true, it posts the SCAN_PERIOD timeout and then starts the scan; with false, it stops
     * the scan at once.
     */
    private void scanLeDevice(boolean enable) {
        if (!enable) {
            stopScan();
        } else {
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    if (scanning) {
                        stopScan();
                    }
                }
            }, SCAN_PERIOD);
            scanning = true;
            mBluetoothAdapter.startLeScan(mLescanCallback);
        }
    }


    /**
     * Called both on a name match and on timeout. In search mode it always reports onDeviceFound
     * with the flag. Otherwise it reports only the not-found case, because the found case carries
     * on through the GATT connection.
     */
    public void stopScan() {
        mBluetoothAdapter.stopLeScan(mLescanCallback);
        if(operationType== MODULE_SEARCH)
        {
            bounceEScooterCallBackHandler.onDeviceFound(deviceFound);
            return;
        }
        if(deviceFound==false)
            bounceEScooterCallBackHandler.onDeviceNotFound();
    }



    private BluetoothAdapter.LeScanCallback mLescanCallback = new BluetoothAdapter.LeScanCallback() {
        public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
            // TextUtils.equals returns false for a device without a name, so unnamed devices are
            // skipped. The comparison uses "0000" when no device id is stored.
            if (TextUtils.equals(bluetoothDevice.getName(),sp.getString("Telneren_DeviceId","0000"))) {
                macId = bluetoothDevice.getAddress();
                // deviceFound is set before the scan is stopped, so stopScan does not report the
                // device as not found.
                deviceFound = true;
                scanning = false;
                scanLeDevice(false);
                if (operationType == MODULE_SEARCH)
                    return;
                // Connects directly (autoConnect false); connection results arrive in
                // mGattCallback.
                BounceEScooterBluetoothGatt.this.mBluetoothGatt = bluetoothDevice.connectGatt(context, false, mGattCallback);
                return;
            }
        }
    };


    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt bluetoothGatt, int status, int newState) {
            // Other states report failure unless disconnectBle started the disconnect.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Connecting only triggers discovery; the command itself starts from
                // onServicesDiscovered.
                bluetoothGatt.discoverServices();
                return;
            }
            else {
                // The null check allows a callback before setLockCallbackHandler; forceDisconnect
                // keeps an intended close from being reported as a failure.
                if (bounceEScooterCallBackHandler != null && !forceDisconnect) {
                    disconnectBle();
                    bounceEScooterCallBackHandler.onFail("Bluetooth pairing failed. Please restart your mobile bluetooth and try again or contact customer support.");
                }
            }
        }

        // The discovery status is not checked. If no listed service has the scooter UUID, no
        // outcome is reported.
        @Override
        public void onServicesDiscovered(BluetoothGatt bluetoothGatt, int status) {
            for (BluetoothGattService bluetoothGattService : bluetoothGatt.getServices()) {
                if (bluetoothGattService.getUuid().equals(GattAttributes.BOUNCE_E_SCOOTER_SERVICE_UUID)) {
                    BluetoothGattService service = bluetoothGatt.getService(GattAttributes.BOUNCE_E_SCOOTER_SERVICE_UUID);
                    if(service!=null) {
                        writeCharacteristic = service.getCharacteristic(GattAttributes.BOUNCE_E_SCOOTER_WRITE_DATA_UUID);
                        readCharacteristic = service.getCharacteristic(GattAttributes.BOUNCE_E_SCOOTER_READ_DATA_UUID);
                        bluetoothGatt.setCharacteristicNotification(readCharacteristic, true);
                        // Keeps the GATT instance from this callback, which handleCommand and the
                        // later steps write through.
                        mBluetoothGatt = bluetoothGatt;
                        handleCommand();
                    }
                    else {
                        disconnectBle();
                        bounceEScooterCallBackHandler.onFail("Bluetooth pairing failed. Please restart your mobile bluetooth and try again or contact customer support.");
                    }
                }
            }
        }

        // Only readable replies longer than 14 characters that contain "VOLT" are kept. Characters
        // 9 to 13 are taken; for a 15-character reply, these are its last five. A failed read
        // disconnects and reports onReadFailed right away.
        @Override
        public final void onCharacteristicRead(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, int status) {
            if(status==BluetoothGatt.GATT_SUCCESS) {
                // The bytes are decoded with the platform default charset.
                String reply = new String(bluetoothGattCharacteristic.getValue());
                if(reply.contains("VOLT") && reply.length()>14) {
                    voltDataFound = true;
                    voltData=reply.substring(9,14);
                }
            }
            else {
                disconnectBle();
                bounceEScooterCallBackHandler.onReadFailed("Unable to display battery details at this moment. Please try again");
            }
        }
    };


    public void handleCommand()
    {
        // The password is always written before the command.
        writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        // The password is stored as a hex string and is converted to raw bytes before it is
        // written.
        writeCharacteristic.setValue(HexUtil.hexStringToBytes(bounceEScooterPassword));
        // The result only shows whether the password write was queued. moduleOn and moduleOff act
        // on it, and moduleRead ignores it. MODULE_SEARCH never gets here, because search mode
        // does not connect.
        boolean characteristicWrite = mBluetoothGatt.writeCharacteristic(writeCharacteristic);
        switch (operationType)
        {
            case MODULE_ON:
                moduleOn(characteristicWrite);
                break;
            case MODULE_OFF:
                moduleOff(characteristicWrite);
                break;
            case MODULE_READ:
                moduleRead();
                break;
        }
    }


    /**
     * Polls by rescheduling itself. With counts 0, 1, 2 and 3, it posts a read 250 ms apart and
     * increments the count; at count 4, it posts the final step. That gives four reads, then
     * disconnect and report about 1250 ms after the first call.
     */
    public void moduleRead() {

        if(readCharacteristicCount<=3) {
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    mBluetoothGatt.readCharacteristic(readCharacteristic);
                    readCharacteristicCount++;
                    moduleRead();
                }
            }, READ_WAIT_PERIOD);
        }
        else {
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    disconnectBle();
                    if(voltDataFound)
                        bounceEScooterCallBackHandler.onBatteryRead(voltData);
                    else
                        bounceEScooterCallBackHandler.onReadFailed("Unable to display battery details at this moment. Please try again");
                }
            }, READ_WAIT_PERIOD);
        }
    }


    /**
     * If the password write was queued, it waits WRITE_WAIT_PERIOD and then writes the
     * "Telneren_ModuleOnCommand" bytes. Each path disconnects after reporting.
     */
    public void moduleOn(boolean characteristicWrite) {
        if (characteristicWrite)
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    boolean written = false;
                    writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    // With no stored command, the preference falls back to an empty string.
                    writeCharacteristic.setValue(HexUtil.hexStringToBytes(sp.getString("Telneren_ModuleOnCommand", "")));
                    // The command is written twice; one successful write is enough
                    for (int i = 0; i < 2; i++) {
                        boolean characteristicWrite = mBluetoothGatt.writeCharacteristic(writeCharacteristic);
                        if (characteristicWrite || written)
                            written = true;
                        else
                            written = false;
                    }
                    // A queued write alone is not enough: the device must still show as
                    // GATT-connected to BluetoothManager.
                    if (written && isBleDeviceConnected()) {
                        bounceEScooterCallBackHandler.onSuccess();
                    } else
                        bounceEScooterCallBackHandler.onFail("Failed to turn on the Scooter. Please restart your mobile bluetooth and try again or contact customer support.");
                    disconnectBle();
                }
            }, WRITE_WAIT_PERIOD);
        else {
            bounceEScooterCallBackHandler.onFail("Failed to turn on the Scooter. Please restart your mobile bluetooth and try again or contact customer support.");
            disconnectBle();
        }
    }


    /**
     * Works the same way as moduleOn, but uses the "Telneren_ModuleOffCommand" preference and the
     * turn-off messages.
     */
    public void moduleOff(boolean characteristicWrite) {
        if (characteristicWrite)
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    boolean written = false;
                    writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    writeCharacteristic.setValue(HexUtil.hexStringToBytes(sp.getString("Telneren_ModuleOffCommand", "")));
                    // The command is written twice; one successful write is enough
                    for (int i = 0; i < 2; i++) {
                        boolean characteristicWrite = mBluetoothGatt.writeCharacteristic(writeCharacteristic);
                        if (characteristicWrite || written)
                            written = true;
                        else
                            written = false;
                    }
                    if (written && isBleDeviceConnected()) {
                        bounceEScooterCallBackHandler.onSuccess();
                    } else
                        bounceEScooterCallBackHandler.onFail("Failed to turn off the Scooter. Please restart your mobile bluetooth and try again or contact customer support.");
                    disconnectBle();
                }
            }, WRITE_WAIT_PERIOD);
        else {
            bounceEScooterCallBackHandler.onFail("Failed to turn off the Scooter. Please restart your mobile bluetooth and try again or contact customer support.");
            disconnectBle();
        }
    }


    /**
     * The flag is set before close, so any state change that follows is not turned into an onFail.
     */
    public void disconnectBle() {
        forceDisconnect =true;
        mBluetoothGatt.close();
    }


    /**
     * Looks up the device by the stored macId and checks its GATT connection state with
     * BluetoothManager. Only STATE_CONNECTED counts.
     */
    public boolean isBleDeviceConnected() {
        BluetoothDevice remoteDevice = mBluetoothAdapter.getRemoteDevice(macId);
        int connectionState = bluetoothManager.getConnectionState(remoteDevice, BluetoothProfile.GATT);
        return connectionState == BluetoothProfile.STATE_CONNECTED;
    }

}
