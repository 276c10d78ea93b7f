// Stand-in for a Concox lock, company 14 (see BleLock): 16-byte blocks, AES/ECB with the lock key,
// answered on the notifying characteristic. 06 01 gets a token (06 02 07 T0..T3); 05 01 with the
// password "000000" and the token opens (05 02 01 00, or 01 when jammed); 05 0E with the token gets
// the state (05 08 01 S, S 0 shut).
package in.net.telneren.host;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class ConcoxLock extends BleLock {

    private final BluetoothGattCharacteristic notifier;
    private final byte[] token = new byte[4];

    ConcoxLock(JsonObject data) {
        super(data);
        BluetoothGattService service = service(UUID.fromString("0000fee7-0000-1000-8000-00805f9b34fb"));
        characteristic(service, UUID.fromString("000036f5-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
        notifier = characteristic(service, UUID.fromString("000036f6-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    }

    @Override
    protected void connected() {
        random.nextBytes(token);
    }

    @Override
    protected void received(UUID characteristic, byte[] value) {
        if (value.length != 16) {
            return;
        }
        byte[] block = aes(Cipher.DECRYPT_MODE, value);
        if (block[0] == 0x06 && block[1] == 0x01) {
            answer(0x06, 0x02, 0x07, token[0], token[1], token[2], token[3]);
        } else if (block[0] == 0x05 && block[1] == 0x01 && Arrays.equals(Arrays.copyOfRange(block, 9, 13), token)
                && Arrays.equals(Arrays.copyOfRange(block, 3, 9), "000000".getBytes(StandardCharsets.US_ASCII))) {
            if (!jammed) {
                locked = false;
            }
            answer(0x05, 0x02, 0x01, locked ? 1 : 0);
        } else if (block[0] == 0x05 && block[1] == 0x0E && Arrays.equals(Arrays.copyOfRange(block, 4, 8), token)) {
            answer(0x05, 0x08, 0x01, locked ? 0 : 1);
        }
    }

    private void answer(int... head) {
        byte[] block = new byte[16];
        random.nextBytes(block);
        for (int i = 0; i < head.length; i++) {
            block[i] = (byte) head[i];
        }
        send(notifier, aes(Cipher.ENCRYPT_MODE, block));
    }

    private byte[] aes(int mode, byte[] block) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(bytes(data.get("lockKey").getAsString()), "AES"));
            return cipher.doFinal(block);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
