package app.codec

/**
 * Turns a list of strings into one string and back.
 */
interface ListCodec {
    fun decodeList(listString: String): List<String>

    fun encodeList(list: List<String>): String
}
