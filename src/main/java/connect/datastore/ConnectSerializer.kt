package connect.datastore

import androidx.datastore.core.CorruptionException
import androidx.datastore.core.Serializer
import app.crypto.IvPrefixedCipher
import com.bd.android.connect.ConnectSource
import java.io.InputStream
import java.io.OutputStream

/** Reads and writes the connect source of connect.pb, encrypted in the IV-prefixed format. */
class ConnectSerializer(private val cipher: IvPrefixedCipher) : Serializer<ConnectSource> {
    override val defaultValue: ConnectSource = ConnectSource.getDefaultInstance()

    override suspend fun readFrom(input: InputStream): ConnectSource = try {
        ConnectSource.parseFrom(cipher.decryptFrom(input))
    } catch (e: Exception) {
        throw CorruptionException("Cannot read the connect source", e)
    }

    override suspend fun writeTo(t: ConnectSource, output: OutputStream) {
        cipher.encryptTo(t.toByteArray(), output)
    }
}
