package app.parsing;

import com.drew.lang.BufferBoundsException;

import java.io.IOException;

/**
 * Uses a <code>byte[]</code> as the source of its data.
 */
public class ByteArrayReader extends RandomAccessReader
{
    /**
     * The sequence of bytes in the file being analyze.
     */
    public final byte[] bytes;

    /**
     * The offset within the byte array at which this reader's data begins.
     */
    public final int offset;

    /**
     * Constructs a new reader whose first byte is at position zero in the data sequence.
     *
     * @param bytes sequence of bytes from which values will be read.
     */
    public ByteArrayReader(byte[] bytes)
    {
        this(bytes, 0);
    }

    /**
     * Constructs a new reader.
     *
     * @param bytes  sequence of bytes from which values will be read.
     * @param offset The offset (0-based) within the underlying byte array where this reader is permitted to begin.
     */
    public ByteArrayReader(byte[] bytes, int offset)
    {
        if (bytes == null)
            throw new NullPointerException();
        // An offset past the end is not rejected here. It gives a negative length, so every later
        // access fails validation.
        if (offset < 0)
            throw new IllegalArgumentException("Must be zero or greater");
        this.bytes = bytes;
        this.offset = offset;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getLength()
    {
        // Example: 10 bytes at offset 4 gives length 6, so valid indexes are 0 to 5.
        return bytes.length - offset;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void validateAccess(int index, int count) throws IOException
    {
        // The exception reports the absolute index and the full array length, not values relative
        // to the offset.
        if (!isValidRange(index, count))
            throw new BufferBoundsException(toAbsoluteIndex(index), count, bytes.length);
    }

    public boolean isValidRange(int index, int count) throws IOException
    {
        // The long cast stops index + count from overflowing int. A count of 0 passes at any index
        // from 0 up to the length.
        return count >= 0 && index >= 0 && (long)index + count - 1 < getLength();
    }

    public int toAbsoluteIndex(int index)
    {
        return index + offset;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte getByte(int index) throws IOException
    {
        validateAccess(index, 1);
        // The index is relative to the reader and is shifted by the offset.
        return bytes[index + offset];
    }

    @Override
    public byte[] getBytes(int index, int count) throws IOException
    {
        validateAccess(index, count);

        // Copy the relevant section of bytes
        int newIndex = index + offset;
        byte[] newBytes = new byte[count];
        System.arraycopy(bytes, newIndex, newBytes, 0, count);
        return newBytes;
    }
}
