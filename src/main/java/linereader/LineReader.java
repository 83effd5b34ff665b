package linereader;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

/**
 * Reads lines ending in "\n" or "\r\n", without the terminator. For "ab\r\n" it returns "ab".
 * readLine and close both lock on the stream.
 */
public class LineReader implements Closeable {

    public final InputStream stream;
    public byte[] buf;
    public int pos;
    public int end;
    public final Charset charset;

    public LineReader(InputStream in, Charset charset) {
        this(in, 8192, charset);
    }

    public LineReader(InputStream in, int capacity, Charset charset) {
        if (in == null || charset == null) {
            throw null;
        }
        if (capacity <= 0) {
            throw new IllegalArgumentException("capacity <= 0");
        }
        // Only Charsets2.SUPPORTED_CHARSET is accepted.
        if (!(charset.equals(Charsets2.SUPPORTED_CHARSET))) {
            throw new IllegalArgumentException("Unsupported encoding");
        }

        this.stream = in;
        this.charset = charset;
        this.buf = new byte[capacity];
    }

    /**
     * Refills the whole buffer from the start. End of stream raises EOFException instead of
     * returning a count.
     */
    public final void fill() throws IOException {
        int result = this.stream.read(this.buf, 0, this.buf.length);
        if (result == -1)
            throw new EOFException();
        this.pos = 0;
        this.end = result;
    }

    public boolean isEof() {
        return this.end == -1;
    }

    @Override
    public void close() throws IOException {
        // A null buf marks the reader closed, so a second close does nothing.
        synchronized (this.stream) {
            if (this.buf != null) {
                this.buf = null;
                this.stream.close();
            }
        }
    }

    public String readLine() throws IOException {
        synchronized (this.stream) {
            if (this.buf == null) {
                throw new IOException("LineReader is closed");
            }

            // Read more input data if buffer is already exhausted
            if (this.pos >= this.end)
                fill();

            // Fast path: the line ends inside the current buffer. A "\r" just before the "\n" is
            // dropped only if it is also in this buffer.
            for (int i = this.pos; i != this.end; ++i) {
                // We've found the '\n'
                if (this.buf[i] == (byte) 0x0a) {
                    // We've found '\r\n' => skip the '\r' char
                    int beginOffset = this.pos;
                    int endOffset = i;
                    if (i != beginOffset && this.buf[i - 1] == '\r') {
                        endOffset = i - 1;
                    }

                    String res = new String(this.buf, beginOffset, endOffset - beginOffset,
                            charset.name());
                    this.pos = i + 1;
                    return res;
                }
            }

            // The line spans refills. Bytes collect here, and toString drops one trailing "\r"
            // split off from its "\n".
            ByteArrayOutputStream out = new ByteArrayOutputStream(this.end - this.pos + 80) {
                @Override
                public String toString() {
                    int length = (this.count > 0
                            && this.buf[this.count - 1] == '\r' ? this.count - 1
                            : this.count);
                    try {
                        return new String(this.buf, 0, length, charset.name());
                    } catch (UnsupportedEncodingException e) {
                        throw new AssertionError(e); // Since we control the
                        // charset this will never
                        // happen.
                    }
                }
            };

            // Appends what is left and refills until a "\n" appears. If the stream ends first,
            // EOFException propagates and the partial line is not returned.
            while (true) {
                out.write(this.buf, this.pos, this.end - this.pos);
                // Mark unterminated line in case fill throws EOFException or
                // IOException.
                this.end = -1;
                fill();
                for (int i = this.pos; i != this.end; ++i) {
                    if (this.buf[i] == '\n') {
                        if (i != this.pos)
                            out.write(this.buf, this.pos, i - this.pos);
                        this.pos = i + 1;
                        return out.toString();
                    }
                }
            }
        }
    }

}
