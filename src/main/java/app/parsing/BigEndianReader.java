/*
 * Reads the first four bytes as a big-endian int. For example, 01 02 03 04 gives 0x01020304, and
 * the masks drop the sign extension of negative bytes, so four 0xFF bytes give -1.
 */
package app.parsing;

public class BigEndianReader {
    public static int readInt(byte[] bytes) {
        return ((bytes[0] << 24) & 0xFF000000) |
                ((bytes[1] << 16) & 0x00FF0000) |
                ((bytes[2] << 8) & 0x0000FF00) |
                ((bytes[3]) & 0x000000FF);
    }
}
