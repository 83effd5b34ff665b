package cloud;

import androidx.annotation.NonNull;

import com.lantavia.lambada.cloudcom.NotEnoughTimePassedException;

import analytics.timed.TimedJsonEvent;

import accessibility.AccessibilityData;

import app.cloud.CloudLookup;

import app.context.AppContext;

import app.cyvaro.CyvaRoConfig;

import app.core.QueueProcessor;

import app.errors.ExceptionReporter;

import app.logging.LmbLogger;

import storage.EventDatabase;

import java.util.Locale;
import java.util.Objects;

/**
 * Process-wide singleton. The context is used only by the first getInstance call; later contexts
 * are ignored.
 */
public class CloudService {
    private static CloudService instance;

    private final LmbLogger log;
    private final String tag;
    private final ExceptionReporter systemInfo;

    private final CyvaRoConfig settings;
    private final EventDatabase database;

    private final EventUploader sender;
    private final ThrottledRequest cloudRequest;
    private final CloudLookup scanner;
    private final LiveEventQueue liveEventQueue;

    /**
     * Hands queued live events to the cloud lookup on the queue's own worker rather than the
     * caller's thread.
     */
    private class LiveEventQueue extends QueueProcessor<TimedJsonEvent> {
        public LiveEventQueue(@NonNull AppContext context) {
            super(context, "LiveEventSending", false, 100, 60);
        }

        @Override
        public void process(AppContext appContext, TimedJsonEvent event) {
            // Exact class match: subclasses of AccessibilityData are dropped without a lookup.
            if (AccessibilityData.class.equals(event.getClass())) {
                getScanner().lookup((AccessibilityData) event);
            }
        }
    }

    //region CONSTRUCTOR

    public CloudService(@NonNull AppContext context)
    {
        Objects.requireNonNull(context);
        this.systemInfo = ExceptionReporter.getInstance();
        this.log = LmbLogger.getInstance();
        this.tag = this.log.getTag(this);
        this.settings = CyvaRoConfig.getInstance(context);
        // The database must exist before the uploader, which keeps a reference to it.
        this.database = EventDatabase.getInstance(context);
        this.sender = new EventUploader(context, database);
        // The settings must exist before the request, which reads the period from them.
        this.cloudRequest = new ThrottledRequest(context, settings);
        this.scanner = new CloudLookup(context);
        CloudStub.getInstance().init(context, database);
        this.liveEventQueue = new LiveEventQueue(context);
    }

    private CloudLookup getScanner() {
        return this.scanner;
    }

    //endregion

    //region STATIC

    @NonNull
    public static synchronized CloudService getInstance(@NonNull AppContext context)
    {
        // Synchronized so that concurrent first calls create only one instance.
        if (CloudService.instance == null) {
            CloudService.instance = new CloudService(context);
        }
        return CloudService.instance;
    }

    //endregion

    public void scheduleSend()
    {
        // Returns at once; the send runs on a new thread, and a too-early send is silently
        // dropped.
        if (this.settings.isPeriodExpired()) {
            this.cloudRequest.sendAsync();
        }
    }

    /**
     * Blocks the caller on network I/O. It also returns without sending when offline or when
     * another send holds the lock.
     */
    public void sendNow()
            throws NotEnoughTimePassedException
    {
        this.cloudRequest.send();
    }

    public void runScan()
    {
        this.scanner.clearCache();
    }

    public void scanValue(@NonNull String value)
    {
        this.scanner.removeByKey(value);
    }

    public void sendLiveEvent(@NonNull AccessibilityData data)
    {
        this.log.debug(this.tag, String.format(Locale.UK, "Will send %s BX event", data.getEventName()));
        this.liveEventQueue.offer(data);
    }

    public void uploadEvents()
    {
        if (this.settings.hasValidActivationState()) {
            this.log.debug(this.tag, "Sending to cloud is temporary disabled for this device");
            return;
        }

        // Returns immediately; the upload runs on a new thread.
        this.sender.uploadAsync();
    }
}
