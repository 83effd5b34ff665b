package connect.datastore

import androidx.datastore.core.CorruptionException
import androidx.datastore.core.Serializer
import app.crypto.LengthPrefixedCipher
import com.bd.android.connect.ConnectSource
import java.io.InputStream
import java.io.OutputStream

/** Reads and writes the connect source of the old connect_source.pb, in the length-prefixed format. */
class ConnectSourceSerializer(private val cipher: LengthPrefixedCipher) : Serializer<ConnectSource> {
    override val defaultValue: ConnectSource = ConnectSource.getDefaultInstance()

    override suspend fun readFrom(input: InputStream): ConnectSource = try {
        ConnectSource.parseFrom(cipher.decryptFrom(input))
    } catch (e: Exception) {
        throw CorruptionException("Cannot read the old connect source", e)
    }

    override suspend fun writeTo(t: ConnectSource, output: OutputStream) {
        cipher.encryptTo(t.toByteArray(), output)
    }
}
