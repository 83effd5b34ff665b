package io.streams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Static utility methods pertaining to {@link InputStream} and {@link OutputStream} instances.
 */
public final class StreamUtils {

    /**
     * Shared and mutable: every copy() call reads it, so changing it affects all later copies. It
     * must stay positive. A zero-length read returns 0, never -1, so the copy loop would not reach
     * end of stream.
     */
    public static int bufferSize = 4096;

    /**
     * <p>
     * Copies data from an {@link InputStream} to an {@link OutputStream}
     * using the buffer size specified in {@link StreamUtils#bufferSize}.
     * </p>
     *
     * @param in  The resource to read from.
     * @param out The resource to write to.
     * @throws IOException If reading or writing fails.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        copyWithBuffer(in, out, bufferSize);
    }

    /**
     * <p>
     * Copies data from an {@link InputStream} to an {@link OutputStream}.
     * </p>
     *
     * @param in         The resource to read from.
     * @param bufferSize The buffer size to use during copies.
     * @param out        The resource to write to.
     * @throws IOException If reading or writing fails.
     */
    public static void copyWithBuffer(InputStream in, OutputStream out, int bufferSize) throws IOException {
        // A new buffer per call, so concurrent copies do not share memory.
        byte[] buffer = new byte[bufferSize];

        // Copy from the read stream to the write stream.
        int bytesRead;
        // Only -1 ends the copy. A read of 0 bytes writes nothing and the loop continues. The
        // streams are left open.
        while ((bytesRead = in.read(buffer, 0, bufferSize)) >= 0) {
            out.write(buffer, 0, bytesRead);
        }
    }

    /**
     * Obtains an {@link InputStream} as a {@code byte[]}.
     *
     * @param in The stream to read.
     * @return A {@code byte} array representing everything in the specified stream.
     * @throws IOException If reading fails.
     */
    public static byte[] toByteArray(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        copy(in, bytes);
        return bytes.toByteArray();
    }

    /**
     * <p>
     * Reads the requested number of bytes from an {@link InputStream} or the end of the stream.
     * </p>
     *
     * @param in       The resource to read from.
     * @param readInto The output buffer.
     * @param offset   The offset of the output buffer to start reading into.
     * @param length   The number of bytes to read up to.
     * @return The number of bytes read from the stream.
     * @throws IOException If reading fails.
     */
    public static int readFully(InputStream in,
                                byte[] readInto,
                                int offset,
                                int length) throws IOException {
        // With length 0 the stream is never read and 0 is returned.
        int totalRead = 0;
        while (totalRead < length) {
            // Each read continues after the bytes already read. For example, length 10 with reads
            // of 4 and then 6 fills offsets 0 to 9 and returns 10.
            int read = in.read(readInto, offset + totalRead, length - totalRead);
            // End of stream stops early, so the result can be less than length. Callers must check
            // it.
            if (read < 0) {
                break;
            }

            totalRead += read;
        }

        return totalRead;
    }

}
