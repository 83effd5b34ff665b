package app.message;

import app.core.StringMatcher;
import app.embedding.VerdictInfo;
import app.errors.MetricsSink;
import app.logging.Logger;
import app.model.ModelStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.TextNormalizer;

/**
 * Represents a MessageData with embeddings, allowing access to MessageData and embeddings.
 */
public class EmbeddedMessageData extends MessageStats {
	/** The model source for obtaining embeddings; may be null if embeddings are unavailable. */
	public ModelStore embeddingSource;
	/** Cached embedding result to avoid refetching. */
	public EmbeddingResult cachedEmbedding;

	/**
	 * The embedding is not computed here; it waits for the first getter or toJson call.
	 */
	public EmbeddedMessageData(
		String message,
		TextNormalizer normalizer,
		StringMatcher matcher,
		int messageLimit,
		boolean includeText,
		boolean includeUrls,
		MetricsSink metricsSink,
		Logger logger,
		ModelStore embeddingSource
	) {
		super(message, normalizer, matcher, messageLimit, includeText, includeUrls, metricsSink, logger);
		this.embeddingSource = embeddingSource;
	}

	/**
	 * Gets the embedding result, using caching to avoid refetching.
	 *
	 * @return An {@link EmbeddingResult} containing the embedding data, or a default instance if unavailable.
	 */
	public EmbeddingResult getEmbedding() {
		// The first call runs the model, or stores an empty result when there is no source. Either
		// result is cached, so the model runs at most once per source.
		if (cachedEmbedding == null) {
			cachedEmbedding =
				(embeddingSource != null)
				? new EmbeddingResult(getMessage(), embeddingSource.getModel())
				: new EmbeddingResult();
		}
		return cachedEmbedding;
	}

	/**
	 * Setting a new source clears the cache, so the next getter runs the model again.
	 */
	public void setEmbeddingSource(ModelStore src) {
		embeddingSource = src;
		// Reset cached embedding so it is recomputed
		cachedEmbedding = null;
	}

	@Override
	public JSONObject toJson() throws JSONException {
		JSONObject json = super.toJson();
		JSONArray embeddingJsonArray = getEmbeddingArray();
		// The array and its CRC are written together or not at all. The verdict object is only
		// added when a verdict exists.
		if (embeddingJsonArray != null) {
			json.put("msg_dsc_emb", embeddingJsonArray);
			json.put("msg_dsc_emb_crc", getEmbeddingCrc());
		}
		JSONObject jsonObjectVerdict = new JSONObject();
		VerdictInfo verdictInfo = getVerdict();
		if (verdictInfo != null) {
			jsonObjectVerdict.put("val", verdictInfo.value);
			jsonObjectVerdict.put("th", verdictInfo.threshold);
			jsonObjectVerdict.put("is_risky", verdictInfo.isRisky);
			json.put("msg_dsc_ver", jsonObjectVerdict);
		}
		// A null model name removes the key instead of writing null.
		json.put("msg_dsc_model", getModelName());
		// Timing is always written. For an empty result it is the time of the empty constructor.
		json.put("msg_dsc_emb_timing", getEmbedding().elapsedMillis);
		return json;
	}

	public JSONArray getEmbeddingArray() {
		return getEmbedding().getEmbeddingArray();
	}

	public VerdictInfo getVerdict() {
		return getEmbedding().getVerdict();
	}

	public long getEmbeddingCrc() {
		return getEmbedding().getEmbeddingCrc();
	}

	public String getModelName() {
		return getEmbedding().getModelName();
	}
}
