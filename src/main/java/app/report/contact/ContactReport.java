package app.report.contact;

import androidx.annotation.NonNull;

import app.chat.MessageSummary;
import app.core.Environment2;

import org.json.JSONException;
import org.json.JSONObject;

/** Report about a conversation: its summary, with the account name xor-encoded. */
public class ContactReport extends PackageReport {
    @NonNull
    public final MessageSummary summary;

    public ContactReport(@NonNull MessageSummary summary) {
        this.summary = summary;
    }

    @Override
    public void putFields(@NonNull JSONObject json) throws JSONException {
        json.put("contact", summary.toJson());
        json.put("nr", Environment2.requireInstance().xorEncode(summary.getAccountName(), sessionId));
    }
}
