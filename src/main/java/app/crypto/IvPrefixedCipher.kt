/*
 * Encrypts a byte array and writes it to a stream after a one-byte IV length and the IV, then
 * reads that layout back to decrypt; both methods close the stream they are given.
 */
package app.crypto

import java.io.DataInputStream
import java.io.InputStream
import java.io.OutputStream

// Stream format: [iv size byte][iv][ciphertext until end of stream]
class IvPrefixedCipher(
    val cipherProvider: CipherProvider
) {

    fun encryptTo(
        bytes: ByteArray,
        outputStream: OutputStream
    ): ByteArray {

        val encryptCipher = cipherProvider.getEncryptCipher()
        val encrypted = encryptCipher.doFinal(bytes)

        outputStream.use { stream ->
            stream.write(encryptCipher.iv.size)
            stream.write(encryptCipher.iv)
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
            DataInputStream(stream).readFully(iv)

            val remainingData = stream.readBytes()

            val cipher = cipherProvider.getDecryptCipher(iv)
            return cipher.doFinal(remainingData)
        }
    }
}
