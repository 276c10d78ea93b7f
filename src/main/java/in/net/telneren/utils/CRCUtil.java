/*
 * Checks a byte frame's trailing checksum by recomputing CRC-16 over every byte before it and
 * comparing the two values.
 */
package in.net.telneren.utils;

public class CRCUtil {

    /**
     * Checks a lock frame whose last two bytes are the CRC-16/MODBUS (initial value 0xFFFF,
     * reflected polynomial 0xA001) of all bytes before them, high byte first.
     */
    public static boolean CheckCRC(byte[] data) {
        // The frame needs at least two bytes; with exactly two, the loop does nothing and the
        // check compares against 0xFFFF.
        int length = data.length - 2;
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                if ((crc & 0x0001) != 0) {
                    // Example: 0xFFFF xor byte 0x01 gives 0xFFFE, which shifts to 0x7FFF; its low
                    // bit is then set, so it becomes 0x3FFF ^ 0xA001 = 0x9FFE.
                    crc = (crc >> 1) ^ 0xA001;
                } else {
                    crc = crc >> 1;
                }
            }
        }
        // Bytes 0x12, 0x34 read as 0x1234; masking with 0xFF stops negative Java bytes from
        // sign-extending.
        int received = ((data[length] & 0xFF) << 8) | (data[length + 1] & 0xFF);
        return crc == received;
    }
}
