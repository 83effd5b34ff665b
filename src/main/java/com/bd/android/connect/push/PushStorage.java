/*
 * Keeps push state in one private SharedPreferences file through a process-wide singleton. Two
 * fixed keys hold the global FCM token and the webhook dispatch meta, and the other keys map to
 * JSON entries of two shapes. Registration entries (sender_id, app_id, topic, status and an
 * optional connect_destination) are written by saveEntry, and token entries (token, app_version)
 * by saveTokenEntry. isRegistered tells the two apart, and Entry parses a stored value. Every
 * write uses apply(), which updates memory at once and writes to disk asynchronously.
 */
package com.bd.android.connect.push;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Storage utility class for token information
 */
@SuppressWarnings("ConstantConditions")
public class PushStorage {

    //Android preferences reference
    public SharedPreferences prefs = null;
    /**
     * Created once; the context passed on the first call is the one whose preferences are used
     * from then on.
     */
    public static PushStorage instance;

    public PushStorage(Context context) {
        prefs = context.getSharedPreferences("PREF_CONNECT_GCM_SETTINGS", Context.MODE_PRIVATE);
    }

    /**
     * synchronized so that concurrent first calls from executor threads cannot create two
     * instances.
     */
    public static synchronized PushStorage getInstance(Context context) {
        if (null == instance) {
            instance = new PushStorage(context);
        }

        return instance;
    }

    /**
     * Wipe all the content from the storage
     */
    public void clearAll() {
        // Also removes the global token and the webhook meta, not just the entries.
        prefs.edit().clear().apply();
    }

    /**
     * Remove an item from the storage
     *
     * @param key item key
     */
    public void removeKey(@NonNull String key) {
        prefs.edit().remove(key).apply();
    }

    /**
     * Return all the keys for the values stored in the storage
     *
     * @return set of string keys
     */
    public Set<String> getKeys() {
        // Includes the two fixed keys, so callers that iterate over entries must filter out values
        // that are not entries.
        Map<String, ?> keys = prefs.getAll();
        return keys.keySet();
    }

    /**
     * Return the webhook dispatch meta used for FCM registration
     *
     * @return webhook dispatch meta string
     */
    public String getDispatchMetaWebhook() {
        // Defaults to "", so callers test it with isEmpty rather than for null.
        return prefs.getString("connect.pref.key.dispatch.meta.webhook", "");
    }

    public String getGlobalToken() {
        return prefs.getString("connect.pref.key.fcm.global.token", null);
    }

    /**
     * Return the stored value that is associated to the push key
     *
     * @param key a key
     * @return value associated to the push key
     */
    public String getValue(String key) {
        return prefs.getString(key, null);
    }

    /**
     * Returns "" for a key that was never stored, since the empty object has no status, and null
     * for a value that does not parse.
     */
    public String getStatus(String key) {
        String entryJson = getValue(key);
        Entry entry = new Entry(entryJson);

        return entry.getStatus();
    }

    /**
     * A token entry has no app_id, so it gives false. A raw global token is not a JSON object, so
     * json stays null and the check also fails.
     */
    public boolean isRegistered(String key) {
        String entryJson = getValue(key);
        Entry entry = new Entry(entryJson);
        return entry.getAppId() != null && !entry.getAppId().isEmpty() && entry.getSenderId() != null && !entry.getSenderId().isEmpty();
    }

    public void setDispatchMetaWebhook(String dispatchMetaWebhook) {
        prefs.edit().putString("connect.pref.key.dispatch.meta.webhook", dispatchMetaWebhook).apply();
    }

    /**
     * Replaces the whole entry; no fields from a previous value are kept.
     */
    public void saveEntry(@NonNull String keyToken,
                          @NonNull String senderId,
                          @NonNull String appId,
                          @NonNull String topic,
                          @NonNull String status,
                          String connectDestination) {

        Entry entry = new Entry(senderId, appId, topic, status, connectDestination);
        prefs.edit().putString(keyToken, entry.toJsonString()).apply();
    }

    /**
     * put with a null status removes that mapping, so the stored token entry has no status field,
     * and getStatus returns "".
     */
    public void saveTokenEntry(String keyToken,
                               String token,
                               String appVersion) {

        Entry entry = new Entry(token, appVersion, null);
        prefs.edit().putString(keyToken, entry.toJsonString()).apply();
    }

    public void setGlobalToken(String token) {
        prefs.edit().putString("connect.pref.key.fcm.global.token", token).apply();
    }

    /**
     * Skips values that fail to parse, such as a raw token or the empty webhook meta, but also
     * sets the status on token entries.
     */
    public void setStatusForAll(String status) {
        Set<String> keys = getKeys();
        for (String key : keys) {
            if (null == new Entry(getValue(key)).json) {
                continue;
            }
            setStatus(key, status);
        }
    }

    /**
     * A missing key becomes {"status":...}. A value that does not parse gives a null toJsonString,
     * and putString with null removes the key.
     */
    public void setStatus(String key, String status) {
        String entryJson = getValue(key);
        Entry entry = new Entry(entryJson);
        entry.setStatus(status);
        prefs.edit().putString(key, entry.toJsonString()).apply();
    }

    /**
     * Inner class, so callers outside create it through a PushStorage instance (storage.new
     * Entry).
     */
    public class Entry {
        public final String keyToken = "token";
        public final String keyStatus = "status";
        public final String keyAppVersion = "app_version";

        public final String keySenderId = "sender_id";
        public final String keyAppId = "app_id";
        public final String keyTopic = "topic";

        public final String keyConnectDestination = "connect_destination";

        /**
         * Null only when parsing failed; every getter then returns null.
         */
        public JSONObject json = null;

        /**
         * A null stored value gives an empty object, so the getters return "" rather than null.
         */
        public Entry(String storedValue) {
            try {
                if (null == storedValue) {
                    json = new JSONObject();
                } else {
                    json = new JSONObject(storedValue);
                }
            } catch (JSONException e) {
                // json stays null if parsing fails, so the getters return null
            }
        }

        /**
         * putOpt skips a null destination, so getConnectDestination later returns null for it.
         */
        public Entry(String senderId, String appId, String topic, String status, String connectDestination) {
            try {
                json = new JSONObject();
                json.put(keySenderId, senderId);
                json.put(keyAppId, appId);
                json.put(keyTopic, topic);
                json.put(keyStatus, status);
                json.putOpt(keyConnectDestination, connectDestination);
            } catch (JSONException ignored) {
            }
        }

        public Entry(String token, String appVersion, String status) {
            try {
                json = new JSONObject();
                json.put(keyToken, token);
                json.put(keyAppVersion, appVersion);
                json.put(keyStatus, status);
            } catch (JSONException ignored) {
            }
        }

        public String getAppId() {
            if (null != json) {
                // optString returns "" when the field is absent, unlike getConnectDestination.
                return json.optString(keyAppId);
            }
            return null;
        }

        public String getConnectDestination() {
            if (null != json) {
                // The explicit null fallback lets callers tell an absent destination apart from
                // one that is present.
                return json.optString(keyConnectDestination, null);
            }
            return null;
        }

        public String getSenderId() {
            if (null != json) {
                return json.optString(keySenderId);
            }
            return null;
        }

        public String getStatus() {
            if (null != json) {
                return json.optString(keyStatus);
            }
            return null;
        }

        public String getTopic() {
            if (null != json) {
                return json.optString(keyTopic);
            }
            return null;
        }

        public String toJsonString() {
            if (null != json) {
                return json.toString();
            }
            return null;
        }

        /**
         * Does nothing when the stored value failed to parse.
         */
        public void setStatus(String status) {
            if (null != json) {
                try {
                    json.put(keyStatus, status);
                } catch (JSONException ignored) {
                }
            }
        }
    }

}
