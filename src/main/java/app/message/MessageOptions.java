/*
 * Mutable set of flags used when building message data: text, URLs and stats default to on and
 * embedding to off, and every setter returns the same object so calls can be chained.
 */
package app.message;

/**
 * Class for message compute options.
 */
public class MessageOptions {
	public boolean includeText;
	public boolean includeUrls;
	public boolean includeStats;
	/**
	 * MessageRecord reads this to decide whether a model source is attached when message data is
	 * built or options are applied.
	 */
	public boolean embeddingEnabled;

	public MessageOptions() {
		includeText = true;
		includeUrls = true;
		includeStats = true;
		embeddingEnabled = false;
	}

	public boolean isIncludeStats() {
		return includeStats;
	}

	public boolean isIncludeUrls() {
		return includeUrls;
	}

	public boolean isIncludeText() {
		return includeText;
	}

	public MessageOptions setIncludeStats(boolean includeStats) {
		this.includeStats = includeStats;
		return this;
	}

	public MessageOptions setIncludeUrls(boolean includeUrls) {
		this.includeUrls = includeUrls;
		return this;
	}

	public MessageOptions setEmbeddingEnabled(boolean embeddingEnabled) {
		this.embeddingEnabled = embeddingEnabled;
		return this;
	}

	public MessageOptions setIncludeText(boolean includeText) {
		this.includeText = includeText;
		return this;
	}

	public boolean isEmbeddingEnabled() {
		return embeddingEnabled;
	}
}
