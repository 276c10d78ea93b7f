// Stand-in for the galtavia BLE locker library (a vendor fork of BluetoothKit, not served by any registry): its client.
// The client behind in.net.telneren.bluetooth.ClientManager. The vendor lock protocol is not known
// here, so no lock is ever reached: every request reports failure on the main thread.
package com.galtavia.blelocker.library;

import android.os.Handler;
import android.os.Looper;

import com.galtavia.blelocker.library.connect.listener.BleConnectStatusListener;
import com.galtavia.blelocker.library.connect.options.BleConnectOptions;
import com.galtavia.blelocker.library.protocol.ICloseListener;
import com.galtavia.blelocker.library.protocol.IConnectResponse;
import com.galtavia.blelocker.library.protocol.IEmptyResponse;
import com.galtavia.blelocker.library.protocol.IGetStatusResponse;
import com.galtavia.blelocker.library.search.SearchRequest;
import com.galtavia.blelocker.library.search.response.SearchResponse;

public class BluetoothClient {

    public static final int REQUEST_FAILED = -1;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // No connection is ever made, so there is no status change or close notice to report.
    public void registerConnectStatusListener(String mac, BleConnectStatusListener listener) {
    }

    public void unregisterConnectStatusListener(String mac, BleConnectStatusListener listener) {
    }

    public void notifyClose(String mac, ICloseListener listener) {
    }

    public void unnotifyClose(String mac, ICloseListener listener) {
    }

    public void connect(String mac, BleConnectOptions options, final IConnectResponse response) {
        mainHandler.post(() -> response.onResponseFail(REQUEST_FAILED));
    }

    public void search(SearchRequest request, final SearchResponse response) {
        mainHandler.post(() -> {
            response.onSearchStarted();
            response.onSearchCanceled();
        });
    }

    public void stopSearch() {
    }

    public void disconnect(String mac) {
    }

    public void getStatus(String mac, final IGetStatusResponse response) {
        mainHandler.post(() -> response.onResponseFail(REQUEST_FAILED));
    }

    public void openLock(String mac, String password, int serverTime, String keys, String encryptionKey,
                         final IEmptyResponse response) {
        mainHandler.post(() -> response.onResponseFail(REQUEST_FAILED));
    }
}
