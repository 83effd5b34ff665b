package app.tasks;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.List;

import alerting.AlertRequest;
import com.lantavia.zenlavex.alerts.data.LambadaSMSAlert;
import com.lantavia.zenlavex.alerts.data.LambadaZenlaVex;
import com.lantavia.zenlavex.cloudcom.SmsClusteringResponse;
import sms.SmsEvent;
import sms.SmsMessage2;

/**
 * Checks one SMS: its alert carries the message's URLs, and its sender is the number the number
 * check looks up.
 */
public class SmsAlertTask extends AlertRequest {
    @NonNull
    private final SmsMessage2 message;
    @NonNull
    private final LambadaSMSAlert alert;

    public SmsAlertTask(@NonNull SmsMessage2 message) {
        this.message = message;
        this.alert = new LambadaSMSAlert(message);
    }

    @NonNull
    @Override
    public LambadaZenlaVex getAlert() {
        return alert;
    }

    /**
     * The clustering result the URL check attached to the alert (status code 1 lets the sender's
     * number be checked).
     */
    @NonNull
    public SmsClusteringResponse getDetails() {
        return alert.getClustering();
    }

    @NonNull
    public List<SmsEvent> getMessages() {
        return Collections.singletonList(new SmsEvent(message.getAddress(), message));
    }
}
