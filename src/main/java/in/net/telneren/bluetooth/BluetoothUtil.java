/*
 * Prepares commands for BLE writes. Hex text becomes bytes through HexUtil, and byte arrays are
 * cut into packets of write size.
 */
package in.net.telneren.bluetooth;

import java.util.ArrayList;

public class BluetoothUtil {

    /**
     * A BLE write carries at most 20 bytes with the default MTU, so longer commands go out as
     * several packets.
     */
    private static final int PACKET_SIZE = 20;

    public static byte[] hexStringToBytes(String hexString) {
        // Returns null for null or blank input, as HexUtil does.
        return HexUtil.hexStringToBytes(hexString);
    }

    /**
     * Splits a command into consecutive packets of at most 20 bytes. A null or empty command
     * gives an empty list.
     */
    public static ArrayList<byte[]> splitToByteArr(byte[] data) {
        ArrayList<byte[]> packets = new ArrayList<>();
        if (data == null) {
            return packets;
        }
        for (int start = 0; start < data.length; start += PACKET_SIZE) {
            // The last packet takes what is left, so a 45-byte command gives packets of 20, 20 and
            // 5 bytes.
            int length = Math.min(PACKET_SIZE, data.length - start);
            byte[] packet = new byte[length];
            System.arraycopy(data, start, packet, 0, length);
            packets.add(packet);
        }
        return packets;
    }
}
