/*
 * Supplies AES/CBC/PKCS7 ciphers keyed by one key held in the Android Keystore under a fixed
 * alias. Both cipher getters load the key through up to three attempts, and loadKey generates a
 * key when none is stored. If all attempts throw, the getter deletes the alias, runs the caller's
 * cleanup callback and then generates a fresh key before it initialises the cipher.
 */
package app.crypto

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import com.bd.android.shared.BDUtils
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec

class AesCipherProvider(
    private val dataStoreCleanupCallback: () -> Unit
) : CipherProvider {

    companion object {
        private const val KEYSTORE_ALIAS = "TriunghiulBermudelorIasiClujBucuresti"
        private const val TAG = "AesCipherProvider"
    }

    /**
     * load(null) must run before any getEntry or deleteEntry call, because the AndroidKeyStore
     * takes no stream or password.
     */
    private val keyStore = KeyStore.getInstance("AndroidKeyStore").apply {
        load(null)
    }

    override fun getEncryptCipher(): Cipher {
        val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
        val key = loadKeyWithRetries()
        if (key != null) {
            // No IV is passed and randomized encryption is required, so the cipher picks a random
            // IV, which callers read from cipher.iv.
            cipher.init(Cipher.ENCRYPT_MODE, key)
        } else {
            BDUtils.logDebugDebug(TAG, "Unable to retrieve key for encryption, creating a new one")
            deleteKey()
            dataStoreCleanupCallback.invoke()
            val newKey = generateKey()
            cipher.init(Cipher.ENCRYPT_MODE, newKey)
        }
        return cipher
    }

    override fun getDecryptCipher(iv: ByteArray): Cipher {
        val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
        val key = loadKeyWithRetries()
        if (key != null) {
            cipher.init(Cipher.DECRYPT_MODE, key, IvParameterSpec(iv))
        } else {
            BDUtils.logDebugDebug(TAG, "Unable to retrieve key for decryption, creating a new one")
            deleteKey()
            dataStoreCleanupCallback.invoke()
            val newKey = generateKey()
            cipher.init(Cipher.DECRYPT_MODE, newKey, IvParameterSpec(iv))
        }
        return cipher
    }

    private fun generateKey(): SecretKey {
        val keyGenerator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            "AndroidKeyStore"
        )
        val parameterSpec = KeyGenParameterSpec.Builder(
            KEYSTORE_ALIAS,
            KeyProperties.PURPOSE_DECRYPT or KeyProperties.PURPOSE_ENCRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
            .setUserAuthenticationRequired(false)
            .setRandomizedEncryptionRequired(true)
            .build()
        keyGenerator.init(parameterSpec)
        return keyGenerator.generateKey()
    }

    private fun deleteKey() {
        keyStore.deleteEntry(KEYSTORE_ALIAS)
    }

    // Returns the stored key, or generates a new one when none is stored
    @Throws(Exception::class)
    private fun loadKey(): SecretKey? {
        // An entry that is missing or is not a secret key casts to null, and that null falls
        // through to generateKey.
        val key = keyStore.getEntry(KEYSTORE_ALIAS, null)
            as? KeyStore.SecretKeyEntry
        return key?.secretKey ?: generateKey()
    }

    private fun loadKeyWithRetries(): SecretKey? {
        // attempt runs from 0 to 2, so the log reads 0 / 3 to 2 / 3; the first success returns
        // straight out of loadKeyWithRetries.
        repeat(3) { attempt ->
            try {
                return loadKey()
            } catch (ex: Exception) {
                BDUtils.logDebugDebug(TAG, "Unable to retrieve key attempt $attempt / 3, exception -> $ex")
            }
        }
        return null
    }
}
