/*
 * Parses incoming notification payloads into ConnectNotification objects and registers for push
 * delivery through ConnectPushManager, which the constructor initializes with the context before
 * taking its instance.
 */
package app.notifications;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bd.android.shared.BDUtils;
import com.bd.android.shared.cloudcom.BdMelnoRex;

import org.json.JSONObject;

import push.ConnectPushManager;
import push.PushRegistrationListener;

public class NotificationsManager {
    public static final String TAG = "b";
    public Context context = null;
    public ConnectPushManager pushManager = null;
    public BdMelnoRex melnoRex = null;

    public NotificationsManager(Context context) {
        this.context = context;

        ConnectPushManager.init(context);
        pushManager = ConnectPushManager.getInstance();

        melnoRex = new BdMelnoRex();
    }

    /**
     * Returns null for null data or an invalid notification. Missing keys map to null, which the
     * constructor treats as invalid for app_fields, and the notification is logged before its
     * validity is checked.
     */
    public static ConnectNotification parseNotification(JSONObject data) {
        if (data == null) {
            return null;
        }

        ConnectNotification notification = new ConnectNotification(data.optString("app_fields", null),
                data.optString("user_fields", null));

        BDUtils.logDebugDebug(TAG, "NotificationsManager parseBundle notification: " + notification);

        if (notification.isInvalid()) {
            return null;
        }

        return notification;
    }

    /**
     * When a Google push ID and push type both arrive, the token is registered for the given app
     * ID under the "notification" type with the payload, and this same listener is passed along;
     * the method always returns 0.
     */
    public int registerForPush(@NonNull final String senderID, @NonNull final String appId,
                               final JSONObject payload, final NotificationListener listener) {

        pushManager.registerPushListener(senderID, new PushRegistrationListener() {
            @Override
            public void onPushGoogleRegister(String pushId, String pushType) {
                if (pushId != null && pushType != null) {
                    pushManager.registerGoogleToken(pushId, pushType, appId, "notification", payload, this);
                }
            }

            @Override
            public void onPushNimbusRegister(String pushId) {
            }
        }, null);
        return 0;
    }

    public static interface NotificationListener {
    }
}
