/*
 * Turns a list of strings into Base64 text of its Java-serialized form, and decodes such text back
 * into a list of strings.
 */
package app.codec

import android.util.Base64
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectOutputStream

class Base64ListCodec : ListCodec {
    override fun decodeList(listString: String): List<String> {
        val data: ByteArray = Base64.decode(listString, Base64.DEFAULT)
        val ois = FilteredObjectInputStream(ByteArrayInputStream(data))
        // Throws ClassCastException if the decoded object is not a List; elements that are not
        // Strings are dropped.
        return (ois.readObject() as List<*>).filterIsInstance<String>()
    }

    override fun encodeList(list: List<String>): String {
        val baos = ByteArrayOutputStream()
        val oos = ObjectOutputStream(baos)
        oos.writeObject(list)
        oos.flush()

        return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT)
    }
}
