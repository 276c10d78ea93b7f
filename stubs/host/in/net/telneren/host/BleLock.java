// Stand-in for the Bluetooth locks on the fleet's vehicles (devices these machines lack), for
// Robolectric: a switched-on lock advertises every 100 ms to the app's scans, takes the app's GATT
// connection (ShadowBluetoothDevice's interceptor), serves its services and answers the commands
// written to it as its protocol does (the protocols are described in the server's LockApi). Each lock
// is given the data of its vehicle in the server's lock.json, as the fleet provisions it.
package in.net.telneren.host;

import static org.robolectric.Shadows.shadowOf;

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

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

public abstract class BleLock {

    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** Whether the lock is shut (an e-scooter's module off). */
    public boolean locked = true;
    /** A jammed lock takes the opening command but stays shut, and reports so where its protocol can. */
    public boolean jammed;
    /** How many answers the lock still sends; after them it stays silent. */
    public int answers = Integer.MAX_VALUE;

    /** The lock's data as the fleet provisioned it (a test may give it another key). */
    public final JsonObject data;
    protected final String mac;
    protected final Random random = new Random();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BluetoothGattService> services = new ArrayList<>();
    private BluetoothDevice device;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;

    protected BleLock(JsonObject data) {
        this.data = data;
        this.mac = data.get("macId").getAsString();
    }

    /** The lock of the vehicle with this QR code in the server's lock.json. */
    public static BleLock of(String qrCode) {
        JsonObject seed;
        try {
            seed = JsonParser.parseString(Files.readString(Paths.get("stubs", "server", "in", "net", "telneren", "server", "lock.json")))
                    .getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (JsonElement vehicle : seed.getAsJsonArray("vehicles")) {
            JsonObject data = vehicle.getAsJsonObject();
            if (data.get("qrCode").getAsString().equals(qrCode)) {
                switch (data.get("companyId").getAsInt()) {
                    case 10:
                        return new IotLock(data);
                    case 12:
                        return new OmniLock(data);
                    case 14:
                        return new ConcoxLock(data);
                    case 16:
                        return new ScooterLock(data);
                    default:
                        return new KitLock(data);
                }
            }
        }
        throw new IllegalArgumentException("no lock on " + qrCode);
    }

    /** The name the lock advertises, or null. */
    protected String name() {
        return null;
    }

    /** The advertising data: the flags, then the name when there is one. */
    protected byte[] scanRecord() {
        byte[] name = name() == null ? new byte[0] : name().getBytes(StandardCharsets.US_ASCII);
        byte[] record = new byte[3 + (name.length > 0 ? 2 + name.length : 0)];
        record[0] = 2;
        record[1] = 0x01;
        record[2] = 0x06;
        if (name.length > 0) {
            record[3] = (byte) (name.length + 1);
            record[4] = 0x09;
            System.arraycopy(name, 0, record, 5, name.length);
        }
        return record;
    }

    /** A command the app wrote to the characteristic. */
    protected abstract void received(UUID characteristic, byte[] value);

    /** A new connection begins. */
    protected void connected() {
    }

    /** The rider shuts the lock by hand. */
    public void shut() {
        locked = true;
        stateChanged();
    }

    /** The lock opened or shut. */
    protected void stateChanged() {
    }

    protected BluetoothGattCharacteristic characteristic(BluetoothGattService service, UUID uuid, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    protected BluetoothGattService service(UUID uuid) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        services.add(service);
        return service;
    }

    /** Starts advertising and taking connections. */
    public BleLock switchOn() {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name());
        shadowOf(device).setGattConnectionInterceptor(this::connect);
        handler.post(advertise);
        return this;
    }

    private final Runnable advertise = new Runnable() {
        @Override
        public void run() {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            byte[] record = scanRecord();
            for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
                // Every advertisement reports a fixed signal strength of -60 on both scan paths,
                // where a real lock's strength changes with distance.
                callback.onLeScan(device, -60, record);
            }
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            if (scanner != null) {
                // Each ScanResult has a timestamp of 0, where Android stamps a real result with
                // the time it was received.
                ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), -60, 0);
                ShadowBluetoothLeScanner shadowScanner = Shadow.extract(scanner);
                for (ScanCallback callback : new ArrayList<>(shadowScanner.getScanCallbacks())) {
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
            }
            handler.postDelayed(this, 100);
        }
    };

    /** The app called connectGatt: the lock answers once that call has returned. */
    private void connect(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadowGatt = shadowOf(newGatt);
        BluetoothGattCallback callback = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new Relay(callback));
        for (BluetoothGattService service : services) {
            shadowGatt.addDiscoverableService(service);
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                shadowGatt.allowCharacteristicNotification(characteristic);
            }
        }
        handler.post(() -> {
            gatt = newGatt;
            app = callback;
            connected();
            BluetoothManager manager = (BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE);
            shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
            shadowGatt.notifyConnection(mac);
        });
    }

    /** Notifies the app of a new value of the characteristic, while the connection lasts. */
    protected void send(BluetoothGattCharacteristic characteristic, byte[] value) {
        if (answers <= 0) {
            return;
        }
        answers--;
        BluetoothGatt to = gatt;
        BluetoothGattCallback callback = app;
        handler.post(() -> {
            if (to == gatt && shadowOf(to).isConnected() && !shadowOf(to).isClosed()) {
                characteristic.setValue(value);
                callback.onCharacteristicChanged(to, characteristic, value);
            }
        });
    }

    /** Hands the app's callbacks on, and the values written to the lock to the lock, after the write returns. */
    private class Relay extends BluetoothGattCallback {

        private final BluetoothGattCallback app;

        Relay(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            UUID uuid = characteristic.getUuid();
            byte[] value = characteristic.getValue().clone();
            app.onCharacteristicWrite(gatt, characteristic, status);
            handler.post(() -> received(uuid, value));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            app.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            app.onCharacteristicRead(gatt, characteristic, value, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(gatt, descriptor, status);
        }
    }

    static byte[] bytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
