/*
 * Converts a JWS-style ECDSA signature, where r and s are stored back to back at fixed width, into
 * the DER form of a SEQUENCE of two INTEGERs. The algorithm name is checked in the constructor,
 * and it sets both the width of each component and the curve name. toDerSignature splits the raw
 * bytes, and encodeSequence, encodeInteger and encodeLength then build the tag-length-value bytes
 * from the inside out.
 */
package cloud.altaria

class EcdsaSignature(val rawSignature: ByteArray, algName: String) {
    /**
     * Any name other than the three listed makes construction throw, so an instance always has a
     * known algorithm.
     */
    val algorithm: EcAlgorithm = when (algName) {
        "ES256" -> EcAlgorithm.ES256
        "ES384" -> EcAlgorithm.ES384
        "ES512" -> EcAlgorithm.ES512
        else -> throw IllegalArgumentException("Unsupported algorithm: $algName")
    }

    enum class EcAlgorithm(val value: String) {
        ES256("ES256"),
        ES384("ES384"),
        ES512("ES512")
    }

    private fun encodeSequence(range1: ByteArray, range2: ByteArray): ByteArray {
        val value = encodeInteger(range1) + encodeInteger(range2)
        val head = byteArrayOf(0x30) + encodeLength(value.size)
        return head + value
    }

    /**
     * For input 00 00 85 the zeros are stripped to 85. Its high bit is set, so a 00 byte is added
     * and the result is 02 02 00 85.
     */
    private fun encodeInteger(toEncode: ByteArray): ByteArray {
        // Strip redundant leading zeros, keeping at least one byte
        var start = 0
        while (start < toEncode.size - 1 && toEncode[start] == 0.toByte()) start++
        val value = toEncode.copyOfRange(start, toEncode.size)
        // Add leading zero if MSB is set to ensure the integer is treated as positive
        val prefix = if (value[0].toInt() and 0x80 != 0) byteArrayOf(0x00) else byteArrayOf()
        val head = byteArrayOf(0x02) +
            encodeLength(prefix.size + value.size) +
            prefix
        return head + value
    }

    private fun encodeLength(length: Int): ByteArray {
        return when {
            length < 128 -> byteArrayOf(length.toByte())
            else -> {
                // Long form
                val size = (32 - Integer.numberOfLeadingZeros(length)) / 8
                val bytes = ByteArray(size)
                for (i in 0 until size) {
                    bytes[i] = ((length shr ((size - 1 - i) * 8)) and 0xFF).toByte()
                }
                byteArrayOf(((0x80 or size).toByte())) + bytes
            }
        }
    }

    private fun getFieldSizeBits(): Int = when (algorithm) {
        EcAlgorithm.ES256 -> 256
        EcAlgorithm.ES384 -> 384
        // P-521 uses 521 bits, so each component is (521+7)/8 = 66 bytes rather than 64.
        EcAlgorithm.ES512 -> 521
    }

    private fun getComponentLength(): Int = (getFieldSizeBits() + 7) / 8

    fun getCurveName(): String = when (algorithm) {
        EcAlgorithm.ES256 -> "secp256r1"
        EcAlgorithm.ES384 -> "secp384r1"
        EcAlgorithm.ES512 -> "secp521r1"
    }

    fun toDerSignature(): ByteArray{
        val r = rawSignature.copyOfRange(0, getComponentLength())
        // s takes every byte after r, so its width is not checked against the component length.
        val s = rawSignature.copyOfRange(getComponentLength(), rawSignature.size)
        return encodeSequence(r, s)
    }
}
