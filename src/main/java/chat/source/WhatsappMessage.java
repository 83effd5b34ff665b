package chat.source;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.chat.FileInfo;
import app.chat.MessageSummary;
import app.message.MessageRecord;
import app.message.PhoneNumber;

import java.util.List;
import java.util.UUID;

/**
 * A message read from a WhatsApp conversation: its text (and the parts it was read in), its
 * analysis record, an optional shared contact card, and the conversation (session) it belongs to
 * once the contact scan has assigned it. status is the message direction as in ChatMessage: 0
 * received, 1 sent, 2 unknown.
 */
public class WhatsappMessage {
    public final UUID uuid = UUID.randomUUID();
    @NonNull
    public final String packageName;
    @NonNull
    public final String text;
    @NonNull
    public final List<String> messages;
    public final int status;
    @NonNull
    public final MessageRecord record;
    @Nullable
    public final FileInfo mode;
    @Nullable
    public MessageSummary session;

    public WhatsappMessage(@NonNull String packageName, @NonNull String text, @NonNull List<String> messages,
                           int status, @NonNull MessageRecord record, @Nullable FileInfo mode) {
        this.packageName = packageName;
        this.text = text;
        this.messages = messages;
        this.status = status;
        this.record = record;
        this.mode = mode;
    }

    @NonNull
    public UUID getUuid() {
        return uuid;
    }

    @NonNull
    public String getPackageName() {
        return packageName;
    }

    @NonNull
    public String getText() {
        return text;
    }

    @NonNull
    public List<String> getMessages() {
        return messages;
    }

    public int getStatus() {
        return status;
    }

    @NonNull
    public MessageRecord getRecord() {
        return record;
    }

    /** The sender details of the record. */
    @Nullable
    public PhoneNumber getRecordInfo() {
        return record.getPhoneNumber();
    }

    /** The shared contact card, or null. */
    @Nullable
    public FileInfo getMode() {
        return mode;
    }

    @Nullable
    public MessageSummary getSession() {
        return session;
    }

    public void setSession(@Nullable MessageSummary session) {
        this.session = session;
    }
}
