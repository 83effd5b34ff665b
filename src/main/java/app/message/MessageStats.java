package app.message;

import app.core.EntityExtractor;
import app.core.MessageAnalyzer;
import app.core.StringMatcher;
import app.errors.MetricsSink;
import app.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Set;

import app.core.TextNormalizer;

/**
 * Encapsulates computed statistics and derived data for message content analysis.
 */
public class MessageStats {

	/** The raw message string provided at construction. */
	public final String message;
	/** The normalized version of the message used for analysis. */
	public final String normalizedMessage;
	/** Set of words extracted from the message. */
	public final Set<String> words;
	/** Set of similar words extracted from the message. */
	public final Set<String> similarWords;
	public final int wordCount;
	// Message stats
	public final int innerCount;
	public final int digitCount;
	public final int latinCount;
	public final int similarCount;
	public final int uniqueSimilarCount;
	public final int randomWordCount;
	// Computed derived data
	public MinHashResult minHash;
	public JSONArray wordsJson;
	/** Length of the normalized message. */
	public final int messageLength;
	// Counts
	public final int phoneCount;
	public final int urlCount;

	/**
	 * Constructs a {@link MessageStats} by analyzing the message with a {@link MessageAnalyzer}.
	 *
	 * @param _message The message string to analyze. If null, treated as an empty string.
	 * @param textNormalizer The {@link TextNormalizer} to use for normalizing the message text.
	 * @param entityExtractor The {@link StringMatcher} for extracting entities from the message.
	 * @param independentCount The limit passed to the analyzer.
	 * @param includeText Whether to include the raw message text in the JSON output.
	 * @param includeUrls Whether to include URL words in the JSON output.
	 * @param metricsSink The {@link MetricsSink} for reporting metrics during analysis.
	 * @param logger The {@link Logger} for logging during analysis.
	 */
	public MessageStats(
		String _message,
		TextNormalizer textNormalizer,
		StringMatcher entityExtractor,
		int independentCount,
		boolean includeText,
		boolean includeUrls,
		MetricsSink metricsSink,
		Logger logger
	) {
		// A null message is analysed as "", so message is never null after construction.
		this.message = _message == null ? "" : _message;
		MessageAnalyzer analyzer = new MessageAnalyzer(textNormalizer, entityExtractor, this.message, metricsSink, logger);
		// The limit is applied before any result is read from the analyzer.
		analyzer.setLimit(independentCount);
		normalizedMessage = analyzer.getNormalizedText();

		words = analyzer.getWords();
		similarWords = analyzer.getSimilarWords();
		// phoneCount is the size of similarWords and urlCount the size of words; JSON writes them
		// as phn_cnt and url_cnt.
		phoneCount = similarWords.size();
		similarCount = analyzer.getSimilarCount();
		uniqueSimilarCount = analyzer.getUniqueSimilarCount();
		latinCount = analyzer.getLatinCount();
		randomWordCount = analyzer.getRandomWordCount();
		innerCount = analyzer.getInnerCount();
		digitCount = analyzer.getDigitCount();
		urlCount = words.size();
		// Length and word count are taken from the normalized text, not the raw message.
		messageLength = normalizedMessage.length();
		wordCount = EntityExtractor.countWords(normalizedMessage);
		// Must run last: shouldEmbed reads urlCount and phoneCount, and the min-hash reads
		// normalizedMessage.
		initMinHash(includeText, includeUrls);
	}

	public final JSONArray
	buildWordsJson() {
		JSONArray json = new JSONArray();
		for (final String word : words) {
			json.put(word);
		}
		return json;
	}

	public void
	clearMinHash() {
		// Leaves wordsJson as it is; only the min-hash is emptied.
		minHash = new MinHashResult();
	}

	public MinHashResult getMinHash() {
		return minHash;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * Gets the length of the normalized message.
	 *
	 * @return The message length.
	 */
	public int getMessageLength() {
		return messageLength;
	}

	/** Returns the count of normalized words in the message. */
	public int getWordCount() {
		return wordCount;
	}

	public long getMinHashCrc() {
		return getMinHash().getMinHashCrc();
	}

	public JSONArray getMinHashArray() {
		return getMinHash().getMinHashArray();
	}

	public int getLatinCount() {
		return latinCount;
	}

	public int getSimilarCount() {
		return similarCount;
	}

	public int getPhoneCount() {
		return phoneCount;
	}

	public int getRandomWordCount() {
		return randomWordCount;
	}

	public int getUniqueSimilarCount() {
		return uniqueSimilarCount;
	}

	public Set<String> getSimilarWords() {
		return similarWords;
	}

	public JSONObject toJsonText() throws JSONException {
		if (getMessage() == null) {
			return null;
		}
		JSONObject jsonText = new JSONObject();
		jsonText.put("ic", innerCount);
		jsonText.put("dc", digitCount);
		return jsonText;
	}

	/** Number of entries in {@link #words}. */
	public int getUrlCount() {
		return urlCount;
	}

	/**
	 * Gets the set of words found in the message.
	 *
	 * @return The set of words.
	 */
	public Set<String> getWords() {
		return words;
	}

	/**
	 * Get URLs encoded as json array.
	 *
	 * @return a {@link JSONArray} of URLs, or null if they are not included.
	 */
	public JSONArray getWordsJson() {
		return this.wordsJson;
	}

	public boolean
	hasContent() {
		return !getWords().isEmpty() || !getSimilarWords().isEmpty();
	}

	/**
	 * includeText is required, then includeUrls or at least one word or similar word. With text
	 * on, urls off, urlCount 0 and phoneCount 2, the result is true.
	 */
	public final boolean
	shouldEmbed(boolean includeText, boolean includeUrls) {
		return includeText
			&& (
				includeUrls
				|| urlCount > 0
				|| phoneCount > 0
			);
	}

	public void
	initMinHash(boolean includeText, boolean includeUrls) {
		// When this is false, wordsJson is null and the empty min-hash makes toJson skip the
		// min-hash keys.
		if (shouldEmbed(includeText, includeUrls)) {
			this.wordsJson = buildWordsJson();
			// An empty normalized message still yields an empty result with CRC 0.
			this.minHash = new MinHashResult(normalizedMessage);
		} else {
			this.wordsJson = null;
			this.minHash = new MinHashResult();
		}
	}

	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("msg_len", getMessageLength());
		json.put("msg_wc", getWordCount());

		JSONArray minHashJsonArray = getMinHashArray();
		// The array and its CRC are written together or not at all.
		if (minHashJsonArray != null) {
			json.put("msg_minhash", minHashJsonArray);
			json.put("msg_minhash_crc", getMinHashCrc());
		}
		json.put("rnd_wc", getRandomWordCount());
		json.put("phn_cnt", getPhoneCount());
		json.put("similar_cnt", getSimilarCount());
		json.put("unq_similar_cnt", getUniqueSimilarCount());
		json.put("latin_cnt", getLatinCount());
		json.put("url_cnt", getUrlCount());
		JSONObject jsonMessageData = toJsonText();
		// Carries only the ic and dc counts, never the raw message text.
		json.put("text", jsonMessageData);
		return json;
	}
}
