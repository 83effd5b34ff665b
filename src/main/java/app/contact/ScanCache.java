package app.contact;

import androidx.annotation.NonNull;

import app.chat.FileInfo;

import app.chat.MessageSummary;

import chat.source.WhatsappMessage;

import app.context.AppContext;

import app.logging.LmbLogger;

import app.scanconfig.ScanOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide cache of summaries keyed by ScanOptions.getName(). `current` is the entry most
 * recently chosen by select.
 */
public class ScanCache {
	public static ScanCache instance;
	public final String logTag;
	public final ConcurrentHashMap<String,MessageSummary> entries;
	public final ContactSubmitTask contactSubmitTask;
	public MessageSummary current;

	public boolean forceSync;
	public boolean cloudEnabled;
	public boolean scanEnabled;
	public boolean deferred;
	public int lowThreshold;
	public int highThreshold;
	public int maxSize;
	public long maxAgeMinutes;

	public ScanCache() {
		logTag = LmbLogger.getInstance().getTag(ScanCache.class);
		entries = new ConcurrentHashMap<>();
		current = null;

		forceSync = false;
		cloudEnabled = false;
		scanEnabled = false;
		deferred = false;
		lowThreshold = 50;
		highThreshold = 70;
		maxSize = 300;
		// Seven days in minutes (10080). isOlderThanMaxAge converts it to milliseconds.
		maxAgeMinutes = 7 * 24 * 60L;

		// AppContext.requireInstance() is called here, so the AppContext instance must exist
		// before the first getInstance().
		contactSubmitTask = new ContactSubmitTask(AppContext.requireInstance());
	}

	public static synchronized ScanCache getInstance() {
		if (instance == null) {
			instance = new ScanCache();
		}

		return instance;
	}

	/**
	 * && binds tighter than ||. A group qualifies only if the sender is a non-contact and there is
	 * no contact. Newsletters and business accounts qualify on their own. The conversation must be
	 * new in every case.
	 */
	public static boolean shouldScan(@NonNull MessageSummary summary) {
		return summary.isNewConversation() && (summary.isNewsletter() ||
			summary.isBusinessAccount() ||
			summary.isGroup() && summary.isByNonContact() && !summary.hasContact());
	}

	public final void submitIfNeeded(@NonNull MessageSummary summary) {
		if (isCloudEnabled() && shouldScan(summary)) {
			contactSubmitTask.submitReport(summary);
		}
	}

	public final void scanContacts(@NonNull MessageSummary summary, @NonNull List<WhatsappMessage> messages) {
		// If the contact limit was already exceeded, the seen set is cleared and nothing is
		// submitted on this pass.
		if (isScanEnabled() && shouldScan(summary) && !messages.isEmpty()) {
			if (summary.isContactsOverflow()) {
				summary.clearSeen();
			} else {
				summary.setMaxCount(getMaxSize());
				for (WhatsappMessage msg : messages) {
					if (!isValidContact(msg)) {
						continue;
					}

					// Messages with an already-seen hash are skipped, so each contact is submitted
					// once until the seen set is cleared.
					if (summary.isHashSeen(msg)) {
						continue;
					}

					summary.addSeen(msg);
					// The message that crosses the limit is recorded but not submitted, and the
					// rest of the batch is dropped.
					if (summary.isContactsOverflow()) {
						summary.clearSeen();
						break;
					}

					// The session must be set before submitContact, which ignores messages without
					// one.
					msg.setSession(summary);
					configureContact(msg);
					contactSubmitTask.submitContact(msg, isDeferred());
				}
			}
		}
	}

	public static List<FileInfo> extractContacts(@NonNull List<WhatsappMessage> messages) {
		List<FileInfo> list = new ArrayList<>();
		for (WhatsappMessage whatsappMessage : messages) {
			FileInfo entry = whatsappMessage.getMode();
			if (entry != null) {
				list.add(entry);
			}
		}

		return list;
	}

	public final void processEntry(@NonNull MessageSummary summary, @NonNull List<WhatsappMessage> messages) {
		// A summary that is no longer a new conversation is reset and never scanned.
		if (!summary.isNewConversation()) {
			summary.reset();
			return;
		}

		if (needsRefresh(summary)) {
			summary.reset();
			// The entry is stale or has overflowed in both messages and contacts. It is marked not
			// new so later passes take the branch above.
			summary.setNewConversation(false);
			return;
		}

		handleEntry(summary, messages);
	}

	public final boolean prepareEntry(@NonNull MessageSummary summary, @NonNull List<WhatsappMessage> messages) {
		final var list = extractContacts(messages);

		if (!shouldScan(summary)) {
			return false;
		}

		// With cloud, scanning and deferral all off, the summary is reset so it holds nothing.
		if (!isCloudEnabled() && !isScanEnabled() && !isDeferred()) {
			summary.reset();
			return false;
		}

		summary.setMaxMessages(getLowThreshold());
		summary.setMaxSamples(getHighThreshold());

		// Returns 0 when nothing new was added, so nothing is submitted for a repeated batch.
		final int added = summary.addMessages(messages, isCloudEnabled() || isDeferred());
		if (added == 0) {
			return false;
		}

		if (summary.isMessagesOverflow()) {
			// On message overflow the summary is cleared and submission skipped. handleEntry still
			// runs scanContacts afterwards.
			summary.clear();
			return false;
		}

		return true;
	}

	public final void handleEntry(MessageSummary summary, @NonNull List<WhatsappMessage> messages) {
		if (summary == null) {
			return;
		}

		if (prepareEntry(summary, messages)) {
			submitIfNeeded(summary);
		}

		// Runs whatever prepareEntry returned. It has its own shouldScan and scanEnabled checks.
		scanContacts(summary, messages);
	}

	public final void configureContact(@NonNull WhatsappMessage contact) {
		var options = contact.getRecord().getOptions();
		options.setIncludeText(true);
		options.setEmbeddingEnabled(true);
		contact.getRecord().applyOptions(options);
	}

	@NonNull
	public final MessageSummary createEntry(@NonNull ScanOptions options, @NonNull List<WhatsappMessage> messages) {
		final var summary = new MessageSummary(options.getName(), options.isRecursive(), options.isCached(),
			options.isVerbose(), options.isFast(), cloudEnabled);
		if (options.isVerbose()) {
			summary.setByNonContact(options.isActive());
			summary.setContainContact(options.isPending());
		}

		entries.put(options.getName(), summary);
		if (shouldScan(summary)) {
			// Unlike handleEntry, the result of prepareEntry is not checked here, so
			// submitIfNeeded runs even when nothing was added.
			prepareEntry(summary, messages);
			submitIfNeeded(summary);
			scanContacts(summary, messages);
		}

		return summary;
	}

	public final boolean needsRefresh(@NonNull MessageSummary summary) {
		// && binds tighter than ||. Refresh when too old, or when both limits have overflowed.
		return isOlderThanMaxAge(summary) || summary.isMessagesOverflow() && summary.isContactsOverflow();
	}

	public final synchronized boolean isOlderThanMaxAge(@NonNull MessageSummary summary) {
		// With the default 10080 minutes the limit is 604,800,000 ms.
		return (System.currentTimeMillis() - summary.getCreatedAt()) > maxAgeMinutes * 60_000L;
	}

	public final boolean isValidContact(WhatsappMessage msg) {
		return msg != null && msg.getRecordInfo() != null && msg.getStatus() == 0;
	}

	public synchronized void setLowThreshold(int lowThreshold) {
		this.lowThreshold = lowThreshold;
	}

	public synchronized void setHighThreshold(int highThreshold) {
		this.highThreshold = highThreshold;
	}

	public synchronized void setMaxSize(int maxSize) {
		this.maxSize = maxSize;
	}

	public synchronized void setMaxAgeMinutes(long maxAgeMinutes) {
		this.maxAgeMinutes = maxAgeMinutes;
	}

	public synchronized boolean isScanEnabled() {
		return scanEnabled;
	}

	public synchronized boolean isDeferred() {
		return deferred;
	}

	public synchronized void setDeferred(boolean value) {
		deferred = value;
	}

	public synchronized boolean isForceSync() {
		return forceSync;
	}

	public synchronized void setForceSync(boolean value) {
		forceSync = value;
	}

	public synchronized boolean isCloudEnabled() {
		return cloudEnabled;
	}

	public synchronized void setCloudEnabled(boolean enabled) {
		cloudEnabled = enabled;
	}

	public synchronized int getLowThreshold() {
		return lowThreshold;
	}

	public synchronized int getHighThreshold() {
		return highThreshold;
	}

	public synchronized int getMaxSize() {
		return maxSize;
	}

	public synchronized void setScanEnabled(boolean enabled) {
		scanEnabled = enabled;
	}

	public synchronized boolean matchesCurrent(@NonNull CharSequence name) {
		if (current == null) {
			return false;
		}

		// contentEquals compares characters, so any CharSequence type matches an equal String.
		return current.getAccountName().contentEquals(name);
	}

	public synchronized MessageSummary select(@NonNull ScanOptions options, @NonNull List<WhatsappMessage> messages) {
		current = entries.get(options.getName());
		if (current == null) {
			current = createEntry(options, messages);
		} else {
			processEntry(current, messages);
		}

		return current;
	}

	/**
	 * Not synchronized. If select has not run yet, `current` is null, handleEntry returns at once
	 * and null is returned.
	 */
	public MessageSummary refreshCurrent(@NonNull List<WhatsappMessage> messages) {
		handleEntry(current, messages);
		return current;
	}

	public synchronized MessageSummary getEntry(@NonNull String name) {
		return entries.get(name);
	}
}
