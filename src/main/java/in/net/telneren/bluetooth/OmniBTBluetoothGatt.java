/*
 * Drives one Bluetooth LE session with a lock: it scans for the device whose address is stored in
 * SharedPreferences, connects, enables notifications, and exchanges hex-encoded commands that are
 * also read from those preferences. initBluetooth starts the scan. A match connects, service
 * discovery picks the write and read characteristics, and the descriptor-write callback sends the
 * key request. Incoming notifications flow through processBleResponse into handCommand, which
 * routes by command byte to handlers that report to the registered OmniBTLockCallBackHandler. Each
 * request posts a 10-second message on handler that reports failure if its flag was not set, and
 * disconnectBle closes the connection and cancels those messages.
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
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import java.util.List;

import in.net.telneren.utils.CRCUtil;

public class OmniBTBluetoothGatt {
    
    /**
     * Used only as a message code for the reset-open timeout, never as an operation type.
     */
    private static final int HANDLER_RESET = 6;
    
    private SharedPreferences sp;
    private Context context;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Receives every result and is dereferenced without a null check outside
     * onConnectionStateChange, so setLockCallbackHandler must run before initBluetooth.
     */
    private OmniBTLockCallBackHandler omniBTLockCallbackHandler;
    private BluetoothGatt mBLEGatt;
    
    /**
     * Set in onServicesDiscovered, and every send method writes to it through mBLEGatt, so
     * commands can only go out after service discovery has completed.
     */
    private BluetoothGattCharacteristic mBLEGCWrite;
    private BluetoothGattCharacteristic mBLEGCRead;
    
    /**
     * Scan timeout in milliseconds (10 seconds), after which the task posted by scanLeDevice stops
     * a scan that is still running.
     */
    private static final long SCAN_PERIOD = 10000;
    /**
     * Set by handKey and read by the HANDLER_GETKEY timeout to decide whether to report failure.
     */
    private boolean bleCKeyFound;
    /**
     * These public codes serve both as values for operationType and as message codes on handler,
     * so the same number selects a branch in handReadLockStatus and in handleMessage.
     */
    public static final int HANDLER_GETKEY = 1;
    
    public static final int HANDLER_CLOSE = 2;
    public static final int HANDLER_OPEN = 3;
    public static final int HANDLER_READ = 4;
    private static final int HANDLER_SEARCH = 5;
    
    /**
     * Set when any lock-status reply arrives, and checked by the HANDLER_READ timeout.
     */
    private boolean getLockStatus;
    public int operationType = 0;
    /**
     * deviceFound, forceDisconnect, uploadOpenResponse and unlocked are only ever set to true, so
     * once set they stay set for the life of this instance.
     */
    private boolean deviceFound = false;
    /**
     * Set by disconnectBle so the disconnect it causes is not reported again as a pairing failure
     * in onConnectionStateChange.
     */
    private boolean forceDisconnect = false;
    /**
     * Guards handUnlock so only the first unlock reply sends the acknowledgement and reports a
     * result.
     */
    private boolean uploadOpenResponse = false;
    private boolean unlocked = false;
    private byte bleCKey = 0;
    private boolean scanning = false;
    /**
     * Used only for the scan timeout; disconnectBle clears handler, not this one, so a pending
     * scan stop still runs.
     */
    private Handler mHandler = new Handler();

    /**
     * Returns a new object on every call, so each caller gets its own connection and flags.
     */
    public static OmniBTBluetoothGatt getOmniBTBluetoothGattInstance() {
        return new OmniBTBluetoothGatt();
    }

    /**
     * @param operationType identifies the type of operation
     * @param context       of the calling activity
     * @param sp            shared preference object which holds consumer commands
     *                      initializes the bluetooth gatt for scanning and pairing
     **/
    
    public void initBluetooth(int operationType, Context context, SharedPreferences sp) {
        // Stored before scanning because the scan callback and stopScan read it: HANDLER_SEARCH
        // only looks for the device, and HANDLER_GETKEY reports only a miss.
        this.operationType = operationType;
        this.context = context;
        this.sp = sp;
        final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        scanLeDevice(true);
    }
    
    public void setLockCallbackHandler(OmniBTLockCallBackHandler omniBTLockCallbackHandler) {
        this.omniBTLockCallbackHandler = omniBTLockCallbackHandler;
    }

    /**
     * @param operationType identifies the type of operation
     *                      sends the unlock command and adds a delay to check if ble command was successful
     **/
    
    public void unlock(int operationType) {
        // Requires an established connection; if unlocked is still false 10 seconds later, the
        // HANDLER_OPEN message falls back to reading the lock status.
        this.operationType = operationType;
        sendOpenCommand();
        handler.sendEmptyMessageDelayed(HANDLER_OPEN, 10000);
    }
    
    public void read(int operationType) {
        this.operationType = operationType;
        // handReadLockStatus picks its branch from the operationType set here, and the
        // HANDLER_READ message reports failure if no status arrives within 10 seconds.
        sendReadLockStatusCommand();
        handler.sendEmptyMessageDelayed(HANDLER_READ, 10000);
    }

    
    /**
     * @param data raw data as byte array received from ble device
     *             checks the CRC of the received response, decodes it and dispatches the command
     **/
    
    public void processBleResponse(byte[] data) {
        // Collect response part and get CRC data len
        int index = 0, crcDatalen = 0;
        // Finds the first 0xFE byte that has at least four bytes after it and derives the frame
        // length from frame bytes 1 and 4: for example, 0x35 and 0x02 give ((0x35 - 50) & 0xff) ^
        // 0x02 = 3 ^ 2 = 1, plus 7, a length of 8.
        for (int i = 0; i < data.length; i++) {
            if ((data[i] & 0xff) == 0xFE && i + 4 < data.length) {
                index = i;
                crcDatalen = (((data[index + 1] - 50) & 0xff) ^ (data[index + 4] & 0xff)) + 7;
                break;
            }
        }
        // With no marker found, crcDatalen stays 0, and a length running past the end of data
        // would make the copy throw, so both cases disconnect and report failure.
        if (crcDatalen == 0 || index + crcDatalen > data.length) {
            disconnectBle();
            omniBTLockCallbackHandler.onFail("Unlock failed. Please restart mobile bluetooth manually and try again");
            return;
        }
        
        byte[] crcData = new byte[crcDatalen];
        System.arraycopy(data, index, crcData, 0, crcData.length);
        
        byte[] orginalData = new byte[data.length - 2];
        orginalData[0] = data[0];
        
        // Frame byte 1 minus 50 is the XOR key for bytes 2 up to length minus 3, which leaves the
        // frame's last two bytes out of the decoding.
        if (CRCUtil.CheckCRC(crcData)) {
            orginalData[1] = (byte) (crcData[1] - 50);
            for (int i = 2; i < crcData.length - 2; i++) {
                orginalData[i] = (byte) (crcData[i] ^ orginalData[1]);
            }
            handCommand(orginalData);
        } else {
            disconnectBle();
            omniBTLockCallbackHandler.onFail("Unlock failed. Please restart mobile bluetooth manually and try again");
        }
    }

    
    /**
     * @param data decrypted ble response data
     *             analyzes ble response and sends data to subroutine for further processing
     **/
    
    private void handCommand(byte[] data) {
        // Shorter buffers are dropped silently, which also keeps the data[5] reads in the handlers
        // in range.
        if (data.length < 6) {
            return;
        }
        // Byte 3 of the decoded data selects the handler; unknown codes get no callback, so only a
        // pending timeout will report on them.
        int state = data[3] & 0xff;
        switch (state) {
            case 0x11:
                handKey(data);
                break;
            case 0x22:
                handCloseLock(data);
                break;
            case 0x21:
                handUnlock(data);
                break;
            case 0x31:
                handReadLockStatus(data);
                break;
        }
    }
    
    private void handKey(byte[] orginalData) {
        // The key is byte 5 of the decoded reply, passed to the callback handler unchanged.
        bleCKey = orginalData[5];
        bleCKeyFound = true;
        omniBTLockCallbackHandler.onBleCKeyFound(bleCKey);
    }
    
    private void handCloseLock(byte[] orginalData) {
    
    }
    
    private void handUnlock(byte[] data) {
        // Sends the acknowledgement before reporting, then disconnects whatever the status, so any
        // later unlock reply on this instance is ignored.
        if (!uploadOpenResponse) {
            uploadOpenResponse = true;
            sendOpenResponse();
            // status 0 means the unlock succeeded
            if (data[5] == 0) {
                // Setting unlocked keeps the HANDLER_OPEN and HANDLER_RESET timeouts from
                // reporting failure.
                unlocked = true;
                omniBTLockCallbackHandler.onSuccess();
            } else {
                omniBTLockCallbackHandler.onFail("Unlock failed. Please restart mobile bluetooth manually and try again");
            }
            disconnectBle();
        }
    }
    
    private void handReadLockStatus(byte[] data) {
        getLockStatus = true;
        int lockData;
        // The branch comes from operationType, so status byte 5 means success for close when it is
        // 1, leads to the open fallback when it is not 0, and becomes a locked flag for read.
        switch (operationType) {
            case HANDLER_CLOSE:
                disconnectBle();
                lockData = data[5] & 0xff;   //锁状态
                if (lockData == 1) {
                    omniBTLockCallbackHandler.onSuccess();
                } else {
                    omniBTLockCallbackHandler.onFail("Lock failed");
                }
                break;
            case HANDLER_OPEN:
                lockData = data[5] & 0xff;   //锁状态
                // Bytes 8 to 11 form a big-endian signed 32-bit value, or 0 when the reply has 11
                // bytes or fewer; for example, FF FF FF FE gives -2, which takes the reset-open
                // path.
                int balance = data.length > 11
                        ? ((data[8] & 0xff) << 24) | ((data[9] & 0xff) << 16) | ((data[10] & 0xff) << 8) | (data[11] & 0xff)
                        : 0;   //余额
                if (lockData == 0) {
                    disconnectBle();
                    omniBTLockCallbackHandler.onFail("Bicycle already unlocked");
                } else {
                    // Only a negative value sends the reset-open command, with a 10-second
                    // HANDLER_RESET timeout that fails unless an unlock reply has set unlocked;
                    // zero or positive ends in failure.
                    if (balance < 0) {
                        sendResetOpenCommand();
                        handler.sendEmptyMessageDelayed(HANDLER_RESET, 10000);
                    } else {
                        disconnectBle();
                        omniBTLockCallbackHandler.onFail("Unlock failed");
                    }
                }
                break;
            case HANDLER_READ:
                lockData = data[5] & 0xff;   //锁状态
                // isLocked is always true here, so the callback gets true when byte 5 is 1 and
                // false otherwise; only the locked case sends the lock acknowledgement before
                // disconnecting.
                boolean isLocked = true;
                if (lockData == 1) {
                    omniBTLockCallbackHandler.onReadSuccess(isLocked);
                    sendLockResp();
                } else {
                    omniBTLockCallbackHandler.onReadSuccess(!isLocked);
                }
                disconnectBle();
                break;
        }
    }
    
    /**
     * Each of the six send methods reads a hex string from preferences under its own key, converts
     * it with HexUtil and writes it without waiting for a write response.
     */
    private void sendGetKeyCommand() {
        String bleCKeySendString = sp.getString("Telneren_BleCkeyCommand", "");
        byte[] command = HexUtil.hexStringToBytes(bleCKeySendString);
        mBLEGCWrite.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        mBLEGCWrite.setValue(command);
        mBLEGatt.writeCharacteristic(mBLEGCWrite);
    }
    
    private void sendOpenCommand() {
        String openLockString = sp.getString("Telneren_UnlockCommand", "");
        byte[] command = HexUtil.hexStringToBytes(openLockString);
        mBLEGCWrite.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        mBLEGCWrite.setValue(command);
        mBLEGatt.writeCharacteristic(mBLEGCWrite);
    }
    
    private void sendReadLockStatusCommand() {
        String readLockString = sp.getString("Telneren_ReadLockCommand", "");
        byte[] command = HexUtil.hexStringToBytes(readLockString);
        mBLEGCWrite.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        mBLEGCWrite.setValue(command);
        mBLEGatt.writeCharacteristic(mBLEGCWrite);
    }
    
    private void sendLockResp() {
        String lockString = sp.getString("Telneren_LockResponseCommand", "");
        byte[] command = HexUtil.hexStringToBytes(lockString);
        mBLEGCWrite.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        mBLEGCWrite.setValue(command);
        mBLEGatt.writeCharacteristic(mBLEGCWrite);
    }
    
    /**
     * Public, but like the others it needs mBLEGCWrite and mBLEGatt from a completed service
     * discovery.
     */
    public void sendOpenResponse() {
        String lockString = sp.getString("Telneren_OpenResponseCommand", "");
        byte[] command = HexUtil.hexStringToBytes(lockString);
        mBLEGCWrite.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        mBLEGCWrite.setValue(command);
        mBLEGatt.writeCharacteristic(mBLEGCWrite);
    }

    public void sendResetOpenCommand() {
        String openLockString = sp.getString("Telneren_ResetOpenCommand", "");
        byte[] command = HexUtil.hexStringToBytes(openLockString);
        mBLEGCWrite.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        mBLEGCWrite.setValue(command);
        mBLEGatt.writeCharacteristic(mBLEGCWrite);
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Any state other than connected counts as a failure unless disconnectBle has already
            // run and set forceDisconnect, so a disconnect this class starts is not reported
            // twice.
            if (newState == BluetoothGatt.STATE_CONNECTED) {
                gatt.discoverServices();
            } else {
                if (omniBTLockCallbackHandler != null) {
                    if (!forceDisconnect) {
                        disconnectBle();
                        omniBTLockCallbackHandler.onFail("Bluetooth pairing failed. Please restart mobile bluetooth manually and try again");
                    }
                }
            }
        }
        
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            
            List<BluetoothGattService> gattServices = gatt.getServices();
            
            
            // Both known services are checked; if both are present, the one visited later
            // overwrites the characteristics and a second descriptor write is issued.
            for (BluetoothGattService gattService : gattServices) {
                
                
                if (gattService.getUuid().equals(GattAttributes.UUID_SERVICE)) {
                    BluetoothGattService service = gatt.getService(GattAttributes.UUID_SERVICE);
                    if (service != null) {
                        mBLEGCWrite = service.getCharacteristic(GattAttributes.UUID_CHARACTERISTIC_WRITE);
                        mBLEGCRead = service.getCharacteristic(GattAttributes.UUID_CHARACTERISTIC_READ);
                        
                        // Writing the notification descriptor triggers onDescriptorWrite, which
                        // carries the session on to the key request.
                        BluetoothGattDescriptor descriptor = mBLEGCRead.getDescriptor(GattAttributes.UUID_NOTIFICATION_DESCRIPTOR);
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        mBLEGatt.writeDescriptor(descriptor);
                    }
                } else if (gattService.getUuid().equals(GattAttributes.UUID_OBL2_SERVICE)) {
                    BluetoothGattService service = gatt.getService(GattAttributes.UUID_OBL2_SERVICE);
                    mBLEGCWrite = service.getCharacteristic(GattAttributes.UUID_OBL2_CHARACTERISTIC_WRITE);
                    mBLEGCRead = service.getCharacteristic(GattAttributes.UUID_OBL2_CHARACTERISTIC_READ);
    
                    BluetoothGattDescriptor descriptor = mBLEGCRead.getDescriptor(GattAttributes.UUID_NOTIFICATION_DESCRIPTOR);
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    mBLEGatt.writeDescriptor(descriptor);
                }
            
            }
            
            
        }
        
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Notifications are enabled locally only after the descriptor write completes, then
            // the key request goes out with a 10-second HANDLER_GETKEY timeout; each descriptor
            // write callback repeats this.
            gatt.setCharacteristicNotification(mBLEGCRead, true);
            sendGetKeyCommand();
            handler.sendEmptyMessageDelayed(HANDLER_GETKEY, 10000);
        }
        
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Every notification is parsed, with no check of which characteristic changed.
            processBleResponse(characteristic.getValue());
        }
    };
    
    private BluetoothAdapter.LeScanCallback mLescanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            
            // Only a device whose address equals the stored Telneren_MacId preference is accepted;
            // scanning is cleared first so the delayed scan task does not stop and report a second
            // time.
            if (TextUtils.equals(device.getAddress(), sp.getString("Telneren_MacId", "0000"))) {
                
                deviceFound = true;
                scanning = false;
                scanLeDevice(false);
                // HANDLER_SEARCH only reports whether the device was seen, while every other
                // operation connects with autoConnect off.
                if (operationType != HANDLER_SEARCH) {
                    mBLEGatt = device.connectGatt(context, false, mGattCallback);
                }
            }
            
        }
        
    };
    
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Each case is a timeout for a request sent 10 seconds earlier; disconnectBle removes
            // all pending messages, so a case runs only if disconnectBle has not been called since
            // it was posted.
            switch (msg.what) {
                case HANDLER_RESET:
                    if (!unlocked) {
                        disconnectBle();
                        omniBTLockCallbackHandler.onFail("Unlock failed. Please check if bicycle is already unlocked");
                    }
                    break;
                case HANDLER_GETKEY:
                    if (!bleCKeyFound) {
                        disconnectBle();
                        omniBTLockCallbackHandler.onFail("Unlock failed. Please restart mobile bluetooth manually and try again");
                    }
                    break;
                case HANDLER_OPEN:
                    // An unlock with no reply falls back to a status read under operationType
                    // HANDLER_OPEN, whose reply may then lead to the reset-open path.
                    if (!unlocked) {
                        read(HANDLER_OPEN);
                    }
                    break;
                case HANDLER_READ:
                    if (!getLockStatus) {
                        // In the open fallback a missed status is reported as an unlock failure,
                        // while other operations get onReadFailed.
                        if (operationType == HANDLER_OPEN) {
                            omniBTLockCallbackHandler.onFail("Unlock failed. Please check if bicycle is already unlocked.");
                        } else {
                            omniBTLockCallbackHandler.onReadFailed();
                        }
                        disconnectBle();
                    }
                    break;
            }
        }
    };

    /**
     * @param enable true to start scanning for the lock, false to stop scanning
     *               a started scan is stopped automatically after SCAN_PERIOD
     **/
    
    private void scanLeDevice(boolean enable) {
        
        // The timeout task is posted before the scan starts and acts only while scanning is true,
        // so a scan already stopped by a match is not stopped or reported again.
        if (enable) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (scanning) {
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
     * stops the ble scan
     **/
    
    public void stopScan() {
        mBluetoothAdapter.stopLeScan(mLescanCallback);
        // The HANDLER_GETKEY operation reports only a miss, while every other operation
        // reports the found flag either way.
        if (operationType == HANDLER_GETKEY) {
            if (!deviceFound) {
                omniBTLockCallbackHandler.onDeviceNotFound();
            }
        } else {
            omniBTLockCallbackHandler.onDeviceFound(deviceFound);
        }
    }

    /**
     * disconnects the bluetooth gatt connection
     **/
    public void disconnectBle() {
        // Set before closing so the resulting state change is not reported as a pairing failure;
        // removing all messages cancels every pending timeout.
        forceDisconnect = true;
        mBLEGatt.close();
        handler.removeCallbacksAndMessages(null);
    }
}
