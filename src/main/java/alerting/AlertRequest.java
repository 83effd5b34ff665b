package alerting;

import androidx.annotation.NonNull;

import java.util.Set;

import app.context.AppContext;
import com.lantavia.zenlavex.alerts.data.LambadaZenlaVex;
import com.lantavia.zenlavex.alerts.data.urls.LambadaUrl;
import com.lantavia.zenlavex.cloudcom.UrlCheckerResponse;
import scam.check.ZenlaVexManager;

/**
 * One alert to check: its URLs go to the scam check (scam.check.ZenlaVexManager), which
 * dispatches the alert once they are checked.
 */
public abstract class AlertRequest {
    private volatile boolean requeued = false;

    @NonNull
    public abstract LambadaZenlaVex getAlert();

    @NonNull
    public Set<LambadaUrl> getUrls() {
        return getAlert().getUrls();
    }

    /**
     * Whether the URL and number checks of this request ask the cloud to log it; no request does.
     */
    public boolean isIpLog() {
        return false;
    }

    /**
     * Called for each checked URL. The app category the cloud gives becomes the alert's note and
     * is remembered for the alert's source app.
     */
    public void onResponse(@NonNull UrlCheckerResponse response) {
        final String category = response.getAppCategory();
        if (category != null && !category.isEmpty()) {
            final LambadaZenlaVex alert = getAlert();
            alert.setNote(category);
            AlertNoteProvider.getInstance().setNote(alert.getContent(), category);
        }
    }

    /**
     * Marks the request as queued again after a check that could not reach the network.
     */
    public void markRequeued() {
        requeued = true;
    }

    /**
     * Hands the request to the scam check.
     */
    public void execute() {
        ZenlaVexManager.getInstance(AppContext.requireInstance()).submitAlert(this);
    }
}
