package app.message;

import androidx.annotation.NonNull;

import app.context.AppContext;
import app.core.TextNormalizer;
import app.core.TldMatcher;
import app.errors.ExceptionReporter;
import app.logging.LmbLogger;
import app.model.ModelStore;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;
import java.util.Iterator;

import sim.SimInfo;
import y9.ForegroundAggregator;

/**
 * Holds a message's analysis data together with its sender and carrier details.
 */
public class MessageRecord {
	public final long timestamp;

	public PhoneNumber phoneNumber;

    @NonNull
	public final String date;

	public EmbeddedMessageData messageData;

	public String carrierId;

	public String carrierName;

	public final String foregroundPackage;

	public final AppContext context;

	public MessageOptions options;

	/**
	 * Uses the process-wide AppContext, and the current time's Date.toString as the date.
	 */
	public MessageRecord(String phone, String message, @NonNull MessageOptions options) {
		this(AppContext.requireInstance(), phone, message, new Date().toString(), options);
	}

	/**
	 * messageData must be built before refreshCarrierInfo, which reads it. A null phone or date
	 * becomes "". The timestamp is construction time and is independent of date.
	 */
	public MessageRecord(@NonNull AppContext context, String phone, String message, String date, @NonNull MessageOptions options) {
		this.context = context;
		this.options = options;
		this.timestamp = System.currentTimeMillis();
		this.messageData = createMessageData(message, options, context);
		this.phoneNumber = new PhoneNumber(phone == null ? "" : phone);
		this.date = date == null ? "" : date;
		// The foreground package is captured only when includeUrls is set, and is fixed
		// afterwards.
		this.foregroundPackage = options.isIncludeUrls() ? getPackageName() : null;
		refreshCarrierInfo();
	}

	/**
	 * Replaces the min-hash with an empty one. getId then passes CRC 0, and toJson omits
	 * msg_minhash.
	 */
	public void
	resetMessageData() {
		messageData.clearMinHash();
	}

	/**
	 * An embedding source is attached only when embedding is enabled. isIncludeUrls is passed
	 * as the includeUrls flag, as in applyOptions.
	 */
	public final EmbeddedMessageData
	createMessageData(String message, @NonNull MessageOptions options, AppContext context) {
		ModelStore embeddingSrc = (options.isEmbeddingEnabled())
			? ModelStore.getInstance(context)
			: null;
		return new EmbeddedMessageData(
			message,
			new TextNormalizer(),
			TldMatcher.getInstance(),
			SimInfo.getInstance(context).getLimit(),
			options.isIncludeText(),
			options.isIncludeUrls(),
			ExceptionReporter.getInstance(),
			LmbLogger.getInstance(),
			embeddingSrc
		);
	}

	/**
	 * The id is derived from the min-hash CRC, so it changes whenever the min-hash is rebuilt or
	 * cleared.
	 */
	public String getId() {
		return context.getSessionState().newId(getMessageData().getMinHashCrc());
	}

	public String getCarrierId() {
		return carrierId;
	}

	public String getCarrierName() {
		return carrierName;
	}

	public final String getPackageName() {
		return new ForegroundAggregator(context, packageName -> { }).getForegroundPackage();
	}

	public long getTimestamp() {
		return timestamp;
	}

	public String getForegroundPackage() {
		return foregroundPackage;
	}

	public PhoneNumber getPhoneNumber() {
		return phoneNumber;
	}

	public MessageStats getMessageData() {
		return messageData;
	}

	public MessageOptions getOptions() {
		return options;
	}

	/**
	 * Carrier details are only kept when the message contains URLs or phone numbers.
	 */
	public final void
	refreshCarrierInfo() {
		// Carrier fields are set only when the message has words or similar words. Otherwise they
		// are null and drop out of the JSON.
		final boolean hasPhon = messageData.hasContent();
		this.carrierName = hasPhon ? context.getSessionState().getNetworkOperatorName2() : null;
		this.carrierId = hasPhon ? context.getSessionState().getNetworkOperator2() : null;
	}

	public void
	setPhoneNumber(String phone) {
		this.phoneNumber = new PhoneNumber(phone == null ? "" : phone);
	}

	/**
	 * The given options are used only for this rebuild; getOptions still returns the stored ones.
	 */
	public void
	updateMessageData(String message, MessageOptions options) {
		this.messageData = createMessageData(message, options, context);
		this.refreshCarrierInfo();
	}

	/**
	 * Convert collected message data to a JSON object.
	 *
	 * @return JSONObject representing the message assessment
	 * @throws JSONException if an error occurs during JSON generation
	 */
	@NonNull
	public JSONObject toJson() throws JSONException {
		return toJsonInternal(true);
	}

	/**
	 * Internal method to convert collected message data to a JSON object.
	 *
	 * @param includeId Whether to include the message ID in the JSON.
	 * @return JSONObject representing the message assessment.
	 * @throws JSONException If an error occurs during JSON construction.
	 */
	@NonNull
	public JSONObject toJsonInternal(boolean includeId) throws JSONException {
		// Phone fields are merged after message fields, so a shared key would take the phone
		// value.
		JSONObject obj = JsonMerger.mergeJson(getMessageData().toJson(), getPhoneNumber().toJson());
		if (includeId) {
			obj.put("_id", getId());
		}

		// Null values remove these keys rather than writing JSON null.
		obj.put("carrier", getCarrierName());
		obj.put("carrier_id", getCarrierId());
		obj.put("fg_pkg", getForegroundPackage());
		return obj;
	}

	/**
	 * Applies the specified MessageOptions to the message data and stores them.
	 *
	 * @param options The MessageOptions to apply.
	 */
	public void
	applyOptions(@NonNull MessageOptions options) {
		// Rebuilds the min-hash and wordsJson for the new flags. Swapping the source also discards
		// any cached embedding.
		this.messageData.initMinHash(options.isIncludeText(), options.isIncludeUrls());

		ModelStore embeddingSrc = (options.isEmbeddingEnabled())
			? ModelStore.getInstance(context)
			: null;
		this.messageData.setEmbeddingSource(embeddingSrc);

		this.options = options;
	}

	public void
	putAllInto(@NonNull JSONObject toJsonObjectInto, boolean includeId) throws JSONException {
		// Keys already in the target are overwritten.
		JSONObject fromJsonObjectMessaeAssessment = toJsonInternal(includeId);
		Iterator<String> iKey = fromJsonObjectMessaeAssessment.keys();
		while (iKey.hasNext()) {
			String key = iKey.next();
			toJsonObjectInto.put(key, fromJsonObjectMessaeAssessment.opt(key));
		}
	}

	public void
	putUrls(@NonNull JSONObject json) throws JSONException {
		// When no words JSON was built this is null, so the urls key is removed.
		json.put("urls", getMessageData().getWordsJson());
	}
}
