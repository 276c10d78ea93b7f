/*
 * Turns a byte array into upper-case hex text, two characters per byte.
 */
package in.net.telneren.encryption;

public class AES {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Upper-case hex with no separator, e.g. {0x0a, 0x1b} gives "0A1B". Lock ids from the server
     * are compared with this text as they are.
     */
    public static String byte2hexNoSeprator(byte[] data) {
        // The capacity is exact at two characters per byte. An empty array gives an empty string,
        // and a null array throws NullPointerException.
        StringBuilder builder = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // The mask removes the sign bits that the shift spreads for a negative byte. For
            // example, 0xF0 is -16, -16 >> 4 is -1, and -1 & 0x0F is 15, which gives 'F'.
            builder.append(HEX_DIGITS[(b >> 4) & 0x0F]);
            builder.append(HEX_DIGITS[b & 0x0F]);
        }
        return builder.toString();
    }
}
