/*
 * Builds the binary request formats sent to the cloud. packMessages joins a product token and any
 * number of query buffers into one length-prefixed little-endian message, and buildFrame wraps a
 * payload in a typed frame that starts with the magic header.
 */
package cloud.brasalor;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@SuppressWarnings("WeakerAccess")
public class CloudPacker { // request packers

    /**
     * Written at the start of every frame; its length sets the frame header size.
     */
    public static final byte[] magicHeader = "FALX".getBytes();
    private static final short frameTypeBinary = 0x1003;
    private static final short frameTypeJson = 0x1001;
    private static final short frameTypeHash = 0x1002;

    /**
     * Layout: magic, a fixed 4-byte int, a 2-byte type, a 4-byte data length, then the data, all
     * little-endian. The header is the magic plus 10 bytes, so 5 data bytes give a 19-byte frame.
     */
    public static byte[] buildFrame(short frameType, byte[] data) {
        byte[] b = new byte[magicHeader.length + 10 + data.length];
        ByteBuffer byteBuffer = ByteBuffer.wrap(b);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        byteBuffer.put(magicHeader);
        byteBuffer.putInt(0x00010000);
        byteBuffer.putShort(frameType);
        byteBuffer.putInt(data.length);
        byteBuffer.put(data);
        return b;
    }

    /**
     * 4099 is 0x1003, the frame type named binary; the next two methods use 0x1001 and 0x1002.
     */
    public static byte[] frameType4099(byte[] data) {
        return buildFrame(frameTypeBinary, data);
    }

    public static byte[] frameType4097(byte[] data) {
        return buildFrame(frameTypeJson, data);
    }

    public static byte[] frameType4098(byte[] data) {
        return buildFrame(frameTypeHash, data);
    }

    /**
     * Returns an empty array for a null or empty queue.
     */
    public static byte[] packMessages(byte[] productToken, byte[][] queryQueue) throws IOException {
        if (queryQueue == null || queryQueue.length == 0) {
            return new byte[0];
        }
        // Message format
        //
        // 4 bytes - reserved
        // fullMessageLength - 4 bytes
        // messageLength - 2 bytes
        // message - byte[]
        // (4 bytes subBufferLength - byte[] subBuffer)+

        int messageLength = 0;
        // 10 fixed bytes: 4 reserved, 4 total length, 2 token length. Example: a 16-byte token
        // with queries of 20 and 30 bytes gives 26 + 24 + 34 = 84 bytes.
        messageLength += productToken.length + 10;
        for (byte[] subConstrBuffer : queryQueue) {
            messageLength += subConstrBuffer.length + 4;
        }

        byte[] buffer = new byte[messageLength];
        ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        byteBuffer.putInt(0x00000000);
        // The stored total includes these header bytes themselves.
        byteBuffer.putInt(messageLength);

        byteBuffer.putShort((short) productToken.length);
        byteBuffer.put(productToken);

        for (byte[] currentConstruct : queryQueue) {
            byteBuffer.putInt(currentConstruct.length);
            byteBuffer.put(currentConstruct);
        }

        return buffer;
    }
}
