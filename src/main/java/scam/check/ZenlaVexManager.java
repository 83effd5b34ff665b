/*
 * Runs scam checks on the links and sender numbers in alerts and submits results to the cloud.
 * submitAlert queues a request on AlertWorker, whose process calls checkUrl for each link. Links
 * from whitelisted domains are answered locally; for the rest, a per-URL lock, the URL history and
 * the URL endpoint decide the verdict, which is applied to the link and submitted when the reply
 * asks for it. SMS alerts whose link fails for lack of connection wait in pendingAlerts until
 * NetworkWatcher calls flushPendingAlerts. All checks share the whitelisted domain set, which is
 * mirrored into shared preferences.
 */
package scam.check;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.util.Patterns;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lantavia.lambada.shared.cloudcom.InternetConnectionException;
import com.lantavia.zenlavex.alerts.data.LambadaSMSAlert;
import com.lantavia.zenlavex.alerts.data.LambadaZenlaVex;
import com.lantavia.zenlavex.alerts.data.urls.LambadaNotificationUrl;
import com.lantavia.zenlavex.alerts.data.urls.LambadaSmsUrl;
import com.lantavia.zenlavex.alerts.data.urls.LambadaSocialBrowserUrl;
import com.lantavia.zenlavex.alerts.data.urls.LambadaSocialMessageUrl;
import com.lantavia.zenlavex.alerts.data.urls.LambadaUrl;
import com.lantavia.zenlavex.cloudcom.PhoneCheckerResponse;
import com.lantavia.zenlavex.cloudcom.ZenlaVexScanResponse;
import com.lantavia.zenlavex.cloudcom.SmsClusteringResponse;
import com.lantavia.zenlavex.cloudcom.UrlCheckerResponse;
import com.lantavia.zenlavex.service.ZenlaVexObserverLogic;

import app.cloud3.CloudClient;
import app.context.AppContext;
import app.contact.ScanCache;
import app.core.EntityExtractor;
import app.core.QueueProcessor;
import app.errors.ExceptionReporter;
import app.json.shim.CloudResponse;
import app.logging.LmbLogger;
import control.settings.ZenlaVexControl;
import alerting.AlertRequest;
import sms.SmsEvent;
import app.tasks.SmsAlertTask;
import blocklist.BlockedNumberStore;
import submit.ResultSubmitter;
import model.JsonModel;
import phonecheck.PhoneCheckRequest;
import phonecheck.SmsPhoneCheckRequest;
import urlcheck.NotificationUrlCheck;
import urlcheck.SmsUrlCheck;
import urlcheck.SocialBrowserUrlCheck;
import urlcheck.SocialMessageUrlCheck;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.locks.ReentrantLock;

public class ZenlaVexManager {
    public final ExceptionReporter logger;
    public final LmbLogger tokenRegistry;

    public static ZenlaVexManager instance = null;

    public final AlertWorker alertWorker;
    public final CloudClient cloudClient;

    public final ResultSubmitter resultSubmitter;
    public final UrlHistory urlHistory;
    /**
     * Filled in the background from preferences at construction, so checks that run before the
     * reader finishes see only the domains added since.
     */
    public final CopyOnWriteArraySet<String> whitelistedDomains; // whitelisted domains

    public final ZenlaVexControl settings;
    public final BlockedNumberStore urlFilter;
    /**
     * Alerts deferred after a connection failure; the newest sits at the front, and the deque
     * holds at most 101 entries.
     */
    public final ConcurrentLinkedDeque<AlertRequest> pendingAlerts;
    public final AppContext context;

    public final String token;

    /**
     * One lock per URL string, created on first use and trimmed in the finally block of checkUrl.
     */
    public final ConcurrentHashMap<String, ReentrantLock> urlLocks = new ConcurrentHashMap<>();

    public ZenlaVexManager(@NonNull final AppContext context, @NonNull final CloudClient cloudClient, @NonNull final ZenlaVexControl settings,
                             @NonNull final BlockedNumberStore urlFilter, @NonNull final ScanCache cache,
                             @NonNull final ExceptionReporter logger, @NonNull final LmbLogger tokenRegistry){
        this.pendingAlerts = new ConcurrentLinkedDeque<>();
        this.context = context;

        this.cloudClient = cloudClient;
        this.settings = settings;
        this.urlFilter = urlFilter;

        this.logger = logger;
        this.tokenRegistry = tokenRegistry;
        this.token = tokenRegistry.getTag(this);

        this.urlHistory = new UrlHistory(context, logger, tokenRegistry);
        this.whitelistedDomains = new CopyOnWriteArraySet<>();

        // Loads the stored domains off the calling thread; addAll merges them with any domains
        // whitelisted in the meantime.
        final Thread whitelistReader = new Thread() {
            @Override
            public void run() {
                final SharedPreferences storage = context.getPreferences("scam_alert_whitelisted_domains");
                final Set<String> domains = storage.getStringSet("DOMAINS_SET", new HashSet<>());

                ZenlaVexManager.this.whitelistedDomains.addAll(domains);
            }
        };
        whitelistReader.start();

        this.alertWorker = new AlertWorker(context);

        this.resultSubmitter = new ResultSubmitter(context, cloudClient, cache, logger, tokenRegistry);

        // Registers for network callbacks so that deferred alerts are re-offered when connectivity
        // returns.
        NetworkWatcher.register(context, this);
    }

    /**
     * Lazily builds the one instance with its shared collaborators; the method is synchronized so
     * that concurrent first calls create only one manager.
     */
    public synchronized static ZenlaVexManager getInstance(@NonNull final AppContext context){
        if (ZenlaVexManager.instance == null){

            // The CloudClient target comes from a string resource, and AdChecker builds its client
            // the same way.
            ZenlaVexManager.instance = new ZenlaVexManager(context,
                    CloudClient.getInstance(context, context.getString(com.bd.android.shared.R.string.NIMBUS_AM_TARGET), true),
                    ZenlaVexControl.getInstance(context),
                    BlockedNumberStore.getInstance(context),
                    ScanCache.getInstance(),
                    ExceptionReporter.getInstance(),
                    LmbLogger.getInstance());
        }

        return ZenlaVexManager.instance;
    }

    @SuppressLint("DiscouragedApi")
    public boolean checkUrl(@NonNull final LambadaUrl url, @NonNull final AlertRequest request) {
        final String resolvedUrl = url.getUrl();
        final String domainString = EntityExtractor.extractDomain(Patterns.WEB_URL, resolvedUrl);
        if (this.isWhitelisted(domainString)) {
            final UrlCheckerResponse dummyCheckedResponse = UrlCheckerResponse.createEmpty();

            url.applyResponse(dummyCheckedResponse, request);

            return false;
        }

        ReentrantLock urlLock;
        // Lookup and creation share one monitor, so two threads asking for the same new URL end up
        // with the same lock.
        synchronized (this.urlLocks){
            urlLock = this.urlLocks.get(url.getUrl());
            if (urlLock == null){
                urlLock = new ReentrantLock();
                this.urlLocks.put(url.getUrl(), urlLock);
            }
        }

        // If another thread is already checking this URL, the call returns false at once instead
        // of waiting, and applies no response to the link.
        if (!urlLock.tryLock()){
            return false;
        }

        try{
            if (!this.urlHistory.isKnown(url, request)) {
                final UrlCheckerResponse checkerResponse;
                try {
                    checkerResponse = this.fetchUrlResult(this.context, url, request);
                } catch (InternetConnectionException cause) {
                    // Status 2 marks a connection failure; AlertWorker re-queues SMS alerts whose
                    // link has this status.
                    url.setStatus(2);

                    return false;
                }

                final boolean result = checkerResponse.isDangerous();

                // A placeholder reply is logged and its flag returned, but it is neither applied
                // to the link nor recorded in the history.
                if (checkerResponse.isPlaceholder()) {
                    this.tokenRegistry.error(this.token, "Failed URL scan");

                    return result;
                }

                // When the reply says to ignore the link, its domain is whitelisted, so later
                // links from that domain skip the cloud.
                if (checkerResponse.isIgnored()) {
                    final String toWhitelist = EntityExtractor.extractDomain(Patterns.WEB_URL, resolvedUrl);
                    if (toWhitelist != null) {
                        this.whitelistDomain(toWhitelist);
                    }
                }

                // The block store can mask the verdict with an empty response, but the history
                // still records the real reply.
                if (this.urlFilter.shouldIgnore(url)) {
                    final UrlCheckerResponse dummyCheckedResponse = UrlCheckerResponse.createEmpty();

                    url.applyResponse(dummyCheckedResponse, request);
                } else {
                    url.applyResponse(checkerResponse, request);
                }
                this.urlHistory.record(url, checkerResponse);

                // With hasSndnr set, the flagged submit runs first, with hasSndt passed as its
                // resubmit flag. With hasSndnr clear and hasSndt set, the plain submit runs
                // directly; with both clear, nothing is submitted.
                final boolean wasPreviouslyFlagged = checkerResponse.hasSndnr();
                final boolean shouldSubmit = checkerResponse.hasSndt();

                if (wasPreviouslyFlagged) {
                    // Fall back to a plain submit when the flagged submit did not go through.
                    if (!this.submitUrlResultFlagged(url, checkerResponse, shouldSubmit, request.isIpLog()) && shouldSubmit) {
                        this.submitUrlResult(url, checkerResponse, request.isIpLog());
                    }
                } else if (shouldSubmit) {
                    this.submitUrlResult(url, checkerResponse, request.isIpLog());
                }

                return result;
            }

            // Already checked this url in the URL history.
            if (url.getCheckerResponse() != null){
                return url.getCheckerResponse().isDangerous();
            } else{
                // A link the history knows, but without a stored response, counts as not
                // dangerous.
                return false;
            }
        } finally {
            urlLock.unlock();
            // Once the map holds more than 100 locks, each finished check removes its own URL's
            // lock, which keeps the map near that size.
            if (this.urlLocks.size() > 100){
                this.urlLocks.remove(url.getUrl());
            }
        }
    }

    /**
     * Past 1000 entries the whole set is cleared before adding, so it grows to 1001 and then
     * restarts at one. The full set is then written back asynchronously with apply.
     */
    public void whitelistDomain(@NonNull final String domainString) {
        if (this.whitelistedDomains.size() > 1000) {
            this.whitelistedDomains.clear();
        }

        this.whitelistedDomains.add(domainString);

        final SharedPreferences storage = this.context.getPreferences("scam_alert_whitelisted_domains");
        final SharedPreferences.Editor editor = storage.edit();

        editor.putStringSet("DOMAINS_SET", this.whitelistedDomains);

        editor.apply();
    }

    /**
     * Sends the SMS sender number for a phone check; connection failures and placeholder replies
     * end the call quietly.
     */
    public final void scanPhone(@NonNull final SmsEvent sms, @NonNull final AlertRequest request){
        final ZenlaVexScanResponse response;
        try {
            response = this.fetchPhoneResult(this.context, sms, request);
        } catch (InternetConnectionException cause) {
            return;
        }

        if (response.isPlaceholder()){
            return;
        }
    }

    /**
     * Exact string match against the extracted domain, with no subdomain handling.
     */
    public boolean isWhitelisted(final String domainString) {
        return this.whitelistedDomains.contains(domainString);
    }

    /**
     * Entry point for new alerts, which go straight to the worker queue rather than through
     * pendingAlerts.
     */
    public void submitAlert(@NonNull final AlertRequest request) {
        this.alertWorker.offer(request);
    }

    public final void queueAlert(@NonNull final AlertRequest request) {
        // With more than 100 waiting, the oldest entry at the back is dropped before the new one
        // goes in front.
        if (pendingAlerts.size() > 100){
            this.pendingAlerts.pollLast();
        }

        // markRequeued is applied before the request becomes visible to flushPendingAlerts.
        request.markRequeued();

        this.pendingAlerts.offerFirst(request);
    }

    public void clearWhitelist() {
        this.whitelistedDomains.clear();

        final SharedPreferences storage = this.context.getPreferences("scam_alert_whitelisted_domains");
        final SharedPreferences.Editor editor = storage.edit();

        editor.remove("DOMAINS_SET");

        editor.apply();
    }

    /**
     * Drains from the front, so the most recently deferred alert is offered to the worker first.
     */
    public void flushPendingAlerts(){
        if (this.pendingAlerts.isEmpty()){
            return;
        }

        AlertRequest alert;
        while ((alert = this.pendingAlerts.pollFirst()) != null){
            this.alertWorker.offer(alert);
        }
    }

    @NonNull
    public final UrlCheckerResponse fetchUrlResult(@NonNull final AppContext context, @NonNull final LambadaUrl url, @NonNull final AlertRequest request)
            throws InternetConnectionException {
        // An unknown link source yields no job, and an empty response then comes back without a
        // network call.
        final JsonModel job = this.buildUrlJob(url, request);
        if (job == null) {
            return UrlCheckerResponse.createEmpty();
        }

        final CloudResponse response = this.cloudClient.sendWithFallback(Endpoints.urlEndpoint,  job, false);

        return UrlCheckerResponse.fromJson(response);
    }

    @NonNull
    public final PhoneCheckerResponse fetchPhoneResult(@NonNull final AppContext context, @NonNull final SmsEvent sms,
                                                                @NonNull final AlertRequest request) throws InternetConnectionException {
        final PhoneCheckRequest job = this.buildPhoneJob(sms, request);
        if (job == null) {
            return new PhoneCheckerResponse();
        }

        final CloudResponse phoneCheckerResponse = this.cloudClient.sendWithFallback(Endpoints.phoneEndpoint, job, false);

        return new PhoneCheckerResponse(phoneCheckerResponse);
    }

    @Nullable
    public final PhoneCheckRequest buildPhoneJob(@NonNull final SmsEvent sms, @NonNull final AlertRequest request) {
        // Only SmsAlertTask requests build a job; any other request makes fetchPhoneResult return
        // a default response.
        if (!(request instanceof SmsAlertTask)) {
            return null;
        }

        final SmsAlertTask alert = (SmsAlertTask) request;

        return new SmsPhoneCheckRequest(this.context, sms, alert.getDetails(), alert.isIpLog());
    }

    @Nullable
    public final JsonModel buildUrlJob(@NonNull final LambadaUrl url, @NonNull final AlertRequest request) {
        final boolean ipLog = request.isIpLog();

        // The first matching flag picks the job type, and each cast relies on that flag matching
        // the link's concrete class.
        if (url.isSocialMediaUi()) {
            return new SocialMessageUrlCheck(this.context, (LambadaSocialMessageUrl) url, ipLog);
        } else if (url.isSms()) {
            return new SmsUrlCheck(this.context, (LambadaSmsUrl) url, ipLog);
        } else if (url.isNotification()) {
            return new NotificationUrlCheck(this.context, (LambadaNotificationUrl) url, ipLog);
        } else if (url.isSocialMedia()) {
            return new SocialBrowserUrlCheck(this.context, (LambadaSocialBrowserUrl) url, ipLog);
        } else {
            this.logger.handleException(new IllegalArgumentException("Unknown source"));
            return null;
        }
    }

    /**
     * Returns false when the reply has no document id, when the link kind has no plain submit, or
     * when the call throws. For SMS links the result stays true unless submitSms throws.
     */
    public final boolean submitUrlResult(final LambadaUrl url, final UrlCheckerResponse checkResult, final boolean ipLog) {
        final String id;
        boolean canSubmit = true;

        try {
            if ((id = checkResult.getDocumentId()) == null || id.isEmpty()) {
                this.logger.handleException(new NoSuchFieldException("_id"));
                canSubmit = false;
            } else if (url.isSms()) {
                this.resultSubmitter.submitSms((LambadaSmsUrl) url, id, ipLog);
            } else if (url.isNotification()) {
                canSubmit = this.resultSubmitter.submitNotification((LambadaNotificationUrl) url, id, ipLog);
            } else if (url.isSocialMediaUi()) {
                canSubmit = this.resultSubmitter.submitSocialMessage((LambadaSocialMessageUrl) url, id, ipLog);
            } else {
                canSubmit = false;
            }
        } catch (Exception cause) {
            this.logger.handleException(cause);
            canSubmit = false;
        }

        return canSubmit;
    }

    /**
     * Follows the same rules as submitUrlResult and passes the resubmit flag through; a false
     * result lets checkUrl fall back to the plain submit.
     */
    public final boolean submitUrlResultFlagged(final LambadaUrl url, final UrlCheckerResponse checkResult, final boolean resubmit, final boolean ipLog) {
        final String id;
        boolean canResubmit = true;

        try {
            if ((id = checkResult.getDocumentId()) == null || id.isEmpty()) {
                this.logger.handleException(new NoSuchFieldException("_id"));
                canResubmit = false;
            } else if (url.isSms()) {
                this.resultSubmitter.resubmitSms((LambadaSmsUrl) url, id, resubmit, ipLog);
            } else if (url.isNotification()) {
                canResubmit = this.resultSubmitter.resubmitNotification((LambadaNotificationUrl) url, id, resubmit, ipLog);
            } else if (url.isSocialMediaUi()) {
                canResubmit = this.resultSubmitter.resubmitSocialMessage((LambadaSocialMessageUrl) url, id, resubmit, ipLog);
            } else {
                canResubmit = false;
            }
        } catch (Exception cause) {
            this.logger.handleException(cause);
            canResubmit = false;
        }

        return canResubmit;
    }

    /**
     * Inner queue worker, so process can reach the manager's fields and methods.
     */
    public class AlertWorker extends QueueProcessor<AlertRequest> {
        public AlertWorker(@NonNull final AppContext context) {
            super(context, "AlertChecker", false, 10000, 300);
        }

        @Override
        public void process(final AppContext context, final AlertRequest request) {
            boolean badUrlFound = false;

            final LambadaZenlaVex alert = request.getAlert();

            // An exception while checking one link is reported, and the loop moves on to the next
            // link.
            for (LambadaUrl url : request.getUrls()) {
                try {
                    badUrlFound |= ZenlaVexManager.this.checkUrl(url, request);
                } catch (Exception cause) {
                    ZenlaVexManager.this.logger.handleException(cause);
                }

                // Type 0 alerts are handled as SMS alerts, which also take clustering data from
                // their links.
                if (alert.getType() == 0) {
                    final int status = url.getStatus();

                    // Don't apply batch clustering if status is bad.
                    // Re-queue current alert.
                    // Stop processing this alert.
                    if (2 == status) {
                        ZenlaVexManager.this.queueAlert(request);

                        // Returning here skips the remaining links, the phone scan and the
                        // dispatch for this round.
                        return;
                    }

                    this.applyClustering((LambadaSMSAlert) alert, url);
                }
            }

            // Phone scanning runs only when the setting is on, and only for SMS tasks whose
            // details report status code 1.
            if (ZenlaVexManager.this.settings.isNrScanEnabled() && request instanceof SmsAlertTask) {
                final SmsAlertTask smsTask = (SmsAlertTask) request;

                if (smsTask.getDetails().getStatusCode() == 1) {
                    for (final SmsEvent sms : smsTask.getMessages()) {
                        try {
                            ZenlaVexManager.this.scanPhone(sms, smsTask);
                        } catch (Exception cause) {
                            ExceptionReporter.getInstance().handleException(cause);
                        }
                    }
                }
            }

            // The scanned alert goes to the listeners whatever its verdict: its URLs carry the
            // verdicts, and the listeners report the unclean ones.
            ZenlaVexObserverLogic.dispatchAlert(request.getAlert());
        }

        /**
         * Copies clustering data from a link that has status 0 and a reply carrying that data;
         * once the alert reports clustered, later links leave it unchanged.
         */
        public final void applyClustering(@NonNull final LambadaSMSAlert smsAlert, @NonNull final LambadaUrl url) {
            if (smsAlert.isClustered()) {
                return;
            } else if (url.getStatus() == 0) {
                final UrlCheckerResponse checkResponse = url.getCheckerResponse();
                if (checkResponse != null) {
                    final SmsClusteringResponse clusteringResponse = checkResponse.getSmsClustering();
                    if (clusteringResponse != null) {
                        smsAlert.setClustering(clusteringResponse);
                    }
                }
            }
        }
    }
}
