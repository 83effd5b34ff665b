/*
 * Reads four bytes starting at offset as an int in either byte order, and offset + 3 must be
 * inside the array. For example, bytes 01 02 03 04 give 0x01020304 big-endian and 0x04030201
 * little-endian.
 */
package app.parsing;

public class EndianAwareReader {
    public static int readInt(byte[] bytes, int offset, boolean bigEndian) {
        return bigEndian ?
                ((bytes[offset] & 0xFF) << 24) |
                        ((bytes[offset + 1] & 0xFF) << 16) |
                        ((bytes[offset + 2] & 0xFF) << 8) |
                        (bytes[offset + 3] & 0xFF) :
                (bytes[offset] & 0xFF) |
                        ((bytes[offset + 1] & 0xFF) << 8) |
                        ((bytes[offset + 2] & 0xFF) << 16) |
                        ((bytes[offset + 3] & 0xFF) << 24);
    }
}
