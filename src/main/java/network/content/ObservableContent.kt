/*
 * Wraps an outgoing request body so it is always served as a readable channel, while length, type
 * and headers pass straight through from the wrapped content. readFrom converts the delegate into
 * a ByteReadChannel and passes it, with the call context, length and listener, to a_2.a.
 */
package network.content

import ez.a_2
import io.ktor.client.call.UnsupportedContentTypeException
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.content.OutgoingContent
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.writer
import kotlinx.coroutines.GlobalScope
import kotlin.coroutines.CoroutineContext
import network.body.fromBytes

internal class ObservableContent(
    private val delegate: OutgoingContent,
    private val callContext: CoroutineContext,
    private val listener: ProgressListener
) : OutgoingContent.ReadChannelContent() {
    override val contentLength: Long? get() = delegate.contentLength

    override val contentType: ContentType? get() = delegate.contentType

    override val headers: Headers get() = delegate.headers

    override fun readFrom(): ByteReadChannel =
        a_2.a(getContent(delegate), callContext, contentLength, listener)

    /**
     * Wrappers are unwrapped recursively. Protocol-upgrade bodies cannot become a channel and
     * throw. Write-channel bodies run in a writer coroutine on the call context, and that writer's
     * channel is returned.
     */
    private fun getContent(delegate: OutgoingContent): ByteReadChannel = when (delegate) {
        is OutgoingContent.ContentWrapper -> getContent(delegate.delegate())
        is OutgoingContent.ByteArrayContent -> fromBytes(delegate.bytes())
        is OutgoingContent.ProtocolUpgrade -> throw UnsupportedContentTypeException(delegate)
        is OutgoingContent.NoContent -> ByteReadChannel.Empty
        is OutgoingContent.ReadChannelContent -> delegate.readFrom()
        is OutgoingContent.WriteChannelContent -> GlobalScope.writer(callContext, autoFlush = true) {
            delegate.writeTo(channel)
        }.channel
    }
}
