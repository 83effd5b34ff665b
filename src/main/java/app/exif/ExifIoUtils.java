/*
 * Provides small static helpers for streams, descriptors and arrays: closing file descriptors and
 * Closeables without checked errors, widening int arrays to long arrays, copying streams whole or
 * by an exact length, and testing byte-array prefixes.
 */
package app.exif;

import android.media.MediaDataSource;
import android.media.MediaMetadataRetriever;
import android.system.ErrnoException;
import android.system.Os;
import android.util.Log;

import java.io.Closeable;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ExifIoUtils {
    /**
     * A failure to close is logged with its errno exception instead of being thrown.
     */
    public static void closeFileDescriptor(FileDescriptor fd) {
        try {
            Os.close(fd);
        } catch (ErrnoException ex) {
            Log.e("ExifInterfaceUtils", "Error closing fd.", ex);
        }
    }

    /**
     * Null is ignored; runtime exceptions still propagate, while checked exceptions from close are
     * dropped.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (RuntimeException rethrown) {
                throw rethrown;
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * An int[] is widened into a new array, a long[] is returned as the same reference, and any
     * other input, including null, gives null.
     */
    public static long[] toLongArray(Object o) {
        if (o instanceof int[]) {
            int[] input = (int[]) o;
            long[] result = new long[input.length];
            for (int i = 0; i < input.length; i++) {
                result[i] = input[i];
            }
            return result;
        } else if (o instanceof long[]) {
            return (long[]) o;
        }
        return null;
    }

    /**
     * Copies until read returns -1 and returns the byte total; the count is an int, so totals past
     * Integer.MAX_VALUE wrap.
     */
    public static int copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count = 0;
        while (true) {
            int bytesRead = in.read(buffer);
            if (bytesRead != -1) {
                count += bytesRead;
                out.write(buffer, 0, bytesRead);
            } else {
                return count;
            }
        }
    }

    /**
     * Each read must fill exactly min(remaining, 8192) bytes, or an IOException is thrown, even
     * for a short read before the end of the stream. Example: 10000 bytes needs reads of 8192 and
     * then 1808; zero or negative amounts copy nothing.
     */
    public static void copyExactly(InputStream in, OutputStream out, int amountToCopy) throws IOException {
        byte[] buffer = new byte[8192];
        while (amountToCopy > 0) {
            int bytesRead = in.read(buffer, 0, Math.min(amountToCopy, 8192));
            if (bytesRead == Math.min(amountToCopy, 8192)) {
                amountToCopy -= bytesRead;
                out.write(buffer, 0, bytesRead);
            } else {
                throw new IOException("Failed to copy the given amount of bytes from the inputstream to the output stream.");
            }
        }
    }

    public static class MediaRetrieverHelper {
        public static void setDataSource(MediaMetadataRetriever retriever, MediaDataSource dataSource) {
            retriever.setDataSource(dataSource);
        }
    }

    /**
     * Null on either side gives false, and an empty val gives true for any non-null cur.
     */
    public static boolean startsWith(byte[] cur, byte[] val) {
        if (cur == null || val == null) {
            return false;
        }
        if (cur.length < val.length) {
            return false;
        }
        for (int i = 0; i < val.length; i++) {
            if (cur[i] != val[i]) {
                return false;
            }
        }
        return true;
    }

}
