package app.report.contact;

import androidx.annotation.NonNull;

import chat.source.WhatsappMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Report about one message of a conversation: the message's analysis record and, when its session
 * is set, the conversation summary. The record's id (its min-hash) is included only with
 * includeHashes.
 */
public class DetailedReport extends PackageReport {
    @NonNull
    public final WhatsappMessage message;
    public boolean includeHashes = false;

    public DetailedReport(@NonNull WhatsappMessage message) {
        this.message = message;
    }

    public void setIncludeHashes(boolean includeHashes) {
        this.includeHashes = includeHashes;
    }

    @Override
    public void putFields(@NonNull JSONObject json) throws JSONException {
        message.getRecord().putAllInto(json, includeHashes);
        if (message.getSession() != null) {
            json.put("contact", message.getSession().toJson());
        }
    }
}
