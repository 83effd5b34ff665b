package network.body

import d40.a_2
import d40.q_2
import io.ktor.utils.io.ByteReadChannel
import network.body.x_2

fun fromSource(source: q_2): ByteReadChannel = x_2(source)

/**
 * Reads from offset up to offset + length, exclusive. For example, offset 2 and length 3 give
 * indices 2, 3 and 4.
 */
fun fromBytes(
    content: ByteArray, offset: Int = 0, length: Int = content.size
): ByteReadChannel {
    val buffer = a_2()
    // The third argument is the end index, not the byte count.
    buffer.write(content, offset, length + offset)
    return fromSource(buffer)
}
