package net.i2p.crypto.eddsa;

/**
 * Utility methods
 *
 */
public class Utils {

    /**
     * Constant time comparison of the first 32 bytes of two byte arrays.
     *
     * @param a
     *            A byte array
     * @param b
     *            Another byte array
     * @return 1 for equal, 0 for not equal
     */
    public static int equal(byte[] a, byte[] b) {
        int result;
        int i;
        result = 0;
        for (i=0;i<32;i++) {
            // With no early exit, time does not depend on where the bytes differ. Throws if either
            // array is shorter than 32.
            result |= a[i] ^ b[i];
        }
        return equal(result,0);
    }

    /**
     * Constant time comparison of the low 8 bits of two ints.
     *
     * @param a
     *            An int
     * @param b
     *            Another int
     * @return 1 for equal, 0 for not equal
     */
    public static int equal(int a, int b) {
        int x = a ^ b; /* 0: yes; 1..255: no */
        int y = 0;
        // fold the low 8 bits of x into bit 0
        for (int shift = 0; shift < 8; shift++) {
            // Bit 0 of y collects bits 0..7 of x, e.g. x = 0x40 sets it at shift 6. Differences
            // above bit 7 are ignored.
            y |= x >> shift;
        }
        return (y ^ 1) & 1;
    }

    /**
     * Constant time: return 1 if the byte is negative, or 0 otherwise.
     *
     * @param b
     *            The byte value
     * @return 1 if negative; 0 otherwise
     */
    public static int negative(int b) {
        int result;
        // Arithmetic shift of a sign-extended byte: -5 >> 8 is -1, giving 1, while 0..127 give 0.
        // A value 128..255 passed unsigned also gives 0.
        result = b >> 8;
        return result & 1;
    }

    /**
     * Return the i-th bit of h, counting from the least significant bit of each byte.
     *
     * @param h
     *            The byte array
     * @param i
     *            The bit number to return
     * @return The bit value
     */
    public static int bit(byte[] h, int i) {
        // i >> 3 picks the byte and i & 7 the bit, so i = 10 reads bit 2 of h[1].
        return (h[i >> 3] >> (i & 7)) & 1;
    }

    /**
     * Convert hex formatted string into byte array
     *
     * @param text
     *            The hex string
     * @return The decoded bytes
     */
    public static byte[] hexToBytes(String text) {
        int len = text.length();
        byte[] bytes = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // An odd length throws on charAt(i + 1).
            bytes[i / 2] = (byte) ((Character.digit(text.charAt(i), 16) << 4) +
                                   (Character.digit(text.charAt(i + 1), 16)));
        }
        return bytes;
    }

    /**
     * Returns a string of hexadecimal digits from a byte array. Each byte is
     * converted to 2 hex symbols; zero(es) included.
     *
     * @param bytes
     *            The bytes to convert, may be null
     * @return The hex string, or null if bytes is null
     */
    public static String bytesToHex(final byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        final StringBuilder sb = new StringBuilder(bytes.length << 1);
        for (final byte b: bytes) {
            // Masking drops the sign extension, so (byte) 0xA5 gives "a5".
            sb.append(Character.forDigit((b & 0xf0) >> 4, 16))
              .append(Character.forDigit((b & 0x0f), 16));
        }
        return sb.toString();
    }
}
