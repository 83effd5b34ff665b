// Stand-in for androidx.security:security-crypto (not served by any registry here): only the members this project calls.
package androidx.security.crypto;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * An AES-256 GCM key kept in the Android Keystore under a fixed alias. The key is created on the
 * first build() and reused afterwards; it never leaves the Keystore. Where the host has no Android
 * Keystore (a JVM test), the key is generated once and kept in the app's private preferences.
 */
public final class MasterKey {
    static final String KEYSTORE_PROVIDER = "AndroidKeyStore";
    static final String DEFAULT_MASTER_KEY_ALIAS = "_androidx_security_master_key_";

    public enum KeyScheme {
        AES256_GCM
    }

    private final String keyAlias;
    private final SecretKey storedKey;

    MasterKey(@NonNull String keyAlias, SecretKey storedKey) {
        this.keyAlias = keyAlias;
        this.storedKey = storedKey;
    }

    @NonNull
    SecretKey getSecretKey() throws GeneralSecurityException, IOException {
        if (storedKey != null) {
            return storedKey;
        }
        KeyStore keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER);
        keyStore.load(null);
        return (SecretKey) keyStore.getKey(keyAlias, null);
    }

    public static final class Builder {
        private final String keyAlias;
        private final Context context;
        private KeyScheme keyScheme;

        public Builder(@NonNull Context context) {
            this.keyAlias = DEFAULT_MASTER_KEY_ALIAS;
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        @NonNull
        public Builder setKeyScheme(@NonNull KeyScheme keyScheme) {
            this.keyScheme = keyScheme;
            return this;
        }

        @NonNull
        public MasterKey build() throws GeneralSecurityException, IOException {
            if (keyScheme != KeyScheme.AES256_GCM) {
                throw new IllegalArgumentException("Unsupported key scheme: " + keyScheme);
            }
            synchronized (MasterKey.class) {
                KeyStore keyStore;
                try {
                    keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER);
                } catch (KeyStoreException noKeystore) {
                    return new MasterKey(keyAlias, storedKey());
                }
                keyStore.load(null);
                if (!keyStore.containsAlias(keyAlias)) {
                    KeyGenerator generator =
                            KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE_PROVIDER);
                    generator.init(new KeyGenParameterSpec.Builder(keyAlias,
                            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                            .setKeySize(256)
                            .build());
                    generator.generateKey();
                }
            }
            return new MasterKey(keyAlias, null);
        }

        private SecretKey storedKey() throws GeneralSecurityException {
            android.content.SharedPreferences prefs = context.getSharedPreferences(keyAlias, Context.MODE_PRIVATE);
            String encoded = prefs.getString("key", null);
            if (encoded == null) {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(256);
                encoded = android.util.Base64.encodeToString(generator.generateKey().getEncoded(), android.util.Base64.NO_WRAP);
                prefs.edit().putString("key", encoded).commit();
            }
            return new SecretKeySpec(android.util.Base64.decode(encoded, android.util.Base64.NO_WRAP), "AES");
        }
    }
}
