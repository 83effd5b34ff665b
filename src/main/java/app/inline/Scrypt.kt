package app.inline

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * scrypt key derivation (RFC 7914), with PBKDF2-HMAC-SHA256 and the Salsa20/8 core.
 * Same arguments as BouncyCastle's SCrypt.generate, which is not on this build's class path.
 */
object Scrypt {
    /**
     * Derives [dkLen] bytes from [passwd] and [salt]. [n] (cost) must be a power of two above 1;
     * memory use is about 128 * n * r bytes.
     */
    fun generate(passwd: ByteArray, salt: ByteArray, n: Int, r: Int, p: Int, dkLen: Int): ByteArray {
        require(n > 1 && n and (n - 1) == 0) { "Cost parameter N must be > 1 and a power of 2" }
        require(r > 0 && p > 0 && dkLen > 0) { "r, p and dkLen must be positive" }
        val blockLen = 128 * r
        val b = pbkdf2(passwd, salt, p * blockLen)
        val x = IntArray(32 * r)
        val v = IntArray(32 * r * n)
        for (i in 0 until p) {
            roMix(b, i * blockLen, r, n, x, v)
        }
        return pbkdf2(passwd, b, dkLen)
    }

    /** PBKDF2-HMAC-SHA256 with one iteration, as scrypt uses it. */
    private fun pbkdf2(passwd: ByteArray, salt: ByteArray, dkLen: Int): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        // An empty password is a valid key here; SecretKeySpec refuses empty arrays.
        mac.init(if (passwd.isEmpty()) EmptyKey else SecretKeySpec(passwd, "HmacSHA256"))
        val out = ByteArray(dkLen)
        var block = 1
        var offset = 0
        while (offset < dkLen) {
            mac.update(salt)
            mac.update(byteArrayOf((block ushr 24).toByte(), (block ushr 16).toByte(), (block ushr 8).toByte(), block.toByte()))
            val u = mac.doFinal()
            val len = minOf(u.size, dkLen - offset)
            System.arraycopy(u, 0, out, offset, len)
            offset += len
            block++
        }
        return out
    }

    private object EmptyKey : javax.crypto.SecretKey {
        private fun readResolve(): Any = EmptyKey
        override fun getAlgorithm() = "HmacSHA256"
        override fun getFormat() = "RAW"
        override fun getEncoded() = ByteArray(0)
    }

    private fun roMix(b: ByteArray, offset: Int, r: Int, n: Int, x: IntArray, v: IntArray) {
        val words = 32 * r
        for (k in 0 until words) {
            val j = offset + k * 4
            x[k] = (b[j].toInt() and 0xff) or ((b[j + 1].toInt() and 0xff) shl 8) or
                ((b[j + 2].toInt() and 0xff) shl 16) or ((b[j + 3].toInt() and 0xff) shl 24)
        }
        val y = IntArray(words)
        for (i in 0 until n) {
            System.arraycopy(x, 0, v, i * words, words)
            blockMix(x, y, r)
        }
        for (i in 0 until n) {
            // Integerify: the first word of the last 64-byte block, reduced mod n.
            val j = x[(2 * r - 1) * 16] and (n - 1)
            for (k in 0 until words) x[k] = x[k] xor v[j * words + k]
            blockMix(x, y, r)
        }
        for (k in 0 until words) {
            val j = offset + k * 4
            b[j] = x[k].toByte()
            b[j + 1] = (x[k] ushr 8).toByte()
            b[j + 2] = (x[k] ushr 16).toByte()
            b[j + 3] = (x[k] ushr 24).toByte()
        }
    }

    /** BlockMix over 2r 16-word blocks of [b], using [y] as scratch; the result is left in [b]. */
    private fun blockMix(b: IntArray, y: IntArray, r: Int) {
        val t = b.copyOfRange((2 * r - 1) * 16, 2 * r * 16)
        for (i in 0 until 2 * r) {
            for (k in 0 until 16) t[k] = t[k] xor b[i * 16 + k]
            salsa208(t)
            // Even blocks go to the first half, odd blocks to the second.
            val dest = (i / 2 + (i % 2) * r) * 16
            System.arraycopy(t, 0, y, dest, 16)
        }
        System.arraycopy(y, 0, b, 0, 32 * r)
    }

    private fun salsa208(b: IntArray) {
        val x = b.copyOf()
        for (round in 0 until 4) {
            x[4] = x[4] xor Integer.rotateLeft(x[0] + x[12], 7); x[8] = x[8] xor Integer.rotateLeft(x[4] + x[0], 9)
            x[12] = x[12] xor Integer.rotateLeft(x[8] + x[4], 13); x[0] = x[0] xor Integer.rotateLeft(x[12] + x[8], 18)
            x[9] = x[9] xor Integer.rotateLeft(x[5] + x[1], 7); x[13] = x[13] xor Integer.rotateLeft(x[9] + x[5], 9)
            x[1] = x[1] xor Integer.rotateLeft(x[13] + x[9], 13); x[5] = x[5] xor Integer.rotateLeft(x[1] + x[13], 18)
            x[14] = x[14] xor Integer.rotateLeft(x[10] + x[6], 7); x[2] = x[2] xor Integer.rotateLeft(x[14] + x[10], 9)
            x[6] = x[6] xor Integer.rotateLeft(x[2] + x[14], 13); x[10] = x[10] xor Integer.rotateLeft(x[6] + x[2], 18)
            x[3] = x[3] xor Integer.rotateLeft(x[15] + x[11], 7); x[7] = x[7] xor Integer.rotateLeft(x[3] + x[15], 9)
            x[11] = x[11] xor Integer.rotateLeft(x[7] + x[3], 13); x[15] = x[15] xor Integer.rotateLeft(x[11] + x[7], 18)
            x[1] = x[1] xor Integer.rotateLeft(x[0] + x[3], 7); x[2] = x[2] xor Integer.rotateLeft(x[1] + x[0], 9)
            x[3] = x[3] xor Integer.rotateLeft(x[2] + x[1], 13); x[0] = x[0] xor Integer.rotateLeft(x[3] + x[2], 18)
            x[6] = x[6] xor Integer.rotateLeft(x[5] + x[4], 7); x[7] = x[7] xor Integer.rotateLeft(x[6] + x[5], 9)
            x[4] = x[4] xor Integer.rotateLeft(x[7] + x[6], 13); x[5] = x[5] xor Integer.rotateLeft(x[4] + x[7], 18)
            x[11] = x[11] xor Integer.rotateLeft(x[10] + x[9], 7); x[8] = x[8] xor Integer.rotateLeft(x[11] + x[10], 9)
            x[9] = x[9] xor Integer.rotateLeft(x[8] + x[11], 13); x[10] = x[10] xor Integer.rotateLeft(x[9] + x[8], 18)
            x[12] = x[12] xor Integer.rotateLeft(x[15] + x[14], 7); x[13] = x[13] xor Integer.rotateLeft(x[12] + x[15], 9)
            x[14] = x[14] xor Integer.rotateLeft(x[13] + x[12], 13); x[15] = x[15] xor Integer.rotateLeft(x[14] + x[13], 18)
        }
        for (k in 0 until 16) b[k] += x[k]
    }
}
