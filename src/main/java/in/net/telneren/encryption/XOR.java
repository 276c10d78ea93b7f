/*
 * Applies byte-wise XOR with a repeating key. Because XOR undoes itself, running either method on
 * an output with the same key restores the input.
 */
package in.net.telneren.encryption;

public class XOR {

    // XORs each byte with the 8-byte random key, repeated over the whole value
    public static byte[] encryptWithRandom(byte[] value, byte[] random) {
        byte[] encodedValue = new byte[value.length];
        for (int i = 0; i < value.length; i++) {
            // random needs at least 8 bytes or indexing throws, and bytes past index 7 are never
            // read; for example, i = 9 uses random[1].
            encodedValue[i] = (byte) (value[i] ^ random[i % 8]);
        }
        return encodedValue;
    }

    public static byte[] decryptedWithRandom(byte[] value, byte[] random) {
        byte[] encodedValue = new byte[value.length];
        // This is the same computation as encryptWithRandom, so the two calls are interchangeable.
        for (int i = 0; i < value.length; i++) {
            encodedValue[i] = (byte) (value[i] ^ random[i % 8]);
        }
        return encodedValue;
    }
}
