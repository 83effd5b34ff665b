package app.sms;

import android.provider.Telephony;
import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import app.context.AppContext;
import app.core.QueueProcessor;
import app.logging.LmbLogger;
import app.alerts.SmsBroadcastManager;
import sms.SmsMessage2;

/**
 * Listener for observing the sms inbox for changes.
 *
 * Change notifications are queued and the latest SMS is read from the database by a queue processor.
 */
public class SmsContentObserver extends ContentObserver {
    public final ContentResolver resolver;

    public final ResyncTask resyncJob;

    public final SmsSyncer processor;

    public final LmbLogger helper = LmbLogger.getInstance();
    public final String logTag =  helper.getTag(this);

    public SmsContentObserver(ContentResolver resolver, SmsSyncer processor) {
        // Change callbacks arrive on the main looper. onChange only queues a timestamp, and the
        // reading happens in ResyncTask.process.
        super(new Handler(Looper.getMainLooper()));
        this.resolver = resolver;
        this.processor = processor;
        this.resyncJob = new ResyncTask();
    }

    public class ResyncTask extends QueueProcessor<Long> {
        public ResyncTask() {
            super(null, "SmsContentProcessor", false, 1000, 60);
        }

        @Override
        public void process(AppContext container, Long item) {
            // The queued timestamp is not used. Every item triggers a read of the latest message.
            triggerSync(SmsContentObserver.this);
        }
    }

    @Override
    public boolean deliverSelfNotifications() {
        return true;
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        this.scheduleSync();
    }

    public final synchronized void scheduleSync() {
        this.resyncJob.offer(SystemClock.elapsedRealtime());
    }

    public static void triggerSync(SmsContentObserver observer) {
        observer.syncLatest();
    }

    public final void closeQuietly(Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * The protocol value only selects the URI. null (a sent message) selects
     * Telephony.Sms.Sent.CONTENT_URI and anything else selects Telephony.Sms.Inbox.CONTENT_URI.
     */
    public final Cursor queryForProtocol(String protocol) {
        if (this.isNullProtocol(protocol)) {
            return this.queryUri(Telephony.Sms.Sent.CONTENT_URI);
        }
        return this.queryUri(Telephony.Sms.Inbox.CONTENT_URI);
    }

    public final Cursor queryUri(Uri uri) {
        if (uri != null) {
            // Sorting newest first makes readNext's first moveToNext land on the latest message.
            return this.resolver.query(uri, null, null, null, "date DESC");
        }

        return null;
    }

    public final boolean isNullProtocol(String protocol) {
        boolean isNull = protocol == null;

        return isNull;
    }


    public final void processMessage(SmsMessage2 message) {
        if (message != null) {
            SmsBroadcastManager.dispatch(message);
        }
    }

    /**
     * Only the first row of Telephony.Sms.CONTENT_URI is used, and its protocol picks the URI to query again. An
     * empty provider reloads the hash store, while a null cursor does nothing.
     */
    public final void syncLatest() {
        Cursor cursor = null;
        try {
            cursor = this.resolver.query(Telephony.Sms.CONTENT_URI, null, null, null, null);

            if (cursor == null || !cursor.moveToFirst()) {
                if (cursor != null) {
                    this.processor.finishSync();
                }
                return;
            }
            processRow(cursor);
        } finally {
            this.closeQuietly(cursor);
        }
    }

    /**
     * The inner cursor is closed even if readNext throws. syncLatest closes the outer cursor.
     */
    public final void processRow(Cursor cursor) {
        Cursor innerCursor = null;
        try {
            innerCursor = queryForProtocol(cursor.getString(cursor.getColumnIndexOrThrow("protocol")));

            processMessage(this.processor.readNext(innerCursor));
        } finally {
            this.closeQuietly(innerCursor);
        }
    }
}
