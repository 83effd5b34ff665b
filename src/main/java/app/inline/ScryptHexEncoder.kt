package app.inline

/**
 * Derives an scrypt key and encodes the resulting byte array as a hex String.
 */
object ScryptHexEncoder {
    /**
     * Two lowercase hex digits per byte; a negative byte wraps, so -1 gives "ff".
     */
    fun toHex(b: Byte): CharSequence {
        return String.format("%02x", b)
    }

    fun hashPassword(password: String, salt: String, n: Int, r: Int, p: Int, dkLen: Int): String {
        val passwordBytes = password.toByteArray(Charsets.UTF_8)
        val saltBytes = salt.toByteArray(Charsets.UTF_8)
        val derivedBytes = Scrypt.generate(passwordBytes, saltBytes, n, r, p, dkLen)
        // The result is always twice dkLen characters long.
        return derivedBytes.joinToString("", transform = ::toHex)
    }
}
