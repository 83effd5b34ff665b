package app.screening;

import android.os.Build;
import android.telecom.Call;
import android.telecom.CallScreeningService;

import androidx.annotation.NonNull;

import app.logging.LmbLogger;
import call.screening.CallInfo;
import call.screening.CallScreeningResponse;

import com.lantavia.lambada.shared.phone.ScreeningService;

import java.util.Objects;

/**
 * Passes a CallScreeningResponse on to the platform screening service. Returns true only when a
 * response was actually sent.
 */
public class CallScreeningHelper {
    private final LmbLogger log = LmbLogger.getInstance();
    private final String tag = log.getTag(this);

    public boolean respondToScreening(@NonNull ScreeningService service, @NonNull CallInfo info, @NonNull CallScreeningResponse response) {
        Objects.requireNonNull(service);
        Objects.requireNonNull(info);
        Objects.requireNonNull(response);
        // Screening responses need API 29 (Q); older devices get false and the service is never
        // touched.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            return false;

        CallScreeningService.CallResponse res = response.toCallResponse();
        return respondWithResponse(service, info, res);
    }

    private boolean respondWithResponse(@NonNull ScreeningService service, @NonNull CallInfo info, @NonNull CallScreeningService.CallResponse response) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            return false;

        Call.Details details = info.getCallDetails();
        // Without call details there is no call to respond to, so false.
        if (details == null)
            return false;

        service.respondToCall(details, response);
        return true;
    }
}
