/*
 * Drives a Bluetooth LE lock through scan, connect, write and notify steps and reports each
 * outcome through a LockCallbackHandler. initBle scans for the stored lock, then processOperation
 * either writes the stored unlock command or connects to read the lock state; initBluetooth only
 * scans and reports whether the lock was seen. Notification packets collect in receiveBytes until
 * the count held in byte 0 is reached, then handleCmdRes reports a result or, for type 2,
 * schedules a delayed state read through LockHandler on the same connection. Company id 1 uses the
 * ffe0 service with the single ffe1 characteristic, while other ids use fff0 with separate write,
 * notify and read characteristics. setLockCallbackHandler must be called before either init
 * method, because several callbacks use the handler without a null check.
 */
package in.net.telneren.bluetooth;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.inuker.bluetooth.library.BluetoothClient;
import com.inuker.bluetooth.library.connect.listener.BleConnectStatusListener;
import com.inuker.bluetooth.library.connect.options.BleConnectOptions;
import com.inuker.bluetooth.library.connect.response.BleConnectResponse;
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleReadResponse;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;
import com.inuker.bluetooth.library.model.BleGattProfile;
import com.inuker.bluetooth.library.search.SearchRequest;
import com.inuker.bluetooth.library.search.SearchResult;
import com.inuker.bluetooth.library.search.response.SearchResponse;

import in.net.telneren.encryption.AES;

import java.util.ArrayList;
import java.util.UUID;

/**
 * All work is asynchronous: every public entry point returns at once and results arrive only
 * through the LockCallbackHandler.
 */
public class BluetoothLockManager {

    /**
     * Shared client from BleClientManager; the methods below check it for null before most calls.
     */
    private BluetoothClient mClient;
    private SharedPreferences sp;
    /**
     * Message code that LockHandler turns into a readLockState(bleId, type) call.
     */
    private static final int MSG_READ_LOCK_STATE = 10;
    /**
     * Wait in milliseconds between a type 2 reply and the follow-up state read.
     */
    private static final long DELAYED_READ = 5000L;
    private static final String SERVICE_UUID = "0000fff0-0000-1000-8000-00805f9b34fb";
    private static final String OMNI_SERVICE_UUID = "0000ffe0-0000-1000-8000-00805f9b34fb";
    private static final String characterUUID7 = "0000fff7-0000-1000-8000-00805f9b34fb";
    private static final String characterUUID8 = "0000fff8-0000-1000-8000-00805f9b34fb";
    private static final String characterUUID9 = "0000fff9-0000-1000-8000-00805f9b34fb";
    private static final String TAG = "BluetoothLockManager";
    private static final String OMNI_character_UUID = "0000ffe1-0000-1000-8000-00805f9b34fb";

    /**
     * Chooses both how a scanned device is matched and which service and characteristics are used.
     */
    private int comapanyId;
    /**
     * 1 runs an unlock after the scan; any other value makes processOperation read the lock state
     * instead.
     */
    private long operationType = 1;
    private LockHandler lockHandler;
    /**
     * Packets of the notification message now being assembled; handleCmdRes clears it after each
     * complete message.
     */
    private ArrayList<byte[]> receiveBytes = new ArrayList<>();

    /**
     * Devices that matched the stored lock during searchLe; only the first entry is used.
     */
    private ArrayList<SearchResult> beacons = new ArrayList<>();
    private LockCallbackHandler lockCallbackHandler;
    /**
     * Set when searchLock finds the stored lock and passed to onLocated when the scan ends.
     */
    private boolean bluetoothPaired = false;
    /**
     * Counts notify attempts so setNotify can stop retrying; it is reset to zero only after the
     * last attempt fails.
     */
    private int setNotifyTimes = 0;

    public BluetoothLockManager(Context context,SharedPreferences sp,int comapanyId){
        mClient = BleClientManager.getClient(context);
        this.sp = sp;
        this.comapanyId = comapanyId;
    }

    /**
     *
     * @param operationType 1 -unlock;  2 - read lock status
     */
    public void initBle(int operationType){
        // Stored before the scan starts because processOperation reads it once the scan ends.
        this.operationType = operationType;
        searchLe();
        lockHandler = new LockHandler();
    }

    /**
     * Scan-only entry point: it reports found or not found through onLocated and never connects.
     */
    public void initBluetooth(){
        searchLock();
        lockHandler = new LockHandler();
    }

    private void searchLock(){
        // Asks the library for a BLE scan of 3000 ms, run twice.
        SearchRequest request = new SearchRequest.Builder()
                .searchBluetoothLeDevice(3000, 2).build();
        if (mClient == null){
            return;
        }
        mClient.search(request, new SearchResponse() {
            @Override
            public void onSearchStarted() {

            }

            @Override
            public void onDeviceFounded(SearchResult device) {
                // Companies 1 and 12 match on the MAC address saved in preferences; all others go
                // through the advertised name and scan record.
                if (comapanyId == 1 || comapanyId == 12){
                    if (TextUtils.equals(device.getAddress(), sp.getString("Telneren_MacId", "0000"))) {
                        bluetoothPaired = true;
                        // Stopping early ends the scan, so the stop or cancel callback reports the
                        // match without waiting for the full scan time.
                        mClient.stopSearch();
                    }
                }else {
                    // match the lock id taken from the scan record
                    if (TextUtils.equals("iLock", device.getName())){
                        // The scan record must hold at least 12 bytes so that bytes 7 to 11 can be
                        // copied. Those 5 bytes, passed through AES.byte2hexNoSeprator, are
                        // compared with the stored Telneren_LockId.
                        byte[] manufactureData = device.scanRecord;
                        if (manufactureData == null || manufactureData.length < 12){
                            return;
                        }
                        byte[] bleId = new byte[5];
                        System.arraycopy(manufactureData, 7, bleId, 0, 5);
                        if (AES.byte2hexNoSeprator(bleId).equals(sp.getString("Telneren_LockId", "0000"))){
                            bluetoothPaired = true;
                            mClient.stopSearch();
                        }
                    }
                }
            }

            @Override
            public void onSearchStopped() {
                // Runs whether or not a match was seen, so the caller always gets one onLocated
                // call with true or false.
                lockCallbackHandler.onLocated(bluetoothPaired);
            }

            @Override
            public void onSearchCanceled() {
                lockCallbackHandler.onLocated(bluetoothPaired);
            }
        });
    }

    /**
     * type is the response type that setNotify hands to handleCmdRes for companies other than 1;
     * unlock passes 2.
     */
    private void connectBleDevice(final String bleId, final ArrayList<byte[]> orders, final byte type){
        BleConnectOptions options = new BleConnectOptions.Builder()
                .setConnectRetry(3)   // 连接如果失败重试3次
                .setConnectTimeout(5000)   // 连接超时5s
                .setServiceDiscoverRetry(3)  // 发现服务如果失败重试3次
                .setServiceDiscoverTimeout(5000)  // 发现服务超时5s
                .build();

        mClient.connect(bleId, options, new BleConnectResponse() {
            @Override
            public void onResponse(int code, BleGattProfile data) {
                // A code of 0 means the connection and service discovery succeeded.
                if (code == 0) {
                    // Notifications are requested before the first write so the lock's reply is
                    // not missed; both calls are asynchronous.
                    setNotify(bleId, type);
                    sendCmd(bleId, 0, orders);

                } else {
                    if (lockCallbackHandler != null){
                        // On a failed connect the operation is reported as failed and the link is
                        // dropped, even for a state read.
                        lockCallbackHandler.onFail("");
                        if (mClient != null){
                            mClient.disconnect(bleId);
                        }

                    }

                }
            }
        });
        // The listener only logs connection changes; results are never reported from it.
        mClient.registerConnectStatusListener(bleId, mBleConnectStatusListener);
    }

    private void sendCmd(final String bleId, final int index, final ArrayList<byte[]> orders) {
        // An empty command has no packet to write.
        if (index >= orders.size()){
            return;
        }
        // Company 1 writes to ffe1 in the ffe0 service; other companies write to fff8 in the fff0
        // service.
        String oneServiceUUID = comapanyId == 1? OMNI_SERVICE_UUID : SERVICE_UUID;
        String characterUUID = comapanyId == 1? OMNI_character_UUID : characterUUID8;
        mClient.write(bleId, UUID.fromString(oneServiceUUID),
                UUID.fromString(characterUUID), orders.get(index),
                new BleWriteResponse() {
            @Override
            public void onResponse(int code) {
                // Writes go out one at a time, and the next packet is sent only from the previous
                // write's callback. Any non-zero code fails the operation and disconnects.
                if (code == 0){
                    // Example: with three packets, packet 0 is written, its callback writes packet
                    // 1, that callback writes packet 2, and the chain then stops; the reply
                    // arrives through the notify callback.
                    if (index+1 < orders.size()){

                        sendCmd(bleId, index+1, orders);
                    }
                }else if (lockCallbackHandler != null){
                    // operationType picks which failure callback applies: 2 reports a failed read,
                    // anything else a failed unlock.
                    if (operationType == 2){
                        lockCallbackHandler.onReadFailed();
                    }else {
                        lockCallbackHandler.onFail("");
                    }
                    if (mClient != null){
                        mClient.disconnect(bleId);
                    }
                }
            }
        });
    }

    private void setNotify(final String bleId, final byte type){
        if (mClient == null){
            return;
        }
        // Counted on every call, retries included, so the limit below caps all attempts.
        setNotifyTimes++;
        String oneServiceUUID = comapanyId == 1? OMNI_SERVICE_UUID : SERVICE_UUID;
        // Company 1 receives on the same ffe1 characteristic it writes to; other companies receive
        // on fff7.
        String characterUUID = comapanyId == 1? OMNI_character_UUID : characterUUID7;

        mClient.notify(bleId, UUID.fromString(oneServiceUUID),
                UUID.fromString(characterUUID), new BleNotifyResponse() {
                    @Override
                    public void onNotify(UUID service, UUID character, byte[] value) {
                        // Each packet needs byte 0 (total packet count) and byte 1, which
                        // identifies the packet.
                        if (value == null || value.length < 2){
                            return;
                        }
                        if (receiveBytes != null){
                            if (receiveBytes.size()>0){
                                // A packet whose byte 1 equals that of the last stored packet is
                                // treated as a repeat and dropped.
                                if (value[1] != receiveBytes.get(receiveBytes.size()-1)[1]){
                                    receiveBytes.add(value);
                                    // Example: packets arriving with byte 0 set to 3 complete the
                                    // message when the third distinct packet is stored, since the
                                    // list size then equals 3.
                                    if (value[0] == receiveBytes.size()) {
                                        // Company 1 takes the response type from byte 4 of the
                                        // first packet, or 0 if it is too short, which matches no
                                        // case in handleCmdRes; others use the type given to
                                        // setNotify.
                                        int responseType = comapanyId == 1 ? (receiveBytes.get(0).length > 4 ? receiveBytes.get(0)[4] : 0) : type;
                                        handleCmdRes(bleId, responseType);
                                    }
                                }
                            }else {
                                // First packet of a new message; a one-packet message with byte 0
                                // equal to 1 completes right away.
                                receiveBytes.add(value);
                                if (value[0]==receiveBytes.size()){
                                    int responseType = comapanyId == 1 ? (receiveBytes.get(0).length > 4 ? receiveBytes.get(0)[4] : 0) : type;
                                    handleCmdRes(bleId, responseType);

                                }
                            }
                        }
                    }

                    @Override
                    public void onResponse(int code) {
                        // A non-zero code means enabling notifications failed.
                        if (code != 0) {
                            // retry enabling notifications a limited number of times
                            if (setNotifyTimes < 8 ){
                                // Example: the first call sets the counter to 1; failed attempts 1
                                // through 7 each schedule another try 300 ms later, and the eighth
                                // failure reports onFail and disconnects.
                                new Handler().postDelayed(() -> {
                                    setNotify(bleId,type);
                                },300);
                            }else {
                                if (lockCallbackHandler != null){
                                    lockCallbackHandler.onFail("");
                                    // Reset so a later operation on this instance gets the full
                                    // eight attempts.
                                    setNotifyTimes = 0;
                                    if (mClient != null){
                                        mClient.disconnect(bleId);
                                    }
                                }
                            }
                        }
                    }
                });
    }

    private void handleCmdRes(String bleId,int type) {
        // Types other than 1 and 2, such as the 0 used for a short company 1 packet, fall through
        // to the clear with no callback.
        switch (type){
            case 1://查询锁状态;
                // The state byte sits at index 7 of the first packet, so a packet of 7 bytes or
                // fewer cannot be read and counts as a failure.
                if (receiveBytes.get(0).length <= 7){
                    if (operationType == 2){
                        lockCallbackHandler.onReadFailed();
                    }else {
                        lockCallbackHandler.onFail("");
                    }
                }else if (receiveBytes.get(0)[7] == 1){
                    if (operationType == 2){
                        lockCallbackHandler.onReadSuccess(true);
                    }else {
                        lockCallbackHandler.onFail("");
                    }
                }else {
                    // Any other state byte is a read result of false, or a successful unlock.
                    if (operationType == 2){
                        //read lock status
                        lockCallbackHandler.onReadSuccess(false);
                    }else {
                        lockCallbackHandler.onSuccess();
                    }
                }
                // Type 1 ends the operation, so the link is dropped after every outcome.
                if (mClient != null){
                    mClient.disconnect(bleId);
                }
                break;
            // Type 2 leaves the connection open; after DELAYED_READ, LockHandler calls
            // readLockState(bleId, type) on the same link.
            case 2 ://delayed query to check lock status;
                Message msg = lockHandler.obtainMessage();
                msg.obj = bleId;
                msg.arg1 = type;
                msg.what = MSG_READ_LOCK_STATE;
                lockHandler.sendMessageDelayed(msg, DELAYED_READ);
                break;
        }
        // Cleared for every type so the next notification starts a new message; for type 2 this
        // happens before the delayed read's reply can arrive.
        receiveBytes.clear();

    }

    /**
     * Reads the state over a connection that is already open, reached only from LockHandler.
     */
    private void readLockState(final String bleId, int type){
        if (mClient == null){
            return;
        }
        // Company 1 sends a fixed 20-byte query and depends on the notify subscription made in
        // connectBleDevice to receive the answer.
        if (comapanyId == 1){
            // fixed query-lock-state command packet
            byte[] orderBytes = new byte[20];
            orderBytes[0] = 1;
            orderBytes[2] = -122;
            orderBytes[3] = -17;
            orderBytes[4] = 1;
            orderBytes[5] = 4;
            orderBytes[18] = 122;
            orderBytes[19] = 1;
            HexUtil.encodeHexStr(orderBytes);
            ArrayList<byte[]> orders = new ArrayList<>();
            orders.add(orderBytes);
            sendCmd(bleId, 0, orders);
        }else{
            // Other companies read fff9 directly; its first byte decides the outcome.
            mClient.read(bleId, UUID.fromString(SERVICE_UUID), UUID.fromString(characterUUID9), new BleReadResponse() {
                @Override
                public void onResponse(int code, byte[] data) {
                    // An empty or missing value counts as a failed unlock and drops the link.
                    if (data == null || data.length == 0){
                        lockCallbackHandler.onFail("");
                        if (mClient != null){
                            mClient.disconnect(bleId);
                        }
                    }else {
                        // A first byte of 1 reports the unlock as successful; any other value
                        // reports failure, and the link is dropped either way.
                        if(data[0] == 0x01){
                            if (lockCallbackHandler != null){
                                lockCallbackHandler.onSuccess();
                                if (mClient != null){
                                    mClient.disconnect(bleId);
                                }
                            }
                        }else {
                            if (lockCallbackHandler != null){
                                lockCallbackHandler.onFail("");
                                if (mClient != null){
                                    mClient.disconnect(bleId);
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Opens its own connection for a state read when operationType is not 1 and reports through
     * the read callbacks only.
     */
    private void readLockState(final String bleId){
        BleConnectOptions options = new BleConnectOptions.Builder()
                .setConnectRetry(3)   // 连接如果失败重试3次
                .setConnectTimeout(5000)   // 连接超时5s
                .setServiceDiscoverRetry(3)  // 发现服务如果失败重试3次
                .setServiceDiscoverTimeout(5000)  // 发现服务超时5s
                .build();
        String oneServiceUUID = comapanyId == 1? OMNI_SERVICE_UUID : SERVICE_UUID;
        // Company 1 uses ffe1 for both the query and the reply; other companies read fff9.
        String characterUUID = comapanyId == 1? OMNI_character_UUID : characterUUID9;
        UUID serviceId = UUID.fromString(oneServiceUUID) ;
        UUID characterId = UUID.fromString(characterUUID) ;



        mClient.connect(bleId, options, new BleConnectResponse() {
            @Override
            public void onResponse(int code, BleGattProfile data) {
                if (code == 0) {
                    if (mClient == null){
                        return;
                    }
                    if (comapanyId == 1){
                        // fixed query-lock-state command packet
                        byte[] orderBytes = new byte[20];
                        orderBytes[0] = 1;
                        orderBytes[2] = -122;
                        orderBytes[3] = -17;
                        orderBytes[4] = 1;
                        orderBytes[5] = 4;
                        orderBytes[18] = 122;
                        orderBytes[19] = 1;
                        HexUtil.encodeHexStr(orderBytes);
                        ArrayList<byte[]> orders = new ArrayList<>();
                        orders.add(orderBytes);
                        // For company 1 the type passed here does not decide the outcome, since
                        // onNotify reads the response type from byte 4 of the reply.
                        setNotify(bleId, (byte) 1);
                        sendCmd(bleId, 0, orders);
                    }else {
                        mClient.read(bleId, serviceId, characterId, new BleReadResponse() {
                            @Override
                            public void onResponse(int code, byte[] data) {
                                // Only the returned data is checked; an empty or missing value
                                // counts as a failed read.
                                if (data == null || data.length == 0){
                                    lockCallbackHandler.onReadFailed();
                                    if (mClient != null){
                                        mClient.disconnect(bleId);
                                    }
                                }else {
                                    // A first byte of 1 is reported as onReadSuccess(false); any
                                    // other value as onReadSuccess(true).
                                    if(data[0] == 0x01){
                                        if (lockCallbackHandler != null){
                                            lockCallbackHandler.onReadSuccess(false);
                                            if (mClient != null){
                                                mClient.disconnect(bleId);
                                            }
                                        }
                                    }else {
                                        if (lockCallbackHandler != null){
                                            lockCallbackHandler.onReadSuccess(true);
                                            if (mClient != null){
                                                mClient.disconnect(bleId);
                                            }
                                        }
                                    }
                                }
                            }
                        });
                    }
                } else {
                    if (lockCallbackHandler != null){
                        lockCallbackHandler.onReadFailed();
                        if (mClient != null){
                            mClient.disconnect(bleId);
                        }

                    }

                }
            }
        });
        mClient.registerConnectStatusListener(bleId, mBleConnectStatusListener);
    }

    /**
     * Only logs status changes; it is registered again on each connect and never unregistered
     * here.
     */
    private BleConnectStatusListener mBleConnectStatusListener = new BleConnectStatusListener() {

        @Override
        public void onConnectStatusChanged(String mac, int status) {
            // 16 and 32 are the library's connected and disconnected status codes.
            if (status == 16) {
                // connected
                Log.e(TAG, "Connected");
            } else if (status == 32) {
                // disconnected
                Log.e(TAG, "Disconnected");

            }
        }
    };

    private void searchLe() {

        // A fresh list for each scan so a device matched in an earlier scan is not reused.
        beacons = new ArrayList<>();
        SearchRequest request = new SearchRequest.Builder()
                .searchBluetoothLeDevice(3000,2).build();
        if (mClient == null){
            return;
        }
        mClient.search(request, new SearchResponse() {
            @Override
            public void onSearchStarted() {

            }

            @Override
            public void onDeviceFounded(SearchResult device) {
                // Unlike searchLock, only company 1 matches on the saved MAC address here; company
                // 12 goes through the scan record check.
                if (comapanyId == 1){
                    if (TextUtils.equals(device.getAddress(), sp.getString("Telneren_MacId", "0000"))) {
                        beacons.add(device);
                        mClient.stopSearch();
                    }
                }else {
                    // match the lock id taken from the scan record
                    if (TextUtils.equals("iLock", device.getName())){
                        byte[] manufactureData = device.scanRecord;
                        // The scan record needs at least 12 bytes so that bytes 7 to 11 can be
                        // copied and compared as the lock id.
                        if (manufactureData == null || manufactureData.length < 12){
                            return;
                        }
                        byte[] bleId = new byte[5];
                        System.arraycopy(manufactureData, 7, bleId, 0, 5);
                        if (AES.byte2hexNoSeprator(bleId).equals(sp.getString("Telneren_LockId", "0000"))){
                            beacons.add(device);
                            mClient.stopSearch();
                        }
                    }
                }
            }

            @Override
            public void onSearchStopped() {
                // Both ending paths lead here, so the operation starts as soon as the scan
                // finishes or is stopped on a match.
                processOperation();

            }

            @Override
            public void onSearchCanceled() {
                processOperation();
            }
        });
    }

    private void processOperation() {
        // An empty list means no matching lock was seen during the scan.
        if (beacons.size() > 0){
            final String bleId = beacons.get(0).getAddress();
            // 1 unlocks; any other operationType reads the state over a new connection.
            if (operationType == 1){
                unlock(bleId);
            }else {
                readLockState(bleId);
            }
        }else {
            lockCallbackHandler.deviceNotFound();
        }
    }

    public void unlock(final String bleId){
        // The stored hex command is turned into bytes and split into the packets that sendCmd
        // writes one by one.
        byte[] orderByte = BluetoothUtil.hexStringToBytes(sp.getString("Telneren_UnlockCommand", ""));
        final ArrayList<byte[]> orders = BluetoothUtil.splitToByteArr(orderByte);
        // Type 2 asks for a delayed state read once the unlock reply is complete, for companies
        // other than 1.
        connectBleDevice(bleId, orders, (byte) 2);
    }

    /**
     * Created with no looper argument, so it runs on the looper of the thread that called the init
     * method.
     */
    private class LockHandler extends Handler{
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only MSG_READ_LOCK_STATE is handled; other messages are ignored.
            if (msg.what == MSG_READ_LOCK_STATE){
                String bleId = (String) msg.obj;
                int type = msg.arg1;
                readLockState(bleId, type);
            }
        }
    }

    /**
     * Must be set before the init methods run, because the scan callbacks and handleCmdRes call it
     * without a null check.
     */
    public void setLockCallbackHandler(LockCallbackHandler lockCallbackHandler) {
        this.lockCallbackHandler = lockCallbackHandler;
    }
}
