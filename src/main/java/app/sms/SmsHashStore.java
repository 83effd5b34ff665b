/*
 * Tracks which SMS messages have been seen. lastId holds the highest SMS id, and pendingHashes
 * holds the hashes of the messages read. The constructor starts a background thread running
 * loadFromDatabase, which rebuilds both from the SMS provider while holding the lock. SmsSyncer
 * then uses isUninitialized, getLastId and containsHash to decide whether a message is new, and
 * calls updateLastId for each message it delivers.
 */
package app.sms;

import android.provider.Telephony;
import android.content.ContentResolver;
import android.database.Cursor;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import app.context.AppContext;
import app.errors.ExceptionReporter;
import app.logging.LmbLogger;
import sms.SmsMessage2;

public class SmsHashStore {
    /**
     * -1 means no load has found a message yet. isUninitialized depends on this value.
     */
    public int lastId = -1;
    /**
     * Guards lastId and the hash list, and serializes reloads.
     */
    public final ReentrantLock lock = new ReentrantLock();
    public List<Long> pendingHashes = new ArrayList<>();
    public final ContentResolver resolver;
    public final AppContext context;

    public final LmbLogger helper = LmbLogger.getInstance();
    public final String logTag = helper.getTag(this);

    public SmsHashStore(@NonNull AppContext context, @NonNull ContentResolver resolver) {
        this.context = context;
        this.resolver = resolver;
        // load the last id and the message hashes from the database
        this.startLoader();
    }

    /**
     * Taking the lock makes this read wait while a reload scans the provider.
     */
    public int getLastId() {
        this.lock.lock();
        int value = this.lastId;
        this.lock.unlock();
        return value;
    }

    /**
     * Reads _id and adds the hash of the parsed message to pendingHashes. It is called only from
     * loadFromDatabase, which holds the lock. Failures are logged and reported. The id read so far
     * is returned, or -1 if reading _id itself failed.
     */
    public final int readSmsId(Cursor cursor) {
        int smsId = -1;
        try {
            smsId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));

            SmsMessage2 msg = null;
            msg = SmsReader.readSms(this.context, cursor);

            if (msg != null) {
                this.pendingHashes.add(msg.hashFor(smsId));
            }
        } catch (IllegalArgumentException e) {
            this.helper.error(this.logTag, "Column not found: " + e.getMessage());
            ExceptionReporter.getInstance().handleException(e);
        } catch (Exception e) {
            this.helper.error(this.logTag, "Error while getting smsId: _id");
            ExceptionReporter.getInstance().handleException(e);
        }
        return smsId;
    }

    public boolean isUninitialized() {
        return this.getLastId() == -1;
    }

    /**
     * Each call starts a new thread. Overlapping loads return at the tryLock in loadFromDatabase.
     */
    public Thread startLoader() {
        Thread loader = new Thread() {
            @Override
            public void run() {
                SmsHashStore.loadAsync(SmsHashStore.this);
            }
        };
        loader.start();
        return loader;
    }

    public static void loadAsync(SmsHashStore state) {
        state.loadFromDatabase();
    }

    public final void loadFromDatabase() {
        // tryLock returns immediately when another thread holds the lock, whether for a reload or
        // a read, so that call skips the reload and keeps the existing data.
        if (!this.lock.tryLock()) {
            return;
        }

        // The list is replaced before the query runs. If the query throws or returns null, the
        // store keeps this empty list and the old lastId.
        this.pendingHashes = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = this.resolver.query(Telephony.Sms.CONTENT_URI, null, null, null, "_id DESC");
        } catch (Exception e) {
            this.lock.unlock();
            return;
        }

        if (cursor == null) {
            this.lock.unlock();
            return;
        }

        try {
            // An empty provider resets lastId to -1, so isUninitialized reports true again.
            if (cursor.moveToFirst() == false) {
                this.helper.debug(this.logTag, "No SMSs in the database. Storage clear.");
                this.lastId = -1;
                cursor.close();
            } else {
                this.helper.debug(this.logTag, "Found SMSs in the database. Setting last ID and generating SMS hash list.");
                // Rows arrive in _id DESC order, so the first row has the highest id. A null
                // message makes updateLastId set that id unconditionally, re-entering the already
                // held lock.
                int smsId = readSmsId(cursor);
                if (smsId != -1) {
                    this.updateLastId(null, smsId);
                }

                while (cursor.moveToNext()) {
                    readSmsId(cursor);
                }
                cursor.close();
            }
            // getLastId takes the lock again, which ReentrantLock allows for the owning thread.
            this.helper.debug(this.logTag, "lastId set to " + this.getLastId());
        } catch (Exception e) {
            this.helper.error(this.logTag, "Failed parsing SMS database");
            ExceptionReporter.getInstance().handleException(e);
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * A delivered message never lowers lastId; the reload (null message) sets the highest id found.
     */
    public void updateLastId(SmsMessage2 message, int smsId) {
        lock.lock();
        try {
            if(message != null) {
                this.pendingHashes.add(message.hashFor(smsId));
            }
            // Example: with lastId 50, a delivered id 48 leaves it at 50, while id 52 raises it to
            // 52.
            if (message == null || smsId > this.lastId) {
                this.lastId = smsId;
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * A null message counts as known, so SmsSyncer.shouldProcess does not treat it as unhandled.
     */
    public boolean containsHash(SmsMessage2 msg, int smsId) {
        if (msg == null) {
            return true;
        }
        // Waits for a running reload, which replaces and fills the list under the lock.
        lock.lock();
        try {
            return this.pendingHashes.contains(msg.hashFor(smsId));
        } finally {
            lock.unlock();
        }
    }
}
