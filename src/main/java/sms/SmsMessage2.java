package sms;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import app.context.AppContext;
import app.message.MessageOptions;
import app.message.MessageRecord;

/**
 * One SMS, received or sent, analysed as a MessageRecord: the sender's address, the body's words
 * (URLs), length, word count and min-hash, and the carrier. type is the provider's message type
 * (1 inbox, 2 sent); source says where the message was read (1 the SMS provider, 0 the
 * SMS_RECEIVED broadcast); simSlot is -1 when unknown.
 */
public class SmsMessage2 extends MessageRecord {
    @NonNull
    public final UUID uuid = UUID.randomUUID();
    public final int type;
    public final int source;
    public final int simSlot;

    public SmsMessage2(@NonNull AppContext context, String address, String body, String date,
                       int type, int source, int simSlot) {
        super(context, address, body, date, new MessageOptions());
        this.type = type;
        this.source = source;
        this.simSlot = simSlot;
    }

    @NonNull
    public UUID getUuid() {
        return uuid;
    }

    public int getType() {
        return type;
    }

    /** The same provider type: 1 (inbox) for received messages. */
    public int getDirection() {
        return type;
    }

    public Integer getMsgType() {
        return type;
    }

    public int getSource() {
        return source;
    }

    /** Where the message was read from (see source). */
    public int getMessageClass() {
        return source;
    }

    /** An SMS comes from no app, so there is no source package. */
    @Nullable
    public String getSourcePackage() {
        return null;
    }

    /** Not a notification: type 2 would mark one. */
    public int getNotifType() {
        return 0;
    }

    public int getSimSlot() {
        return simSlot;
    }

    @NonNull
    public String getAddress() {
        return getPhoneNumber().getAddress();
    }

    @NonNull
    public String getSender() {
        return getAddress();
    }

    /** The URLs found in the body. */
    @NonNull
    public Set<String> getUrls() {
        return getMessageData().getWords();
    }

    @NonNull
    public Set<String> getAddresses() {
        return getUrls();
    }

    @NonNull
    public String getBody() {
        return getMessageData().getMessage();
    }

    @NonNull
    public String getText() {
        return getBody();
    }

    /** The message arrives as one text; the SMS_RECEIVED parts are joined before. */
    @NonNull
    public List<String> getParts() {
        return Collections.singletonList(getBody());
    }

    public int getMessageCount() {
        return getParts().size();
    }

    public String getCountryCode() {
        return getPhoneNumber().getCountryCode();
    }

    public int getBodyLength() {
        return getMessageData().getMessageLength();
    }

    public int getBodyWordCount() {
        return getMessageData().getWordCount();
    }

    public JSONArray getBodyMinHash() {
        return getMessageData().getMinHashArray();
    }

    public long getBodyMinHashCrc() {
        return getMessageData().getMinHashCrc();
    }

    public int getAddressLength() {
        return getPhoneNumber().getLength();
    }

    public boolean hasAlphaInAddress() {
        return getPhoneNumber().isAlpha();
    }

    public String getAddressCountryCode() {
        return getPhoneNumber().getCountryCode();
    }

    /** Identifies the provider row smsId with this content, for telling handled rows apart. */
    public long hashFor(int smsId) {
        return ((long) smsId << 32) ^ (Objects.hash(getAddress(), getBody(), date, type) & 0xffffffffL);
    }
}
