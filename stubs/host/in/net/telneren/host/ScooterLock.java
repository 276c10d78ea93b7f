// Stand-in for the module of a company-16 e-scooter (see BleLock): it advertises its device id as its
// name. The password (the lock key in ASCII) written to it opens the session and puts the battery's
// voltage on the read characteristic ("BAT:VOLT=51.60V"); then "ON:<deviceId>" and
// "OFF:<deviceId>" turn the module on and off. It answers nothing.
package in.net.telneren.host;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

public class ScooterLock extends BleLock {

    /** The battery's voltage. */
    public double volts = 51.6;

    private final BluetoothGattCharacteristic reading;
    private boolean signedIn;

    ScooterLock(JsonObject data) {
        super(data);
        BluetoothGattService service = service(UUID.fromString("0000ffb0-0000-1000-8000-00805f9b34fb"));
        characteristic(service, UUID.fromString("0000ffb1-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
        reading = characteristic(service, UUID.fromString("0000ffb2-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    }

    @Override
    protected String name() {
        return data.get("deviceId").getAsString();
    }

    @Override
    protected void connected() {
        signedIn = false;
        reading.setValue("ERR:PASSWORD");
    }

    @Override
    protected void received(UUID characteristic, byte[] value) {
        String text = new String(value, StandardCharsets.US_ASCII);
        if (text.equals(data.get("lockKey").getAsString())) {
            signedIn = true;
            reading.setValue(String.format(Locale.ROOT, "BAT:VOLT=%05.2fV", volts));
        } else if (signedIn && text.equals("ON:" + name()) && !jammed) {
            locked = false;
        } else if (signedIn && text.equals("OFF:" + name())) {
            locked = true;
        }
    }
}
