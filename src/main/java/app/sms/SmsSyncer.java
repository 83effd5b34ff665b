package app.sms;

import android.database.Cursor;

import androidx.annotation.NonNull;

import java.util.Date;

import app.context.AppContext;
import app.errors.ExceptionReporter;
import app.logging.LmbLogger;
import sms.SmsMessage2;

/**
 * Service helper used to process received SMS messages.
 */
public class SmsSyncer {
    public final AppContext context;
    public final SmsHashStore state;

    public final ExceptionReporter logger = ExceptionReporter.getInstance();
    public final LmbLogger helper = LmbLogger.getInstance();
    public final String logTag = helper.getTag(this);

    public SmsSyncer(@NonNull AppContext context, @NonNull SmsHashStore state) {
        this.context = context;
        this.state = state;
    }

    /**
     * A null or empty cursor has no rows to read.
     */
    public final boolean hasRows(Cursor cursor) {
        return cursor != null && cursor.getCount() > 0;
    }

    /**
     * True when the date is more than 5 seconds in the past. A future date is never stale.
     */
    public final boolean isStale(Date date) {
        return (new Date().getTime() - date.getTime()) > 5000L;
    }

    /**
     * Reads the next row and returns it only if it should be delivered, recording its id and hash
     * when it is. Returns null when there are no rows, the cursor is at its end, or the row is not
     * delivered. An unparsable date falls back to now, so the message counts as recent. An empty
     * date string is not reported.
     */
    public SmsMessage2 readNext(Cursor cursor) {
        if (hasRows(cursor) && cursor.moveToNext()) {
            SmsMessage2 message = null;
            int smsId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));

            Date date = new Date();
            String dateString = null;

            try {
                dateString = cursor.getString(cursor.getColumnIndexOrThrow("date"));
                date = new Date(Long.parseLong(dateString));
            } catch(Exception e) {
                if (!"".equals(dateString)) {
                    this.logger.handleException(e);
                }
            }

            message = SmsReader.readSms(this.context, cursor);

            if (shouldDeliver(message, smsId, date)) {
                this.state.updateLastId(message, smsId);
                return message;
            }
        }

        return null;
    }

    public void finishSync() {
        // reload the known SMS ids and hashes
        this.state.startLoader();
    }

    /**
     * Decides whether an SMS with the given id has not been handled yet.
     */
    public final boolean shouldProcess (int smsId, SmsMessage2 msg) {
        if (this.state.isUninitialized()) {
            // the stored ids are not loaded yet
            return false;
        } else if (smsId > this.state.getLastId()) {
            // newer than the last known id
            return true;
        } else {
            if (!this.state.containsHash(msg, smsId)) {
                // unknown message: reload the store and process it
                finishSync();
                return true;
            }

            return false;
        }
    }

    /**
     * Before the store loads, only messages from the last 5 seconds pass. After it loads, only
     * unprocessed ones pass. shouldProcess is still called while unloaded and returns false early
     * there.
     */
    public final boolean shouldDeliver(SmsMessage2 msg, int smsId, Date date) {
        boolean isUninitialized = this.state.isUninitialized();
        boolean process = shouldProcess(smsId, msg);
        boolean isOld = isStale(date);

        // store not loaded: only recent messages
        if (isUninitialized && !isOld) {
            return true;
        }

        // store loaded: only unprocessed messages
        if (!isUninitialized && process) {
            return true;
        }

        return false;
    }
}
