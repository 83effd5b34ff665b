package app.tasks;

import androidx.annotation.NonNull;

import alerting.AlertRequest;
import com.lantavia.zenlavex.alerts.data.LambadaNotificationAlert;
import com.lantavia.zenlavex.alerts.data.LambadaZenlaVex;
import notification.NotificationInfo;

/**
 * Checks the links of one posted notification.
 */
public class NotificationAlertTask extends AlertRequest {
    @NonNull
    private final LambadaNotificationAlert alert;

    public NotificationAlertTask(@NonNull NotificationInfo info) {
        this.alert = new LambadaNotificationAlert(info);
    }

    @NonNull
    @Override
    public LambadaZenlaVex getAlert() {
        return alert;
    }
}
