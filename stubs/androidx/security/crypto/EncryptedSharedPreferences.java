// Stand-in for androidx.security:security-crypto (not served by any registry here): only the members this project calls.
package androidx.security.crypto;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * SharedPreferences whose entry names and values are both encrypted. A random data keyset (a name
 * key, a name MAC key and a value key) is kept in the same file, wrapped by the {@link MasterKey}.
 * Names are encrypted deterministically (AES-GCM with an IV taken from an HMAC of the name), so a
 * name always maps to the same stored entry; values use AES-GCM with a random IV and the stored
 * name as associated data.
 */
public final class EncryptedSharedPreferences implements SharedPreferences {

    public enum PrefKeyEncryptionScheme {
        AES256_SIV
    }

    public enum PrefValueEncryptionScheme {
        AES256_GCM
    }

    private static final String KEYSET_ENTRY = "__encrypted_prefs_keyset__";
    private static final int IV_SIZE = 12;
    private static final int TAG_BITS = 128;
    private static final byte TYPE_STRING = 1;
    private static final byte TYPE_STRING_SET = 2;
    private static final byte TYPE_INT = 3;
    private static final byte TYPE_LONG = 4;
    private static final byte TYPE_FLOAT = 5;
    private static final byte TYPE_BOOLEAN = 6;

    private final SharedPreferences prefs;
    private final SecretKeySpec nameKey;
    private final SecretKeySpec nameMacKey;
    private final SecretKeySpec valueKey;
    private final SecureRandom random = new SecureRandom();
    private final Map<OnSharedPreferenceChangeListener, OnSharedPreferenceChangeListener> listeners =
            new WeakHashMap<>();

    private EncryptedSharedPreferences(SharedPreferences prefs, byte[] keyset) {
        this.prefs = prefs;
        this.nameKey = new SecretKeySpec(Arrays.copyOfRange(keyset, 0, 32), "AES");
        this.nameMacKey = new SecretKeySpec(Arrays.copyOfRange(keyset, 32, 64), "HmacSHA256");
        this.valueKey = new SecretKeySpec(Arrays.copyOfRange(keyset, 64, 96), "AES");
    }

    @NonNull
    public static SharedPreferences create(@NonNull Context context, @NonNull String fileName,
            @NonNull MasterKey masterKey, @NonNull PrefKeyEncryptionScheme keyScheme,
            @NonNull PrefValueEncryptionScheme valueScheme)
            throws GeneralSecurityException, IOException {
        SharedPreferences prefs =
                context.getApplicationContext().getSharedPreferences(fileName, Context.MODE_PRIVATE);
        byte[] keyset;
        synchronized (EncryptedSharedPreferences.class) {
            String wrapped = prefs.getString(KEYSET_ENTRY, null);
            if (wrapped == null) {
                keyset = new byte[96];
                new SecureRandom().nextBytes(keyset);
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, masterKey.getSecretKey());
                byte[] sealed = cipher.doFinal(keyset);
                if (!prefs.edit().putString(KEYSET_ENTRY, encode(concat(cipher.getIV(), sealed))).commit()) {
                    throw new IOException("Could not store the keyset of " + fileName);
                }
            } else {
                byte[] data = Base64.decode(wrapped, Base64.NO_WRAP);
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, masterKey.getSecretKey(),
                        new GCMParameterSpec(TAG_BITS, data, 0, IV_SIZE));
                keyset = cipher.doFinal(data, IV_SIZE, data.length - IV_SIZE);
            }
        }
        return new EncryptedSharedPreferences(prefs, keyset);
    }

    // ---- names

    private String encryptName(String name) {
        byte[] plain = name.getBytes(StandardCharsets.UTF_8);
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(nameMacKey);
            byte[] iv = Arrays.copyOf(mac.doFinal(plain), IV_SIZE);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, nameKey, new GCMParameterSpec(TAG_BITS, iv));
            return encode(concat(iv, cipher.doFinal(plain)));
        } catch (GeneralSecurityException e) {
            throw new SecurityException("Could not encrypt key. " + e.getMessage(), e);
        }
    }

    @Nullable
    private String decryptName(String stored) {
        if (KEYSET_ENTRY.equals(stored)) {
            return null;
        }
        try {
            byte[] data = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, nameKey, new GCMParameterSpec(TAG_BITS, data, 0, IV_SIZE));
            return new String(cipher.doFinal(data, IV_SIZE, data.length - IV_SIZE), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new SecurityException("Could not decrypt key. " + e.getMessage(), e);
        }
    }

    // ---- values

    private String encryptValue(String storedName, byte type, byte[] payload) {
        try {
            byte[] iv = new byte[IV_SIZE];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, valueKey, new GCMParameterSpec(TAG_BITS, iv));
            cipher.updateAAD(storedName.getBytes(StandardCharsets.UTF_8));
            return encode(concat(iv, cipher.doFinal(concat(new byte[] {type}, payload))));
        } catch (GeneralSecurityException e) {
            throw new SecurityException("Could not encrypt value. " + e.getMessage(), e);
        }
    }

    @Nullable
    private Object readValue(String storedName) {
        String stored = prefs.getString(storedName, null);
        if (stored == null) {
            return null;
        }
        byte[] plain;
        try {
            byte[] data = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, valueKey, new GCMParameterSpec(TAG_BITS, data, 0, IV_SIZE));
            cipher.updateAAD(storedName.getBytes(StandardCharsets.UTF_8));
            plain = cipher.doFinal(data, IV_SIZE, data.length - IV_SIZE);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new SecurityException("Could not decrypt value. " + e.getMessage(), e);
        }
        try (DataInputStream in = new DataInputStream(
                new ByteArrayInputStream(plain, 1, plain.length - 1))) {
            switch (plain[0]) {
                case TYPE_STRING:
                    return new String(plain, 1, plain.length - 1, StandardCharsets.UTF_8);
                case TYPE_STRING_SET:
                    int count = in.readInt();
                    Set<String> set = new HashSet<>(count);
                    for (int i = 0; i < count; i++) {
                        set.add(in.readUTF());
                    }
                    return set;
                case TYPE_INT:
                    return in.readInt();
                case TYPE_LONG:
                    return in.readLong();
                case TYPE_FLOAT:
                    return in.readFloat();
                case TYPE_BOOLEAN:
                    return in.readBoolean();
                default:
                    throw new SecurityException("Unknown value type " + plain[0]);
            }
        } catch (IOException e) {
            throw new SecurityException("Could not read value. " + e.getMessage(), e);
        }
    }

    @Nullable
    private Object get(String key) {
        return readValue(encryptName(key));
    }

    // ---- SharedPreferences

    @Override
    public Map<String, ?> getAll() {
        Map<String, Object> all = new HashMap<>();
        for (String storedName : prefs.getAll().keySet()) {
            String name = decryptName(storedName);
            if (name != null) {
                all.put(name, readValue(storedName));
            }
        }
        return all;
    }

    @Nullable
    @Override
    public String getString(String key, @Nullable String defValue) {
        Object value = get(key);
        return value != null ? (String) value : defValue;
    }

    @SuppressWarnings("unchecked")
    @Nullable
    @Override
    public Set<String> getStringSet(String key, @Nullable Set<String> defValues) {
        Object value = get(key);
        return value != null ? (Set<String>) value : defValues;
    }

    @Override
    public int getInt(String key, int defValue) {
        Object value = get(key);
        return value != null ? (Integer) value : defValue;
    }

    @Override
    public long getLong(String key, long defValue) {
        Object value = get(key);
        return value != null ? (Long) value : defValue;
    }

    @Override
    public float getFloat(String key, float defValue) {
        Object value = get(key);
        return value != null ? (Float) value : defValue;
    }

    @Override
    public boolean getBoolean(String key, boolean defValue) {
        Object value = get(key);
        return value != null ? (Boolean) value : defValue;
    }

    @Override
    public boolean contains(String key) {
        return prefs.contains(encryptName(key));
    }

    @Override
    public SharedPreferences.Editor edit() {
        return new Editor(prefs.edit());
    }

    @Override
    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        OnSharedPreferenceChangeListener wrapper = (sharedPreferences, storedName) -> {
            String name = storedName == null ? null : decryptName(storedName);
            if (storedName == null || name != null) {
                listener.onSharedPreferenceChanged(this, name);
            }
        };
        synchronized (listeners) {
            listeners.put(listener, wrapper);
        }
        prefs.registerOnSharedPreferenceChangeListener(wrapper);
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        OnSharedPreferenceChangeListener wrapper;
        synchronized (listeners) {
            wrapper = listeners.remove(listener);
        }
        if (wrapper != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(wrapper);
        }
    }

    private final class Editor implements SharedPreferences.Editor {
        private final SharedPreferences.Editor editor;
        private final Set<String> written = new HashSet<>();
        private boolean clearRequested;

        Editor(SharedPreferences.Editor editor) {
            this.editor = editor;
        }

        private SharedPreferences.Editor put(String key, byte type, byte[] payload) {
            String storedName = encryptName(key);
            synchronized (this) {
                written.add(storedName);
                editor.putString(storedName, encryptValue(storedName, type, payload));
            }
            return this;
        }

        private byte[] bytes(Write write) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            try (DataOutputStream out = new DataOutputStream(buffer)) {
                write.to(out);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return buffer.toByteArray();
        }

        @Override
        public SharedPreferences.Editor putString(String key, @Nullable String value) {
            if (value == null) {
                return remove(key);
            }
            return put(key, TYPE_STRING, value.getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public SharedPreferences.Editor putStringSet(String key, @Nullable Set<String> values) {
            if (values == null) {
                return remove(key);
            }
            return put(key, TYPE_STRING_SET, bytes(out -> {
                out.writeInt(values.size());
                for (String value : values) {
                    out.writeUTF(value);
                }
            }));
        }

        @Override
        public SharedPreferences.Editor putInt(String key, int value) {
            return put(key, TYPE_INT, bytes(out -> out.writeInt(value)));
        }

        @Override
        public SharedPreferences.Editor putLong(String key, long value) {
            return put(key, TYPE_LONG, bytes(out -> out.writeLong(value)));
        }

        @Override
        public SharedPreferences.Editor putFloat(String key, float value) {
            return put(key, TYPE_FLOAT, bytes(out -> out.writeFloat(value)));
        }

        @Override
        public SharedPreferences.Editor putBoolean(String key, boolean value) {
            return put(key, TYPE_BOOLEAN, bytes(out -> out.writeBoolean(value)));
        }

        @Override
        public SharedPreferences.Editor remove(String key) {
            String storedName = encryptName(key);
            synchronized (this) {
                written.remove(storedName);
                editor.remove(storedName);
            }
            return this;
        }

        /** Like SharedPreferences: entries present before this edit are removed, the keyset is kept. */
        @Override
        public synchronized SharedPreferences.Editor clear() {
            clearRequested = true;
            return this;
        }

        private synchronized void prepare() {
            if (clearRequested) {
                for (String storedName : prefs.getAll().keySet()) {
                    if (!KEYSET_ENTRY.equals(storedName) && !written.contains(storedName)) {
                        editor.remove(storedName);
                    }
                }
            }
            clearRequested = false;
            written.clear();
        }

        @Override
        public boolean commit() {
            prepare();
            return editor.commit();
        }

        @Override
        public void apply() {
            prepare();
            editor.apply();
        }
    }

    private interface Write {
        void to(DataOutputStream out) throws IOException;
    }

    private static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
