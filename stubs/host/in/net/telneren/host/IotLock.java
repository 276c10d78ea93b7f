// Stand-in for the lock of a company-10 e-scooter (see BleLock): ASCII commands on one
// characteristic, answered on the same one. "KEY" gets "1<lockId>:<nonce>"; "ON:<sig>" and
// "OFF:<sig>", signed for that nonce with the lock key, turn the module on ("3ON") or off ("3OFF");
// "VOLT" gets "2<volts>", "STAT" the module's state.
package in.net.telneren.host;

import android.bluetooth.BluetoothGattCharacteristic;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class IotLock extends BleLock {

    /** The battery's voltage. */
    public double volts = 50.4;

    private final BluetoothGattCharacteristic channel;
    private String nonce;

    IotLock(JsonObject data) {
        super(data);
        channel = characteristic(service(UUID.fromString("ae618527-7d50-4e49-a65e-cbe964c668a0")),
                UUID.fromString("aff1e76e-2ff6-4868-80d2-b3efde145173"),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    }

    @Override
    protected void received(UUID characteristic, byte[] value) {
        String command = new String(value, StandardCharsets.US_ASCII);
        if (command.equals("KEY")) {
            nonce = String.format("%08X", random.nextInt());
            answer("1" + data.get("lockId").getAsString() + ":" + nonce);
        } else if (command.equals("VOLT")) {
            answer("2" + String.format(Locale.ROOT, "%.1f", volts));
        } else if (command.equals("STAT")) {
            answer(locked ? "3OFF" : "3ON");
        } else if (command.startsWith("ON:") || command.startsWith("OFF:")) {
            String word = command.substring(0, command.indexOf(':'));
            if (nonce == null || !command.equals(word + ":" + sign(word + ":" + nonce))) {
                answer("3Command rejected");
                return;
            }
            nonce = null;
            if (word.equals("OFF") || !jammed) {
                locked = word.equals("OFF");
            }
            answer(locked ? "3OFF" : "3ON");
        }
    }

    private void answer(String text) {
        send(channel, text.getBytes(StandardCharsets.US_ASCII));
    }

    private String sign(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(data.get("lockKey").getAsString().getBytes(StandardCharsets.US_ASCII), "HmacSHA256"));
            byte[] sum = mac.doFinal(text.getBytes(StandardCharsets.US_ASCII));
            return String.format("%02X%02X%02X%02X", sum[0], sum[1], sum[2], sum[3]);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
