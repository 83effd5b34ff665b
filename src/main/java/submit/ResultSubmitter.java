package submit;

import androidx.annotation.NonNull;

import app.cloud3.CloudClient;
import app.cloud3.PathEntry;
import app.cloud3.RequestPayload;
import app.contact.ScanCache;
import app.context.AppContext;
import app.errors.ExceptionReporter;
import app.json.shim.CloudResponse;
import app.logging.LmbLogger;
import app.tormedor.AppInfo;

import com.lantavia.lambada.shared.cloudcom.InternetConnectionException;
import com.lantavia.zenlavex.alerts.data.urls.LambadaNotificationUrl;
import com.lantavia.zenlavex.alerts.data.urls.LambadaSmsUrl;
import com.lantavia.zenlavex.alerts.data.urls.LambadaSocialMessageUrl;

import model.JsonModel;

import org.json.JSONException;
import org.json.JSONObject;

import scam.check.Endpoints;
import urlcheck.NotificationUrlCheck;
import urlcheck.SmsUrlCheck;
import urlcheck.SocialMessageUrlCheck;

/**
 * Submits the message behind a URL the cloud asked for (by its check result "_id"): SMS to the SMS
 * submit endpoint, notifications and chat messages to the chat one. The resubmit variants are for
 * URLs the cloud had flagged before and carry the response's resubmit flag. Each call returns
 * whether the cloud answered.
 */
public class ResultSubmitter {
    public final AppContext context;
    public final CloudClient cloudClient;
    public final ScanCache cache;
    public final ExceptionReporter logger;
    public final LmbLogger tokenRegistry;
    public final String token;

    public ResultSubmitter(@NonNull final AppContext context,
                           @NonNull final CloudClient cloudClient,
                           @NonNull final ScanCache cache,
                           @NonNull final ExceptionReporter logger,
                           @NonNull final LmbLogger tokenRegistry) {
        this.context = context;
        this.cloudClient = cloudClient;
        this.cache = cache;
        this.logger = logger;
        this.tokenRegistry = tokenRegistry;
        this.token = tokenRegistry.getTag(this);
    }

    public boolean submitSms(@NonNull final LambadaSmsUrl url, @NonNull final String id, final boolean ipLog) {
        return send(Endpoints.submitSmsEndpoint, new SmsUrlCheck(context, url, ipLog), id, null);
    }

    public boolean submitNotification(@NonNull final LambadaNotificationUrl url, @NonNull final String id, final boolean ipLog) {
        return send(Endpoints.submitChatEndpoint, new NotificationUrlCheck(context, url, ipLog), id, null);
    }

    public boolean submitSocialMessage(@NonNull final LambadaSocialMessageUrl url, @NonNull final String id, final boolean ipLog) {
        return send(Endpoints.submitChatEndpoint, new SocialMessageUrlCheck(context, url, ipLog), id, null);
    }

    public boolean resubmitSms(@NonNull final LambadaSmsUrl url, @NonNull final String id, final boolean resubmit, final boolean ipLog) {
        return send(Endpoints.submitSmsEndpoint, new SmsUrlCheck(context, url, ipLog), id, resubmit);
    }

    public boolean resubmitNotification(@NonNull final LambadaNotificationUrl url, @NonNull final String id, final boolean resubmit, final boolean ipLog) {
        return send(Endpoints.submitChatEndpoint, new NotificationUrlCheck(context, url, ipLog), id, resubmit);
    }

    public boolean resubmitSocialMessage(@NonNull final LambadaSocialMessageUrl url, @NonNull final String id, final boolean resubmit, final boolean ipLog) {
        return send(Endpoints.submitChatEndpoint, new SocialMessageUrlCheck(context, url, ipLog), id, resubmit);
    }

    /** A null resubmit leaves the "resubmit" key out. No internet gives false. */
    public final boolean send(@NonNull final PathEntry endpoint, @NonNull final JsonModel job,
                              @NonNull final String id, final Boolean resubmit) {
        try {
            final CloudResponse response = cloudClient.sendWithFallback(endpoint, new Submission(job, id, resubmit), false);
            if (response == null) {
                tokenRegistry.error(token, "Submit failed");
                return false;
            }
            return true;
        } catch (InternetConnectionException e) {
            return false;
        }
    }

    /** The check request's body with the check result's id (and resubmit flag) added. */
    public static final class Submission extends RequestPayload {
        public final JsonModel job;
        public final String id;
        public final Boolean resubmit;

        public Submission(@NonNull final JsonModel job, @NonNull final String id, final Boolean resubmit) {
            super(AppInfo.getInstance());
            this.job = job;
            this.id = id;
            this.resubmit = resubmit;
        }

        @NonNull
        @Override
        public byte[] getBody() {
            final JSONObject json = job.toJson();
            try {
                json.put("_id", id);
                json.put("resubmit", resubmit);
            } catch (final JSONException e) {
                ExceptionReporter.getInstance().handleException(e);
            }
            return json.toString().getBytes();
        }
    }
}
