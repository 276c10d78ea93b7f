// Stand-in for BluetoothKit's BluetoothClient (BluetoothKit is not served by any registry), built on android.bluetooth.
// Search is a BLE scan (BluetoothLeScanner); each address gets one BluetoothGatt, connected and
// service-discovered before connect answers, with one GATT request running at a time; notify
// enables notifications and writes the characteristic's 0x2902 descriptor. Every callback reaches
// the caller on the main thread, never from inside the call that started it.
package com.inuker.bluetooth.library;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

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

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BluetoothClient {

    private static final int REQUEST_SUCCESS = 0;
    private static final int REQUEST_FAILED = -1;
    private static final int STATUS_CONNECTED = 0x10;
    private static final int STATUS_DISCONNECTED = 0x20;
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Connection> connections = new HashMap<>();
    private final Map<String, List<BleConnectStatusListener>> statusListeners = new HashMap<>();
    private Search search;

    public BluetoothClient(Context context) {
        this.context = context;
    }

    private BluetoothAdapter getAdapter() {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return bluetoothManager == null ? null : bluetoothManager.getAdapter();
    }

    /**
     * Scans for duration x times milliseconds in one go. A new search replaces a running one,
     * which then reports nothing more.
     */
    public void search(SearchRequest request, final SearchResponse response) {
        if (search != null) {
            Search previous = search;
            search = null;
            previous.stopScan();
        }
        BluetoothAdapter adapter = getAdapter();
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            mainHandler.post(() -> {
                response.onSearchStarted();
                response.onSearchCanceled();
            });
            return;
        }
        Search newSearch = new Search(scanner, response);
        search = newSearch;
        mainHandler.post(response::onSearchStarted);
        scanner.startScan(newSearch.scanCallback);
        mainHandler.postDelayed(newSearch.timeUp, (long) request.getDuration() * request.getTimes());
    }

    public void stopSearch() {
        final Search current = search;
        if (current == null) {
            return;
        }
        search = null;
        current.stopScan();
        mainHandler.post(current.response::onSearchCanceled);
    }

    private class Search {

        final BluetoothLeScanner scanner;
        final SearchResponse response;

        final ScanCallback scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                final SearchResult device = toSearchResult(result);
                mainHandler.post(() -> {
                    if (search == Search.this) {
                        response.onDeviceFounded(device);
                    }
                });
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                for (ScanResult result : results) {
                    onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                mainHandler.post(() -> {
                    if (search == Search.this) {
                        search = null;
                        stopScan();
                        response.onSearchCanceled();
                    }
                });
            }
        };

        final Runnable timeUp = this::timeUp;

        Search(BluetoothLeScanner scanner, SearchResponse response) {
            this.scanner = scanner;
            this.response = response;
        }

        void stopScan() {
            mainHandler.removeCallbacks(timeUp);
            scanner.stopScan(scanCallback);
        }

        void timeUp() {
            if (search == this) {
                search = null;
                stopScan();
                response.onSearchStopped();
            }
        }
    }

    private static SearchResult toSearchResult(ScanResult result) {
        BluetoothDevice device = result.getDevice();
        ScanRecord record = result.getScanRecord();
        String name = device.getName();
        if (name == null && record != null) {
            name = record.getDeviceName();
        }
        return new SearchResult(device.getAddress(), name, record == null ? null : record.getBytes());
    }

    public void registerConnectStatusListener(String mac, BleConnectStatusListener listener) {
        List<BleConnectStatusListener> listeners = statusListeners.get(mac);
        if (listeners == null) {
            listeners = new ArrayList<>();
            statusListeners.put(mac, listeners);
        }
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    private void reportStatus(final String mac, final int status) {
        List<BleConnectStatusListener> listeners = statusListeners.get(mac);
        if (listeners == null) {
            return;
        }
        for (final BleConnectStatusListener listener : new ArrayList<>(listeners)) {
            mainHandler.post(() -> listener.onConnectStatusChanged(mac, status));
        }
    }

    /**
     * Always opens a new connection; one still open to the same address is closed first.
     */
    public void connect(String mac, BleConnectOptions options, final BleConnectResponse response) {
        Connection previous = connections.remove(mac);
        if (previous != null) {
            previous.close(false);
        }
        BluetoothAdapter adapter = getAdapter();
        if (adapter == null) {
            mainHandler.post(() -> response.onResponse(REQUEST_FAILED, null));
            return;
        }
        Connection connection = new Connection(mac, adapter.getRemoteDevice(mac), options, response);
        connections.put(mac, connection);
        connection.open();
    }

    public void disconnect(String mac) {
        Connection connection = connections.remove(mac);
        if (connection != null) {
            connection.close(false);
        }
    }

    public void write(String mac, UUID service, UUID character, final byte[] value, final BleWriteResponse response) {
        request(mac, new Request(service, character) {
            @Override
            boolean start(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                characteristic.setValue(value);
                return gatt.writeCharacteristic(characteristic);
            }

            @Override
            void respond(int code, byte[] data) {
                response.onResponse(code);
            }
        });
    }

    public void read(String mac, UUID service, UUID character, final BleReadResponse response) {
        request(mac, new Request(service, character) {
            @Override
            boolean start(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                return gatt.readCharacteristic(characteristic);
            }

            @Override
            void respond(int code, byte[] data) {
                response.onResponse(code, code == REQUEST_SUCCESS ? data : null);
            }
        });
    }

    /**
     * Each successful notify adds its response to those told of the characteristic's changes,
     * until the connection ends.
     */
    public void notify(final String mac, final UUID service, final UUID character, final BleNotifyResponse response) {
        request(mac, new Request(service, character) {
            @Override
            boolean start(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                if (!gatt.setCharacteristicNotification(characteristic, true)) {
                    return false;
                }
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
                if (descriptor == null) {
                    return false;
                }
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                return gatt.writeDescriptor(descriptor);
            }

            @Override
            void respond(int code, byte[] data) {
                Connection connection = connections.get(mac);
                if (code == REQUEST_SUCCESS && connection != null) {
                    connection.addNotifyResponse(service, character, response);
                }
                response.onResponse(code);
            }
        });
    }

    private void request(String mac, final Request request) {
        Connection connection = connections.get(mac);
        if (connection == null || !connection.ready) {
            mainHandler.post(() -> request.respond(REQUEST_FAILED, null));
            return;
        }
        connection.enqueue(request);
    }

    private abstract static class Request {

        final UUID service;
        final UUID character;

        Request(UUID service, UUID character) {
            this.service = service;
            this.character = character;
        }

        /**
         * Starts the GATT operation; false when it could not be started.
         */
        abstract boolean start(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

        abstract void respond(int code, byte[] data);
    }

    private class Connection extends BluetoothGattCallback {

        final BluetoothDevice device;
        final String mac;
        final BleConnectOptions options;
        BleConnectResponse connectResponse;
        BluetoothGatt gatt;
        int connectRetries = 0;
        int discoverRetries = 0;
        boolean connected = false;
        boolean ready = false;
        final ArrayDeque<Request> requests = new ArrayDeque<>();
        Request current;
        final Map<String, List<BleNotifyResponse>> notifyResponses = new HashMap<>();

        final Runnable connectTimeout = this::connectFailed;
        final Runnable discoverTimeout = this::discoverFailed;

        Connection(String mac, BluetoothDevice device, BleConnectOptions options, BleConnectResponse connectResponse) {
            this.mac = mac;
            this.device = device;
            this.options = options;
            this.connectResponse = connectResponse;
        }

        void open() {
            gatt = device.connectGatt(context, false, this);
            mainHandler.postDelayed(connectTimeout, options.getConnectTimeout());
        }

        boolean isCurrent(BluetoothGatt g) {
            return connections.get(mac) == this && g == gatt;
        }

        /**
         * Connecting timed out or the link dropped before the services were found: try again
         * while retries are left.
         */
        void connectFailed() {
            mainHandler.removeCallbacks(connectTimeout);
            mainHandler.removeCallbacks(discoverTimeout);
            gatt.disconnect();
            gatt.close();
            if (connected) {
                connected = false;
                reportStatus(mac, STATUS_DISCONNECTED);
            }
            if (connectRetries < options.getConnectRetry()) {
                connectRetries++;
                open();
            } else {
                connections.remove(mac);
                answerConnect(REQUEST_FAILED);
            }
        }

        void discover() {
            mainHandler.postDelayed(discoverTimeout, options.getServiceDiscoverTimeout());
            gatt.discoverServices();
        }

        void discoverFailed() {
            if (discoverRetries < options.getServiceDiscoverRetry()) {
                discoverRetries++;
                discover();
            } else {
                connections.remove(mac);
                close(false);
                answerConnect(REQUEST_FAILED);
            }
        }

        void answerConnect(int code) {
            BleConnectResponse response = connectResponse;
            connectResponse = null;
            if (response != null) {
                // The profile is always empty in this stub; real BluetoothKit fills it with the
                // services it discovered.
                response.onResponse(code, code == REQUEST_SUCCESS ? new BleGattProfile() : null);
            }
        }

        /**
         * Ends this connection. failPending answers the requests still waiting with -1 (the
         * link was lost); a caller's own disconnect drops them.
         */
        void close(boolean failPending) {
            mainHandler.removeCallbacks(connectTimeout);
            mainHandler.removeCallbacks(discoverTimeout);
            List<Request> pending = new ArrayList<>();
            if (current != null) {
                pending.add(current);
            }
            pending.addAll(requests);
            current = null;
            requests.clear();
            notifyResponses.clear();
            ready = false;
            gatt.disconnect();
            gatt.close();
            if (connected) {
                connected = false;
                reportStatus(mac, STATUS_DISCONNECTED);
            }
            if (failPending) {
                for (Request request : pending) {
                    request.respond(REQUEST_FAILED, null);
                }
            }
        }

        void enqueue(Request request) {
            requests.add(request);
            next();
        }

        void next() {
            while (current == null && !requests.isEmpty()) {
                current = requests.poll();
                BluetoothGattService service = gatt.getService(current.service);
                BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(current.character);
                if (characteristic == null || !current.start(gatt, characteristic)) {
                    final Request failed = current;
                    current = null;
                    mainHandler.post(() -> failed.respond(REQUEST_FAILED, null));
                }
            }
        }

        void finish(int code, byte[] data) {
            Request request = current;
            current = null;
            if (request != null) {
                request.respond(code, data);
            }
            next();
        }

        void addNotifyResponse(UUID service, UUID character, BleNotifyResponse response) {
            String key = service + "/" + character;
            List<BleNotifyResponse> responses = notifyResponses.get(key);
            if (responses == null) {
                responses = new ArrayList<>();
                notifyResponses.put(key, responses);
            }
            responses.add(response);
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt g, final int status, final int newState) {
            mainHandler.post(() -> {
                if (!isCurrent(g)) {
                    return;
                }
                if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                    if (!connected) {
                        connected = true;
                        mainHandler.removeCallbacks(connectTimeout);
                        reportStatus(mac, STATUS_CONNECTED);
                        discover();
                    }
                } else if (!ready) {
                    connectFailed();
                } else {
                    connections.remove(mac);
                    close(true);
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt g, final int status) {
            mainHandler.post(() -> {
                if (isCurrent(g) && connected && !ready && status == BluetoothGatt.GATT_SUCCESS) {
                    mainHandler.removeCallbacks(discoverTimeout);
                    ready = true;
                    answerConnect(REQUEST_SUCCESS);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt g, BluetoothGattCharacteristic characteristic, final int status) {
            mainHandler.post(() -> {
                if (isCurrent(g)) {
                    finish(status == BluetoothGatt.GATT_SUCCESS ? REQUEST_SUCCESS : REQUEST_FAILED, null);
                }
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            onCharacteristicRead(g, characteristic, characteristic.getValue(), status);
        }

        @Override
        public void onCharacteristicRead(final BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value, final int status) {
            final byte[] data = value == null ? null : value.clone();
            mainHandler.post(() -> {
                if (isCurrent(g)) {
                    finish(status == BluetoothGatt.GATT_SUCCESS ? REQUEST_SUCCESS : REQUEST_FAILED, data);
                }
            });
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt g, BluetoothGattDescriptor descriptor, final int status) {
            mainHandler.post(() -> {
                if (isCurrent(g)) {
                    finish(status == BluetoothGatt.GATT_SUCCESS ? REQUEST_SUCCESS : REQUEST_FAILED, null);
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            onCharacteristicChanged(g, characteristic, characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            final UUID service = characteristic.getService().getUuid();
            final UUID character = characteristic.getUuid();
            final byte[] data = value == null ? null : value.clone();
            mainHandler.post(() -> {
                if (!isCurrent(g)) {
                    return;
                }
                List<BleNotifyResponse> responses = notifyResponses.get(service + "/" + character);
                if (responses == null) {
                    return;
                }
                for (BleNotifyResponse response : new ArrayList<>(responses)) {
                    response.onNotify(service, character, data);
                }
            });
        }
    }
}
