// Stand-in for an Omni lock, company 12 (see BleLock): frames FE, R+0x32, then key, command, length
// and data each XOR R, then their CRC-16/MODBUS, high byte first. 0x11 with the lock key gets a
// session key; with it, 0x21 [01] or [03] opens (answered 0x21 [0], or [1] when jammed), 0x31 gets
// the state (0x31 [1] shut, [0] open); 0x21 [02] and 0x22 are acknowledgements.
package in.net.telneren.host;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

import in.net.telneren.server.LockApi;

public class OmniLock extends BleLock {

    private final BluetoothGattCharacteristic notifier;
    private byte sessionKey;

    OmniLock(JsonObject data) {
        super(data);
        BluetoothGattService service = service(UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cb7"));
        characteristic(service, UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cba"),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
        notifier = characteristic(service, UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cb8"),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    }

    @Override
    protected void received(UUID characteristic, byte[] frame) {
        if (frame.length < 7 || (frame[0] & 0xFF) != 0xFE || LockApi.crc16(frame, frame.length - 2) != (((frame[frame.length - 2] & 0xFF) << 8) | (frame[frame.length - 1] & 0xFF))) {
            return;
        }
        int r = (frame[1] - 0x32) & 0xFF;
        byte key = (byte) (frame[2] ^ r);
        int command = (frame[3] ^ r) & 0xFF;
        byte[] body = new byte[frame.length - 7];
        for (int i = 0; i < body.length; i++) {
            body[i] = (byte) (frame[5 + i] ^ r);
        }
        if (command == 0x11) {
            if (key == 0 && Arrays.equals(body, data.get("lockKey").getAsString().getBytes(StandardCharsets.US_ASCII))) {
                sessionKey = (byte) (1 + random.nextInt(255));
                answer((byte) 0, 0x11, new byte[]{sessionKey});
            }
        } else if (key != sessionKey || body.length == 0) {
            return;
        } else if (command == 0x21 && (body[0] == 1 || body[0] == 3)) {
            if (!jammed) {
                locked = false;
            }
            answer(sessionKey, 0x21, new byte[]{(byte) (locked ? 1 : 0)});
        } else if (command == 0x31) {
            answer(sessionKey, 0x31, new byte[]{(byte) (locked ? 1 : 0), 0, 0, 0, 0, 0, 0});
        }
    }

    private void answer(byte key, int command, byte[] body) {
        send(notifier, LockApi.omniFrame(key, command, body, random));
    }
}
