/*
 * Finds one lock by scanning for the MAC address stored in preferences, connects over GATT,
 * enables notifications, then sends command bytes read from the same preferences and turns 16-byte
 * AES-decrypted replies into callbacks. Control runs initBluetooth, then the scan callback,
 * connectGatt, service discovery, the descriptor write, and token(); replies arrive in
 * onCharacteristicChanged and are routed by handleCommand to handleToken, handleUnlock or
 * handleRead. Every command also posts a timeout message to handler, and disconnectBle closes the
 * link and clears those messages. The shared operationType decides what stopScan reports, which
 * failure text is used and how status replies are read.
 */
package in.net.telneren.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class ConcoxBluetoothGatt {
    /**
     * Used both as the scan length and as the reply timeout for every command sent.
     */
    private static final long SCAN_PERIOD = 10000;
    private BluetoothAdapter mBluetoothAdapter;
    private ConcoxBTLockCallBackHandler concoxBTLockCallBackHandler;
    private boolean scanning;
    /**
     * Only the scan-stop runnable uses this handler; disconnectBle clears the separate timeout
     * handler, not this one.
     */
    private Handler mHandler = new Handler();
    private BluetoothGatt mBluetoothGatt;
    private BluetoothGattCharacteristic readCharacteristic;
    private BluetoothGattCharacteristic writeCharacteristic;
    private BluetoothGattCharacteristic descriptorCharacteristic;
    /**
     * The HANDLER_ values serve both as operationType values and as the message codes handled by
     * handler.
     */
    public static final int HANDLER_TOKEN = 1;
    public static final int HANDLER_OPEN = 2;
    public static final int HANDLER_READ = 3;
    private static final int HANDLER_SEARCH = 4;
    private Context context;
    private SharedPreferences sp;
    /**
     * Set only by handleToken and checked by the HANDLER_TOKEN timeout.
     */
    private boolean tokenFound;

    /**
     * Returns a new object on every call, so no state is shared between callers.
     */
    public static ConcoxBluetoothGatt getConcoxBluetoothGattInstance(){
        return new ConcoxBluetoothGatt();
    }

    public void setLockCallbackHandler(ConcoxBTLockCallBackHandler callBackHandler){
        this.concoxBTLockCallBackHandler = callBackHandler;
    }

    /**
     * The type is stored before scanning starts because onLeScan and stopScan act on it, and with
     * HANDLER_SEARCH a matching device is only reported and never connected.
     */
    public void initBluetooth(int type , Context context, SharedPreferences sp){
        this.operationType = type;
        this.context = context;
        this.sp = sp;
        final BluetoothManager bluetoothManager =(BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        scanLeDevice(true);
    }

    /**
     * Filled from bytes 3 to 6 of the token reply; the same array is passed to onBleTokenFound
     * each time.
     */
    byte[] tokens = new byte[4];
    public int operationType = 0;
    private boolean deviceFound = false;
    private boolean forceDisconnect = false;
    private boolean unlocked = false;
    /**
     * Runs from onDescriptorWrite, so it is sent only after notifications are enabled; if no token
     * reply arrives within SCAN_PERIOD, the HANDLER_TOKEN timeout closes the link and reports
     * failure.
     */
    public void token(){
        String cmd = sp.getString("Telneren_BleTokenCommand","");
        if(commandDataAvailable(cmd)){
            byte[] command = HexUtil.hexStringToBytes(cmd);
            sendGetTokenCommand(command);
            handler.sendEmptyMessageDelayed(ConcoxBluetoothGatt.HANDLER_TOKEN,SCAN_PERIOD);

        }
    }

    /**
     * If no unlock confirmation arrives within SCAN_PERIOD, the HANDLER_OPEN timeout does not fail
     * straight away but calls read(HANDLER_OPEN) to check the lock state.
     */
    public void unlock(int type){
        this.operationType = type;
        String cmd = sp.getString("Telneren_UnlockCommand","");
        if(commandDataAvailable(cmd)){
            byte[] command = HexUtil.hexStringToBytes(cmd);
            sendOpenCommand(command);
            handler.sendEmptyMessageDelayed(ConcoxBluetoothGatt.HANDLER_OPEN,SCAN_PERIOD);
        }
    }

    private boolean readLockStatus = false;
    public void read(int type){
        this.operationType = type;
        String cmd = sp.getString("Telneren_ReadLockCommand","");
        if(commandDataAvailable(cmd)){
            byte[] command = HexUtil.hexStringToBytes(cmd);
            sendReadLockStatusCommand(command);
            handler.sendEmptyMessageDelayed(ConcoxBluetoothGatt.HANDLER_READ,SCAN_PERIOD);
        }
    }

    private BluetoothAdapter.LeScanCallback mLescanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Only an exact match with the stored MAC counts; any other advertising device is
            // ignored.
            if(TextUtils.equals(device.getAddress(),sp.getString("Telneren_MacId","0000"))){
                deviceFound = true;
                // Clearing scanning first makes the delayed scan-stop runnable skip its own
                // stopScan, so the outcome is reported once.
                scanning =false;
                scanLeDevice(false);
                if(operationType!=HANDLER_SEARCH)
                mBluetoothGatt = device.connectGatt(context, false, mGattCallback);
            }
        }
    };

    private void scanLeDevice(final boolean enable) {
        if (enable) {
            // Stops scanning after a pre-defined scan period.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(scanning)
                    {
                        stopScan();
                    }
                }
            }, SCAN_PERIOD);

            scanning = true;
            mBluetoothAdapter.startLeScan(mLescanCallback);
        } else {
            stopScan();
        }
    }

    /**
     * For the token operation only a miss is reported, because a hit goes on to connect; every
     * other type gets onDeviceFound with the flag, whether it is true or false.
     */
    public void stopScan() {
        mBluetoothAdapter.stopLeScan(mLescanCallback);
        if(operationType == HANDLER_TOKEN)
        {
            if(!deviceFound)
                concoxBTLockCallBackHandler.onDeviceNotFound();
        }
        else{
            concoxBTLockCallBackHandler.onDeviceFound(deviceFound);
        }
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            } else {
                // forceDisconnect is set by disconnectBle, so a close made on purpose does not
                // produce a second failure report here.
                if(concoxBTLockCallBackHandler != null && !forceDisconnect) {
                    disconnectBle();
                    concoxBTLockCallBackHandler.onFail("Bluetooth pairing failed. Please restart mobile bluetooth manually and try again");
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if(status == BluetoothGatt.GATT_SUCCESS)
            {
                BluetoothGattService service = gatt.getService(GattAttributes.CONCOX_BLT_SERVER_UUID);
                readCharacteristic = service.getCharacteristic(GattAttributes.CONCOX_READ_DATA_UUID);
                writeCharacteristic = service.getCharacteristic(GattAttributes.CONCOX_WRITE_DATA_UUID);
                descriptorCharacteristic = service.getCharacteristic(GattAttributes.CONCOX_CLIENT_CHARACTERISTIC_CONFIG);
                // Writing ENABLE_NOTIFICATION_VALUE to this descriptor leads to onDescriptorWrite,
                // which continues the sequence.
                BluetoothGattDescriptor descriptor = descriptorCharacteristic.getDescriptor(GattAttributes.CONCOX_DESCRIPTOR_UUID);
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // The descriptor write status is not checked; the command sequence always starts here.
            gatt.setCharacteristicNotification(readCharacteristic, true);
            token();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            final byte[] data = characteristic.getValue();
            // A missing or short notification is handled as a failed reply through
            // handleCommand(null).
            if (data == null || data.length < 16) {
                handleCommand(null);
                return;
            }
            // Only the first 16 bytes, one AES block, are decrypted; any further bytes are
            // dropped.
            byte[] encrypted = new byte[16];
            System.arraycopy(data,0,encrypted,0,16);
            // Decrypt returns null on any error, such as a key of the wrong length, and
            // handleCommand treats that as a failure.
            byte[] decrypted = Decrypt(encrypted,HexUtil.hexStringToBytes(sp.getString("Telneren_EncKey","")));
            handleCommand(decrypted);
        }
    };

    public void handleCommand(byte[] response){
        // Bytes 0 and 1 pick the reply kind and byte 3 holds the result for unlock and read; a
        // reply that matches none of the three patterns is ignored, and the pending timeout
        // decides the outcome.
        if(response == null||response.length!=16)
        {
            disconnectBle();
            concoxBTLockCallBackHandler.onFail(operationType == HANDLER_READ?"Lock Read failed. Please restart mobile bluetooth manually and try again":"Unlock failed. Please restart mobile bluetooth manually and try again");
        }
        else if(response[0] == (byte)0x06 && response[1]==2)//Extract Token
        {
            handleToken(response);
        }
        else if(response[0] == (byte)0x05 && response[1]==2){//Unlock
            handleUnlock(response[3]);
        }
        else if(response[0] == (byte)0x05 && response[1]==8){//Read
            handleRead(response[3]);
        }
    }

    /**
     * handleCommand has already checked that the length is 16; the connection stays open so that
     * unlock or read can be sent on it.
     */
    public void handleToken(byte[] data){
        tokens[0] = data[3];
        tokens[1] = data[4];
        tokens[2] = data[5];
        tokens[3] = data[6];
        tokenFound = true;
        concoxBTLockCallBackHandler.onBleTokenFound(tokens);
    }

    /**
     * Zero means success; disconnectBle runs in both cases and also cancels the pending
     * HANDLER_OPEN timeout.
     */
    public void handleUnlock(byte data){
        if(data == 0)
        {
            unlocked = true;
            concoxBTLockCallBackHandler.onSuccess();
        }
        else{
            concoxBTLockCallBackHandler.onFail("Unlock failed. Please restart mobile bluetooth manually and try again");
        }
        disconnectBle();
    }

    public void handleRead(byte data){
        // Setting this flag first stops the HANDLER_READ timeout from reporting a failure.
        readLockStatus = true;
        switch (operationType)
        {
            case HANDLER_TOKEN:
                break;
            // In open mode this read is the fallback after an unconfirmed unlock, so either result
            // is reported as a failure: zero gives "Unlock failed" and any other value gives
            // "already unlocked".
            case HANDLER_OPEN:
                if(data == 0)
                    concoxBTLockCallBackHandler.onFail("Unlock failed");
                else
                    concoxBTLockCallBackHandler.onFail("Bicycle already unlocked");
                disconnectBle();
                break;
            case HANDLER_READ:
                // Zero is passed on as isLocked true, and any other value as false.
                if(data == 0)
                    concoxBTLockCallBackHandler.onReadSuccess(true);
                else concoxBTLockCallBackHandler.onReadSuccess(false);
                disconnectBle();
                break;
        }
    }


    private void sendGetTokenCommand(byte[] value){
        // A no-response write produces no write acknowledgement to wait for; the answer arrives as
        // a notification on readCharacteristic.
        writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        writeCharacteristic.setValue(value);
        mBluetoothGatt.writeCharacteristic(writeCharacteristic);
    }

    private void sendOpenCommand(byte[] value){
        writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        writeCharacteristic.setValue(value);
        mBluetoothGatt.writeCharacteristic(writeCharacteristic);
    }

    private void sendReadLockStatusCommand(byte[] value){
        writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        writeCharacteristic.setValue(value);
        mBluetoothGatt.writeCharacteristic(writeCharacteristic);
    }

    /**
     * NoPadding means the message length must be a multiple of 16 bytes; any exception, including
     * a bad key, yields null instead of being thrown.
     */
    public byte[] Decrypt(byte[] message, byte[] keyData)
    {
        try {
            SecretKeySpec key = new SecretKeySpec(keyData, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            return cipher.doFinal(message);
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Only null counts as missing; in that case the link is closed, failure is reported and the
     * caller skips both the send and the timeout.
     */
    public boolean commandDataAvailable(String data){
        boolean available = true;
        if(data == null)
        {
            available = false;
            disconnectBle();
            concoxBTLockCallBackHandler.onFail(operationType==HANDLER_READ?"Lock Read failed. Please restart mobile bluetooth manually and try again":"Unlock failed. Please restart mobile bluetooth manually and try again");
        }
        return available;
    }

    public void disconnectBle(){
        // Set before close so the connection-state callback knows the disconnect was intended.
        forceDisconnect = true;
        mBluetoothGatt.close();
        // Passing null removes every pending timeout message, so no late failure follows a result
        // that was already reported.
        handler.removeCallbacksAndMessages(null);
    }

    public Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case HANDLER_TOKEN:
                    if(!tokenFound)
                    {
                        disconnectBle();
                        concoxBTLockCallBackHandler.onFail("Unlock failed. Please restart mobile bluetooth manually and try again");
                    }
                    break;
                case HANDLER_OPEN:
                    // For example, an unlock sent at 0 s with no reply triggers a status read at
                    // 10 s, and if that read also goes unanswered, the HANDLER_READ case reports
                    // "check if bicycle is already unlocked" at 20 s.
                    if(!unlocked)
                    {
                        read(HANDLER_OPEN);
                    }
                    break;
                case HANDLER_READ:
                    if(!readLockStatus) {
                        // operationType tells a fallback read after an unlock apart from a plain
                        // status read, so each one gets its own failure callback.
                        if(operationType == HANDLER_OPEN)
                            concoxBTLockCallBackHandler.onFail("Unlock failed. Please check if bicycle is already unlocked.");
                        else concoxBTLockCallBackHandler.onReadFailed();//Read failed
                        disconnectBle();
                    }
                    break;
            }
        }
    };
}
