/*
 * Converts between hex text and byte arrays in both directions and writes uppercase output.
 */
package in.net.telneren.bluetooth;

public class HexUtil {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Turns a hex string such as "fe0a1B" into bytes. Surrounding spaces are trimmed and both
     * letter cases are accepted. A null or empty string gives null.
     */
    public static byte[] hexStringToBytes(String hexString) {
        if (hexString == null) {
            return null;
        }
        hexString = hexString.trim();
        if (hexString.isEmpty()) {
            return null;
        }
        // Two characters make one byte, so "fe0a1B" gives 3 bytes. For example 'f' and 'e' give 15
        // and 14, and (15 << 4) | 14 = 254, which is stored as byte -2.
        int length = hexString.length() / 2;
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            int high = Character.digit(hexString.charAt(2 * i), 16);
            int low = Character.digit(hexString.charAt(2 * i + 1), 16);
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }

    public static String encodeHexStr(byte[] data) {
        if (data == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // Masking after the shift removes the sign extension. Byte -1 shifts to -1, and & 0x0F
            // gives 15, so it prints "FF".
            builder.append(HEX_DIGITS[(b >> 4) & 0x0F]);
            builder.append(HEX_DIGITS[b & 0x0F]);
        }
        return builder.toString();
    }
}
