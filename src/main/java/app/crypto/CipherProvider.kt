/*
 * Contract for getting encrypt ciphers and decrypt ciphers set up with a given IV.
 */
package app.crypto

import javax.crypto.Cipher

interface CipherProvider {

    fun getEncryptCipher(): Cipher

    fun getDecryptCipher(iv: ByteArray): Cipher
}
