package app.alerts;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Date;

import app.context.AppContext;
import notification.NotificationInfo;
import sms.SmsMessage2;

/**
 * An incoming message read from an SMS app's notification (an RCS message, which the SMS
 * provider does not deliver): type 1 (inbox), source 2 (a notification), sent by the notification
 * title with the notification text as body. Such a message is flagged, which marks the alert
 * built from it as RCS.
 */
public class AlertFactory extends SmsMessage2 {
    @Nullable
    private final String sourcePackage;
    private final boolean flagged;

    public AlertFactory(@NonNull AppContext context, @NonNull NotificationInfo info, boolean flagged) {
        super(context,
                info.getTitle(),
                info.getBigText() != null ? info.getBigText() : info.getText(),
                new Date(info.getCreationTime()).toString(),
                1,
                2,
                -1);
        this.sourcePackage = info.getPackageName();
        this.flagged = flagged;
    }

    @NonNull
    public static AlertFactory fromNotification(@NonNull NotificationInfo info) {
        return new AlertFactory(AppContext.requireInstance(), info, true);
    }

    public boolean isFlagged() {
        return flagged;
    }

    @Nullable
    @Override
    public String getSourcePackage() {
        return sourcePackage;
    }

    /** Type 2 marks a message read from a notification. */
    @Override
    public int getNotifType() {
        return 2;
    }
}
