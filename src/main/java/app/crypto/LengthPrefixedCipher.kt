package app.crypto

import java.io.InputStream
import java.io.OutputStream

// Stream format: [iv size byte][iv][low byte of the ciphertext size][ciphertext to the end];
// the plaintext is prefixed with the IV before encryption
class LengthPrefixedCipher(
    val cipherProvider: CipherProvider
) {

    /**
     * Returns only the ciphertext and closes outputStream.
     */
    fun encryptTo(
        bytes: ByteArray,
        outputStream: OutputStream
    ): ByteArray {

        val encryptCipher = cipherProvider.getEncryptCipher()
        val iv = encryptCipher.iv
        // The IV is encrypted too, as a plaintext prefix. For example, a 16-byte IV plus 10 data
        // bytes gives 26 bytes, padded to 32 bytes of ciphertext.
        val prefixedData = iv + bytes
        val encrypted = encryptCipher.doFinal(prefixedData)

        outputStream.use { stream ->
            stream.write(encryptCipher.iv.size)
            stream.write(encryptCipher.iv)
            stream.write(encrypted.size)
            stream.write(encrypted)
        }

        return encrypted
    }

    fun decryptFrom(
        inputStream: InputStream
    ): ByteArray {
        inputStream.use { stream ->
            val ivSize = stream.read()
            val iv = ByteArray(ivSize)
            readFully(stream, iv)

            // The size byte holds only the low byte of a longer ciphertext, so the ciphertext is
            // read to the end of the stream.
            stream.read()
            val remainingData = stream.readBytes()

            val cipher = cipherProvider.getDecryptCipher(iv)
            val decrypted = cipher.doFinal(remainingData)
            // Drops the first ivSize bytes, the IV copy prepended during encryption.
            return decrypted.asList().subList(ivSize, decrypted.size).toByteArray()
        }
    }

    private fun readFully(stream: InputStream, buffer: ByteArray) {
        var offset = 0
        while (offset < buffer.size) {
            val count = stream.read(buffer, offset, buffer.size - offset)
            if (count < 0) break
            offset += count
        }
    }
}
