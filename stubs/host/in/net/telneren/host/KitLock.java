// Stand-in for the locks of the other companies (see BleLock), which the app drives through
// BluetoothKit. Commands come in packets of 20 bytes, each led by the packet count and its index;
// the joined message 86 EF 02 10 <lock key> opens the lock, 86 EF 01 asks its state. Company 1 is
// found by its address and speaks on ffe0/ffe1: it answers 01 00 86 EF 02 01 S to the opening and
// 01 00 86 EF 01 04 00 S to the question (S 1 shut). The others advertise as "iLock" with their lock
// id in bytes 7 to 11 of the advertising data, take commands on fff0/fff8, answer on fff7, and show
// their state on fff9 (01 open, 00 shut).
package in.net.telneren.host;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.UUID;

public class KitLock extends BleLock {

    private final boolean byAddress;
    private final BluetoothGattCharacteristic notifier;
    private BluetoothGattCharacteristic state;
    private byte[][] packets;

    KitLock(JsonObject data) {
        super(data);
        byAddress = data.get("companyId").getAsInt() == 1;
        int write = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
        int notify = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        if (byAddress) {
            notifier = characteristic(service(uuid("ffe0")), uuid("ffe1"), write | notify);
        } else {
            BluetoothGattService service = service(uuid("fff0"));
            characteristic(service, uuid("fff8"), write);
            notifier = characteristic(service, uuid("fff7"), notify);
            state = characteristic(service, uuid("fff9"), BluetoothGattCharacteristic.PROPERTY_READ);
            stateChanged();
        }
    }

    private static UUID uuid(String shortUuid) {
        return UUID.fromString("0000" + shortUuid + "-0000-1000-8000-00805f9b34fb");
    }

    @Override
    protected void stateChanged() {
        if (state != null) {
            state.setValue(new byte[]{(byte) (locked ? 0x00 : 0x01)});
        }
    }

    @Override
    protected String name() {
        return byAddress ? null : "iLock";
    }

    @Override
    protected byte[] scanRecord() {
        if (byAddress) {
            return super.scanRecord();
        }
        byte[] id = bytes(data.get("lockId").getAsString());
        byte[] record = new byte[19];
        record[0] = 2;
        record[1] = 0x01;
        record[2] = 0x06;
        record[3] = 8;
        record[4] = (byte) 0xFF;
        System.arraycopy(id, 0, record, 7, 5);
        record[12] = 6;
        record[13] = 0x09;
        System.arraycopy("iLock".getBytes(), 0, record, 14, 5);
        return record;
    }

    @Override
    protected void received(UUID characteristic, byte[] packet) {
        if (packet.length < 2 || packet[0] < 1 || packet[1] < 0 || packet[1] >= packet[0]) {
            return;
        }
        if (packets == null || packets.length != packet[0]) {
            packets = new byte[packet[0]][];
        }
        packets[packet[1]] = packet;
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        for (byte[] part : packets) {
            if (part == null) {
                return;
            }
            joined.write(part, 2, part.length - 2);
        }
        packets = null;
        byte[] message = joined.toByteArray();
        if (message.length < 3 || message[0] != (byte) 0x86 || message[1] != (byte) 0xEF) {
            return;
        }
        byte[] answer = new byte[20];
        answer[0] = 1;
        answer[2] = (byte) 0x86;
        answer[3] = (byte) 0xEF;
        if (message[2] == 0x02 && message.length >= 4 + message[3]
                && Arrays.equals(Arrays.copyOfRange(message, 4, 4 + message[3]), bytes(data.get("lockKey").getAsString()))) {
            if (!jammed) {
                locked = false;
                stateChanged();
            }
            answer[4] = 0x02;
            answer[5] = 0x01;
            answer[6] = (byte) (locked ? 1 : 0);
            send(notifier, answer);
        } else if (message[2] == 0x01) {
            answer[4] = 0x01;
            answer[5] = 0x04;
            answer[7] = (byte) (locked ? 1 : 0);
            send(notifier, answer);
        }
    }
}
