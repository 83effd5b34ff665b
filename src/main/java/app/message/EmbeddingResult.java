package app.message;

import android.os.SystemClock;

import androidx.annotation.NonNull;

import app.common.CrcUtil;
import app.embedding.VerdictInfo;
import app.errors.ExceptionReporter;
import com.lantavia.dscembedder.EmbeddingModel;

import org.json.JSONArray;

/** Stores embedding data for a message, including embeddings and a verdict info. */
public class EmbeddingResult {
	public final JSONArray embeddingArray;
	public final long embeddingCrc;
	public final VerdictInfo verdict;
	public final String modelName;
	public final int elapsedMillis;

	/**
	 * Empty result: null array, verdict and model name, CRC 0, and a near-zero elapsed time.
	 */
	public EmbeddingResult() {
		this(null, null);
	}

	/** Returns the CRC32 checksum of the embeddings. */
	public long getEmbeddingCrc() {
		return embeddingCrc;
	}

	/** Returns the embeddings in json format */
	public JSONArray getEmbeddingArray() {
		return embeddingArray;
	}

	/** Returns the name of the model that produced the embeddings. */
	public String getModelName() {
		return modelName;
	}

	/** Returns the classification result from embeddings. */
	public VerdictInfo getVerdict() {
		return verdict;
	}

	@NonNull
	@Override
	public String toString() {
		return "LambadaMessageEmbedding{" +
			"embeddingJsonArray=" + embeddingArray +
			", embeddingCrc32=" + embeddingCrc +
			", verdict=" + verdict +
			", modelName='" + modelName + '\'' +
			'}';
	}

	/**
	 * Runs the model on the given text and stores the embeddings as a JSONArray, together with the time it took.
	 */
	public EmbeddingResult(String prompt, EmbeddingModel model) {
		final long startedAt = SystemClock.elapsedRealtime();
		// Initialize derived data to defaults
		String modelName = null;
		long crc32 = 0L;
		JSONArray embeddingArray = null;
		VerdictInfo verdict = null;
		// Process if inputs are valid, exceptions are reported
		if (prompt != null && !prompt.isEmpty() && model != null) {
			// Only the JSON conversion is inside the try, so an exception from predict leaves this
			// constructor.
			final app.embedding.EmbeddingResult prediction = model.embed(prompt);
			if (prediction != null) {
				// The model name is kept even when conversion fails. The verdict then stays null,
				// because it is assigned after the array.
				modelName = prediction.modelName;
				try {
					embeddingArray = new JSONArray(prediction.embedding);
					verdict = prediction.verdict;
				} catch (Exception e) {
					ExceptionReporter.getInstance().handleException(e);
				}
				crc32 = CrcUtil.crc32(embeddingArray);
			}
		}
		// Monotonic elapsed time covering prediction and conversion, cast to int milliseconds.
		this.elapsedMillis = (int) (SystemClock.elapsedRealtime() - startedAt);
		this.embeddingArray = embeddingArray;
		this.embeddingCrc = crc32;
		this.verdict = verdict;
		this.modelName = modelName;
	}
}
