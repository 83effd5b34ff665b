package payload;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

import app.holder.ValueHolder;
import push.ConnectPushManager;
import push.PushRegistrationListener;

/**
 * Registers an app for Connect event pushes (topic "event") and recognises event pushes among the
 * received push data. The event counterpart of NotificationsManager.
 */
public class PayloadParser {
    public static final String TOPIC = "event";

    public final Context context;
    public final ConnectPushManager pushManager;

    public PayloadParser(Context context) {
        this.context = context;

        ConnectPushManager.init(context);
        pushManager = ConnectPushManager.getInstance();
    }

    /**
     * Returns the push's app fields when the data is an event push (its app_fields name an
     * event), else null.
     */
    @Nullable
    public static ValueHolder parsePayload(@Nullable JSONObject data) {
        if (data == null) {
            return null;
        }
        String appFields = data.optString("app_fields", null);
        if (appFields == null || appFields.isEmpty()) {
            return null;
        }
        try {
            JSONObject appJson = new JSONObject(appFields);
            if (appJson.optString("event").isEmpty() || "notification".equals(appJson.optString("topic"))) {
                return null;
            }
            return new ValueHolder(appJson);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Once the Google token is known, registers it for appId's event pushes with the payload.
     * Returns 0 whatever happens with registration.
     */
    public int registerForEvents(@NonNull final String senderID, @NonNull final String appId,
                                 final JSONObject payload, final EventsListener listener) {
        pushManager.registerPushListener(senderID, new PushRegistrationListener() {
            @Override
            public void onPushGoogleRegister(String pushId, String pushType) {
                if (pushId != null && pushType != null) {
                    pushManager.registerGoogleToken(pushId, pushType, appId, TOPIC, payload, this);
                }
            }

            @Override
            public void onPushNimbusRegister(String pushId) {
            }
        }, null);
        return 0;
    }

    public int register(@NonNull String senderID, @NonNull String appId, JSONObject payload, EventsListener listener) {
        return registerForEvents(senderID, appId, payload, listener);
    }

    public int parse(@NonNull String senderID, @NonNull String appId, JSONObject payload, EventsListener listener) {
        return registerForEvents(senderID, appId, payload, listener);
    }

    /** Drops this device's push registration. */
    public int unregister(@NonNull String senderID, @NonNull String appId, JSONObject payload, EventsListener listener) {
        ConnectPushManager.unregisterPush(context);
        return 0;
    }

    public interface EventsListener {
    }
}
