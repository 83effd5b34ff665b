package app.chat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.core.EntityExtractor;
import app.message.PhoneNumber;
import app.sms.SmsReader;

import chat.source.WhatsappMessage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the contact scan keeps about one WhatsApp conversation, keyed by its account name: what
 * kind of conversation it is, the message texts sampled from it, and the hashes of the messages
 * whose contacts were already submitted.
 * <p>
 * Message texts are counted up to maxMessages and sampled up to maxSamples; seen contacts up to
 * maxCount. Past those limits the summary reports an overflow.
 */
public class MessageSummary {
    @NonNull
    public final String accountName;
    public final boolean newsletter;
    public final boolean businessAccount;
    public final boolean group;
    public final boolean includeHashes;
    public boolean newConversation;
    public boolean byNonContact;
    public boolean containContact;
    public long createdAt = System.currentTimeMillis();

    public int maxMessages = Integer.MAX_VALUE;
    public int maxSamples = Integer.MAX_VALUE;
    public int maxCount = Integer.MAX_VALUE;
    public int messageCount = 0;
    public final List<String> samples = new ArrayList<>();
    public final Set<Long> messageHashes = new HashSet<>();
    public final Set<Long> seen = new HashSet<>();

    public MessageSummary(@NonNull String accountName, boolean newsletter, boolean businessAccount,
                          boolean group, boolean newConversation, boolean includeHashes) {
        this.accountName = accountName;
        this.newsletter = newsletter;
        this.businessAccount = businessAccount;
        this.group = group;
        this.newConversation = newConversation;
        this.includeHashes = includeHashes;
    }

    @NonNull
    public String getAccountName() {
        return accountName;
    }

    /** The account name as a normalized phone number, or null when it is not a number. */
    @Nullable
    public String getNormalizedName() {
        return SmsReader.containsLetters(accountName) ? null : SmsReader.normalizeAddress(accountName);
    }

    @Nullable
    public String getCountryCode() {
        return new PhoneNumber(accountName).getCountryCode();
    }

    public boolean isNewsletter() {
        return newsletter;
    }

    public boolean isBusinessAccount() {
        return businessAccount;
    }

    public boolean isGroup() {
        return group;
    }

    public synchronized boolean isNewConversation() {
        return newConversation;
    }

    public synchronized void setNewConversation(boolean newConversation) {
        this.newConversation = newConversation;
    }

    public synchronized boolean isByNonContact() {
        return byNonContact;
    }

    public synchronized void setByNonContact(boolean byNonContact) {
        this.byNonContact = byNonContact;
    }

    public synchronized boolean hasContact() {
        return containContact;
    }

    public synchronized void setContainContact(boolean containContact) {
        this.containContact = containContact;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public synchronized void setMaxMessages(int maxMessages) {
        this.maxMessages = maxMessages;
    }

    public synchronized void setMaxSamples(int maxSamples) {
        this.maxSamples = maxSamples;
    }

    public synchronized void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    public static long hashOf(@NonNull WhatsappMessage message) {
        return EntityExtractor.checksum(message.getText());
    }

    /**
     * Adds the messages not added before and returns how many were new. Their texts are kept as
     * samples only when keepSamples is set, up to maxSamples.
     */
    public synchronized int addMessages(@NonNull List<WhatsappMessage> messages, boolean keepSamples) {
        int added = 0;
        for (WhatsappMessage message : messages) {
            if (!messageHashes.add(hashOf(message))) {
                continue;
            }
            added++;
            messageCount++;
            if (keepSamples && samples.size() < maxSamples) {
                samples.add(message.getText());
            }
        }
        return added;
    }

    public synchronized boolean isMessagesOverflow() {
        return messageCount > maxMessages;
    }

    /** Drops the sampled messages; seen contacts are kept. */
    public synchronized void clear() {
        samples.clear();
        messageHashes.clear();
        messageCount = 0;
    }

    public synchronized boolean isHashSeen(@NonNull WhatsappMessage message) {
        return seen.contains(hashOf(message));
    }

    public synchronized void addSeen(@NonNull WhatsappMessage message) {
        seen.add(hashOf(message));
    }

    public synchronized boolean isContactsOverflow() {
        return seen.size() > maxCount;
    }

    public synchronized void clearSeen() {
        seen.clear();
    }

    /** Drops messages and seen contacts and restarts the age. */
    public synchronized void reset() {
        clear();
        clearSeen();
        createdAt = System.currentTimeMillis();
    }

    /** Sampled texts are written only for summaries that include hashes, as their CRCs. */
    @NonNull
    public synchronized JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("newsletter", newsletter);
        json.put("business", businessAccount);
        json.put("group", group);
        json.put("non_contact", byNonContact);
        json.put("has_contact", containContact);
        json.put("msg_cnt", messageCount);
        if (includeHashes) {
            final JSONArray hashes = new JSONArray();
            for (String sample : samples) {
                hashes.put(EntityExtractor.checksum(sample));
            }
            json.put("msg_crc", hashes);
        }
        return json;
    }
}
