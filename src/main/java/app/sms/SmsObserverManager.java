package app.sms;

import android.content.ContentResolver;
import android.net.Uri;

import androidx.annotation.NonNull;

import app.context.AppContext;
import app.logging.LmbLogger;

public class SmsObserverManager {
    public SmsContentObserver observer;
    public static SmsObserverManager instance;
    public ContentResolver resolver;
    public boolean registered;

    public final LmbLogger logger = LmbLogger.getInstance();
    public final String logTag = logger.getTag(this);

    @NonNull
    public static synchronized SmsObserverManager getInstance() {
        if (instance == null) {
            instance = new SmsObserverManager();
        }

        return instance;
    }

    /**
     * Resets registered even when no resolver was set, so the next register call proceeds.
     */
    public synchronized void unregister() {
        if (this.resolver != null) {
            if (this.observer != null) {
                this.resolver.unregisterContentObserver(this.observer);
            }
            this.resolver = null;
        }
        this.registered = false;
    }

    @NonNull
    public final SmsSyncer createProcessor(@NonNull AppContext context) {
        // Reads this.resolver, so register assigns the resolver before calling this method.
        SmsHashStore state = new SmsHashStore(context, this.resolver);
        return new SmsSyncer(context, state);
    }

    public synchronized void register(@NonNull AppContext context) {
        if (this.registered) {
            return;
        }

        logger.debug(logTag, "init");
        try {
            if (this.resolver == null) {
                this.resolver = context.getContentResolver();
            }
            if (this.observer == null) {
                SmsSyncer processor = this.createProcessor(context);
                this.observer = new SmsContentObserver(this.resolver, processor);
            }
        } catch (Exception e) {
            throw e;
        }

        Uri smsUri = Uri.parse("content://sms");
        boolean notifyDescendants = true;
        try {
            this.resolver.registerContentObserver(smsUri, notifyDescendants, this.observer);
        } catch (Exception e) {
            // A failed registration is reported through the context, and registered is still set
            // afterwards, so repeat register calls return without retrying.
            context.reportError(e);
        }

        this.registered = true;
    }
}
