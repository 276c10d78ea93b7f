/*
 * Drives one lock at a fixed MAC through the blelocker client returned by ClientManager. The
 * constructor registers status and close listeners, and each event calls connectDeviceIfNeeded,
 * which connects when the link is down and searches when it is up. A successful connect also leads
 * to a search; finding the MAC stops the search, and process() reads the lock status, which is
 * handed to RideService with a timestamp. openBleLock sends the unlock from a
 * LeoupingBluetoothUnlockDomain, and on success returnCar decides whether to keep the link.
 * finalize removes the listeners again.
 */
package in.net.telneren.bluetooth;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

import com.galtavia.blelocker.library.connect.listener.BleConnectStatusListener;
import com.galtavia.blelocker.library.connect.options.BleConnectOptions;
import com.galtavia.blelocker.library.model.BleGattProfile;
import com.galtavia.blelocker.library.protocol.ICloseListener;
import com.galtavia.blelocker.library.protocol.IConnectResponse;
import com.galtavia.blelocker.library.protocol.IEmptyResponse;
import com.galtavia.blelocker.library.protocol.IGetStatusResponse;
import com.galtavia.blelocker.library.search.SearchRequest;
import com.galtavia.blelocker.library.search.SearchResult;
import com.galtavia.blelocker.library.search.response.SearchResponse;
import com.galtavia.blelocker.library.utils.BluetoothLog;
import com.galtavia.blelocker.library.utils.StringUtils;

import in.net.telneren.domain.LeoupingBluetoothUnlockDomain;
import in.net.telneren.services.RideService;

import org.json.JSONException;

public class LeoupingBluetoothLockManager {

    private Context context;
    /**
     * Every client call in this class targets this one address.
     */
    private String mac = "A4:34:F1:7B:C9:40";
    private Context intentContext;

    /**
     * Registers no listeners and leaves context and intentContext null.
     */
    public LeoupingBluetoothLockManager(){

    }

    public LeoupingBluetoothLockManager(Context context, Context intentContext){
        this.context = context;
        this.intentContext = intentContext;
        // Registering here means later status changes and close notices drive the reconnect and
        // search cycle for as long as the object lives.
        ClientManager.getClient(context).registerConnectStatusListener(mac, mConnectStatusListener);
        ClientManager.getClient(context).notifyClose(mac, mCloseListener);
    }

    /**
     * Updated only by the status listener and copied into Globals.isBleConnected.
     */
    private boolean mConnected = false;


    private final BleConnectStatusListener mConnectStatusListener = new BleConnectStatusListener() {
        @Override
        public void onConnectStatusChanged(String mac, int status) {
            BluetoothLog.v(String.format("DeviceDetailActivity onConnectStatusChanged %d in %s",
                    status, Thread.currentThread().getName()));
            // 16 is the connected status
            mConnected = (status == 16);
            Globals.isBleConnected = mConnected;
            // Runs on every status change, including a drop, so losing the link starts a new
            // connect attempt.
            connectDeviceIfNeeded();
        }
    };

    public void connectDevice(){
        // Allows three connect retries and one retry each for service discovery and enabling
        // notifications.
        BleConnectOptions options = new BleConnectOptions.Builder()
                .setConnectRetry(3)
                .setConnectTimeout(20000)
                .setServiceDiscoverRetry(1)
                .setServiceDiscoverTimeout(10000)
                .setEnableNotifyRetry(1)
                .setEnableNotifyTimeout(10000)
                .build();
        ClientManager.getClient(context).connect(mac, options, new IConnectResponse() {
            @Override
            public void onResponseSuccess(BleGattProfile profile) {
                // The status query does not start here; it starts only once the search finds the
                // lock.
                searchDevice();
            }
            @Override
            public void onResponseFail(int code) {
            }
        });
    }

    private void searchDevice(){

        SearchRequest request = new SearchRequest.Builder()
                .searchBluetoothLeDevice(3000, 2).build();
        // Without coarse location permission the search is skipped without any callback, so
        // process never runs.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        ClientManager.getClient(context).search(request, mSearchResponse);
    }

    private final SearchResponse mSearchResponse = new SearchResponse() {
        @Override
        public void onSearchStarted() {
        }
        @Override
        public void onDeviceFounded(SearchResult device) {
            // Uses a substring match on the address, not an exact comparison.
            if(device.getAddress().contains(mac)){
                ClientManager.getClient(context).stopSearch();
                process();
            }
        }
        @Override
        public void onSearchStopped() {
        }
        @Override
        public void onSearchCanceled() {
        }
    };

    private String version = "";

    private void returnCar() {

        // The link is kept only while connected and the reported firmware version passes
        // StringUtils.supportLongConnected; in every other case it is disconnected.
        if (Globals.isBleConnected && StringUtils.isNotEmpty(version) && StringUtils.supportLongConnected(version)){

        }else {
            ClientManager.getClient(context).disconnect(mac);
        }
    }

    private final ICloseListener mCloseListener = new ICloseListener() {
        @Override
        public void onNotifyClose() {
            BluetoothLog.v(String.format("DeviceDetailActivity onNotifyClose"));
            // A close notice takes the same path as a status change, connecting again or
            // searching.
            connectDeviceIfNeeded();
        }
    };

    private void connectDeviceIfNeeded(){
        if (!mConnected){
            connectDevice();
        } else {
            searchDevice();
        }
    }

    /**
     * The status reply delivers version, lock status, oil supply and power; a failure reply is
     * ignored.
     */
    public void process(){
        ClientManager.getClient(context).getStatus(mac,
                new IGetStatusResponse() {
                    @Override
                    public void onResponseSuccess(String version, String locker_status,
                                                  String oil_supply,String power) {
                        try {
                            queryStatusServer(version,locker_status,oil_supply,power);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    @Override
                    public void onResponseFail(int code) {
                    }
                });
    }


    private void queryStatusServer(String version, String locker_status,
                                   String oil_supply,String power) throws JSONException {
        // The version is cached so that returnCar can check it after the unlock.
        this.version = version;
        long serverTime = StringUtils.getCurrentTimestamp();
        LeoupingBluetoothUnlockDomain leoupingBluetoothUnlockDomain = new LeoupingBluetoothUnlockDomain();
        leoupingBluetoothUnlockDomain.setMac(mac);
        leoupingBluetoothUnlockDomain.setServerTime(serverTime);
        // The lock status string is stored as the domain's keys; oil_supply and power are not
        // used.
        leoupingBluetoothUnlockDomain.setKeys(locker_status);

        new RideService().getLeoupingUnlockDomain(context,intentContext,leoupingBluetoothUnlockDomain);

    }

    public void openBleLock(LeoupingBluetoothUnlockDomain leoupingBluetoothUnlockDomain) {
        // The cast to int keeps only the low 32 bits of the long server time.
        ClientManager.getClient(context).openLock(mac,"000000000000",
                (int)leoupingBluetoothUnlockDomain.getServerTime(),leoupingBluetoothUnlockDomain.getKeys(),
                leoupingBluetoothUnlockDomain.getEncryptionKey(),
                new IEmptyResponse() {
                    @Override
                    public void onResponseSuccess() {

                        returnCar();
                    }

                    @Override
                    public void onResponseFail(int code) {
                    }
                });
    }

    @Override
    protected void finalize() throws Throwable {

        // Runs only when the object is finalized, so when these listeners are removed depends on
        // garbage collection.
        ClientManager.getClient(context).stopSearch();
        ClientManager.getClient(context).disconnect(mac);
        ClientManager.getClient(context).unnotifyClose(mac, mCloseListener);
        ClientManager.getClient(context).unregisterConnectStatusListener(mac, mConnectStatusListener);

        super.finalize();
    }


}
