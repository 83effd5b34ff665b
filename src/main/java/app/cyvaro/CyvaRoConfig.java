/*
 * Holds the control stage settings as a process-wide singleton. The constructor loads each value
 * from the control_stage preferences with built-in defaults. applyRemoteConfig overwrites the
 * values present in a server JSON object, saves them back and stamps lastUpdateTime. Several keys
 * also push changes into CleanState, the cache, CloudService, AccessibilityMonitor, MonitorManager
 * and SimInfo, and may refresh detectors. The isX methods test an AppSnapshot's event type against
 * the loaded sets, and isPeriodExpired compares the time since the last update with cyvaRoPeriod.
 */
package app.cyvaro;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import sim.SimInfo;

import com.lantavia.lambada.cs.CleanState;

import accessibility.rules.DetectorRegistry;

import accessibility2.AccessibilityMonitor;

import app.cache2.CacheManager2;

import app.context.AppContext;
import app.context.SafePreferences;

import app.errors.ExceptionReporter;

import app.events2.AppSnapshot;
import app.events2.EventType;

import app.logging.LmbLogger;

import app.playmonitor.MonitorManager;

import app.rules.DetectionRules;

import cloud.CloudService;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the control stage configuration, read from preferences and
 * updated from a remote JSON object.
 */
public class CyvaRoConfig {
	/**
	 * {@link EventType}s reported as ignored by {@link #isIgnored(AppSnapshot)}.
	 */
	public final Set<EventType> ignoredEvents = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
			EventType.LMB_FS_SDCARD, EventType.LMB_NOTIF_FOREGROUND, EventType.LMB_GLOBAL_NOTIFICATION
	)));

	/**
	 * Kept as names rather than EventType values because it is the default string set read for
	 * BX_EVENTS from preferences.
	 */
	public static final Set<String> accessibilityEventNames = new HashSet<>(Arrays.asList(
			EventType.LMB_ACC_WEBVIEW_LAUNCHED.name(), EventType.LMB_ACC_LOGIN.name(), EventType.LMB_ACC_OVERLAY.name()));

	/**
	 * Created lazily by getInstance, which is synchronized so that only one instance is built.
	 */
	public static CyvaRoConfig instance = null;

	public final AppContext settings;
	public final ExceptionReporter exceptionLogger = ExceptionReporter.getInstance();
	public final LmbLogger storage = LmbLogger.getInstance();

	public final String instanceTag = storage.getTag(this);

	/**
	 * The EventType sets are converted by EventType.stringIdSetToIdSet from the string ids kept in
	 * preferences, while the String sets are held as stored.
	 */
	public Set<EventType> blacklistedEvents;
	public Set<EventType> whitelistedEvents;
	public Set<EventType> bxEvents;
	public Set<EventType> cleanStateTriggers;
	public Set<String> fgSkipEvents;
	public long eventSendingPeriod;
	public long localEventsDbLimit;
	public long cyvaRoPeriod;
	public long lastUpdateTime;
	public long forcedCleanStateTime;
	public long longTermFgStatsTime;
	public long shortTermFgStatsTime;
	public int iconDistanceThreshold;
	public int fgKeepCount;
	public boolean cleanStateEnabled;
	public boolean bxScanEnabled;
	@NonNull
	public IdFilter minActivationState;
	@NonNull
	public IdFilter maxActivationState;
	public Set<String> financeApps;
	public Set<String> knownRemoteApps;
	public Set<String> knownRemoteClassNames;
	public Set<String> alertingNotificationChannels;

	/**
	 * The AppContext of the first call is kept; later calls get the same instance whatever ctx
	 * they pass.
	 */
	@NonNull
	public static synchronized CyvaRoConfig getInstance(@NonNull AppContext ctx) {
		if (instance == null) {
			instance = new CyvaRoConfig(ctx);
		}
		return instance;
	}

	/**
	 * lastUpdateTime starts at 0, so this is true until the first applyRemoteConfig. With the
	 * default period of 18000000 ms, a config applied at time T expires once more than 5 hours
	 * have passed.
	 */
	public boolean isPeriodExpired() {
		return System.currentTimeMillis() - lastUpdateTime > cyvaRoPeriod;
	}

	/**
	 * Duplicates collapse; a JSONException from any element propagates and, inside
	 * applyRemoteConfig, stops the rest of the update.
	 */
	public final HashSet<String> parseStringSet(@NonNull JSONArray array) throws JSONException {
		HashSet<String> result = new HashSet<>();
		for (int i = 0; i < array.length(); i++) {
			result.add(array.getString(i));
		}
		return result;
	}

	/**
	 * Each setting changes only when its key is present, so omitted keys keep their current value.
	 * Values go to the fields at once and to the editor, which is applied only at the end. An
	 * exception part-way keeps the field changes made so far, but no preference writes from this
	 * call are applied and lastUpdateTime is left as it was.
	 */
	public void applyRemoteConfig(JSONObject json) {
		try {
			SharedPreferences.Editor editor = settings.getPreferences("control_stage").edit();


			JSONArray blEvents = json.optJSONArray("blEvents");
			if (blEvents != null) {
				HashSet<String> blacklisted = parseStringSet(blEvents);
				editor.putStringSet("BLACKLISTED_EVENTS", blacklisted);
				blacklistedEvents = EventType.stringIdSetToIdSet(blacklisted);
			}
			JSONArray wlEvents = json.optJSONArray("wlEvents");
			if (wlEvents != null) {
				HashSet<String> whitelisted = parseStringSet(wlEvents);
				editor.putStringSet("WHITELISTED_EVENTS", whitelisted);
				whitelistedEvents = EventType.stringIdSetToIdSet(whitelisted);
			}
			JSONArray skipEvents = json.optJSONArray("fgSkipEvents");
			if (skipEvents != null) {
				fgSkipEvents = parseStringSet(skipEvents);
				editor.putStringSet("FG_SKIP_EVENTS", fgSkipEvents);
			}

			// json.has guards each scalar, so the optInt and optLong fallbacks apply only when the
			// key exists with a value of another type.
			if (json.has("iconThreshold")) {
				iconDistanceThreshold = json.optInt("iconThreshold", 10);
				editor.putInt("ICON_DISTANCE_THRESHOLD", iconDistanceThreshold);
			}
			if (json.has("fgKeepCnt")) {
				fgKeepCount = json.optInt("fgKeepCnt", 5);
				editor.putInt("FG_KEEP_CNT", fgKeepCount);
			}

			if (json.has("eventPeriod")) {
				eventSendingPeriod = json.optLong("eventPeriod", 900000L);
				editor.putLong("EVENT_SENDING_PERIOD", eventSendingPeriod);
			}

			if (json.has("localEL")) {
				localEventsDbLimit = json.optLong("localEL", 10240L);
				editor.putLong("LOCAL_EVENTS_DB_LIMIT", localEventsDbLimit);
			}
			if (json.has("csPeriod")) {
				cyvaRoPeriod = json.optLong("csPeriod", 18000000L);
				editor.putLong("CONTROL_STAGE_PERIOD", cyvaRoPeriod);
			}
			if (json.has("cleanStateEnabled")) {
				// CleanState is updated at once, before the preference write is applied.
				cleanStateEnabled = json.optBoolean("cleanStateEnabled", true);
				CleanState.getInstance(settings).setEnabled(cleanStateEnabled);
				editor.putBoolean("CLEAN_STATE_ENABLED", cleanStateEnabled);
			}
			// anc, kra and krcn each replace their whole set with the parsed strings.
			JSONArray anc = json.optJSONArray("anc");
			if (anc != null) {
				alertingNotificationChannels = parseStringSet(anc);
				editor.putStringSet("ALERTING_NOTIFICATION_CHANNELS", alertingNotificationChannels);
			}
			JSONArray kra = json.optJSONArray("kra");
			if (kra != null) {
				knownRemoteApps = parseStringSet(kra);
				editor.putStringSet("KNOWN_REMOTE_APPS", knownRemoteApps);
			}
			JSONArray krcn = json.optJSONArray("krcn");
			if (krcn != null) {
				knownRemoteClassNames = parseStringSet(krcn);
				editor.putStringSet("KNOWN_REMOTE_CLASS_NAMES", knownRemoteClassNames);
			}
			JSONArray triggers = json.optJSONArray("cleanStateTriggers");
			if (triggers != null) {
				HashSet<String> ids = parseStringSet(triggers);
				editor.putStringSet("CLEAN_STATE_TRIGGERS", ids);
				cleanStateTriggers = EventType.stringIdSetToIdSet(ids);
			}
			if (json.has("forcedCleanStateTime")) {
				forcedCleanStateTime = json.optLong("forcedCleanStateTime", 1800000L);
				editor.putLong("FORCED_CLEAN_STATE_TIME", forcedCleanStateTime);
			}
			// The cache is cleared only when wipeCache is true, while any wipeBxCache value, even
			// false, starts a CloudService scan.
			if (json.has("wipeCache") && json.optBoolean("wipeCache", false)) {
				CacheManager2.getInstance(settings).clearAll();
			}
			if (json.has("wipeBxCache")) {
				CloudService.getInstance(settings).runScan();
			}
			JSONArray accWl = json.optJSONArray("accWl");
			// Accessibility settings are saved by AccessibilityMonitor itself and not through this
			// editor.
			AccessibilityMonitor a11y = AccessibilityMonitor.getInstance();
			if (accWl != null) {
				HashSet<String> ids = parseStringSet(accWl);
				a11y.saveWhitelist(settings, ids);
			}
			// enableAcc falls back to true only when the key is present but not a boolean.
			if (json.has("enableAcc")) {
				boolean enabled = json.optBoolean("enableAcc", true);
				a11y.setEnabled(settings, enabled);
			}
			if (json.has("enableGPlayScan")) {
				MonitorManager.setEnabled(json.optBoolean("enableGPlayScan", true));
			}
			JSONArray min = json.optJSONArray("min");
			if (min != null) {
				IdFilter minState = IdFilter.of(min);
				// The raw JSON text is kept so the constructor can rebuild the filter with
				// IdFilter.parse; IdFilter.of runs first, so the field and preference are set only
				// if it returns.
				editor.putString("MIN_ACTIVATION_STATE", min.toString());
				minActivationState = minState;
			}
			JSONArray max = json.optJSONArray("max");
			if (max != null) {
				IdFilter maxState = IdFilter.of(max);
				editor.putString("MAX_ACTIVATION_STATE", max.toString());
				maxActivationState = maxState;
			}
			if (json.has("longFgStatsTime")) {
				longTermFgStatsTime = json.optLong("longFgStatsTime", 0L);
				editor.putLong("LONG_TERM_FG_STATS_TIME", longTermFgStatsTime);
			}
			if (json.has("shortFgStatsTime")) {
				shortTermFgStatsTime = json.optLong("shortFgStatsTime", 0L);
				editor.putLong("SHORT_TERM_FG_STATS_TIME", shortTermFgStatsTime);
			}
			// Set by either bxScanEnabled or bxEvents so that DetectorRegistry refreshes once,
			// after both may have changed.
			boolean shouldRefreshDetectors = false;
			if (json.has("bxScanEnabled")) {
				bxScanEnabled = json.optBoolean("bxScanEnabled");
				editor.putBoolean("BX_SCAN_ENABLED", bxScanEnabled);
				shouldRefreshDetectors = true;
			}

			if (json.has("smsMask")) {
				// The mask goes straight to SimInfo and is not kept in control_stage.
				int mask = json.optInt("smsMask", 0x7ff);
				SimInfo.getInstance(settings).setSmsMask(mask);
			}
			JSONArray bxEvents = json.optJSONArray("bxEvents");
			if (bxEvents != null) {
				HashSet<String> ids = parseStringSet(bxEvents);
				editor.putStringSet("BX_EVENTS", ids);
				this.bxEvents = EventType.stringIdSetToIdSet(ids);
				shouldRefreshDetectors = true;
			}
			JSONArray fina = json.optJSONArray("fina");
			if (fina != null) {
				HashSet<String> financeApps = parseStringSet(fina);
				editor.putStringSet("FINANCE_APPS", financeApps);
				this.financeApps = financeApps;
			}
			if (shouldRefreshDetectors) {
				DetectorRegistry.refreshDetectors(settings);
			}
			// lastUpdateTime lives only in memory; the constructor resets it to 0, so a new
			// instance reports the period as expired.
			editor.apply();
			lastUpdateTime = System.currentTimeMillis();
		} catch (Exception e) {
			exceptionLogger.handleException(e);
		}

	}


	/**
	 * Reads every setting from control_stage, falling back to the DetectionRules sets and to the
	 * same numeric defaults that applyRemoteConfig uses.
	 */
	public CyvaRoConfig(AppContext ctx) {
		settings = ctx;
		SafePreferences prefs = ctx.getPreferences("control_stage");

		cleanStateEnabled = prefs.getBoolean("CLEAN_STATE_ENABLED", true);
		localEventsDbLimit = prefs.getLong("LOCAL_EVENTS_DB_LIMIT", 10240L);
		blacklistedEvents = EventType.stringIdSetToIdSet(prefs.getStringSet("BLACKLISTED_EVENTS", new HashSet<String>()));

		Set<String> defaultTriggers = DetectionRules.APP_STATE_EVENTS;
		cleanStateTriggers = EventType.stringIdSetToIdSet(prefs.getStringSet("CLEAN_STATE_TRIGGERS", defaultTriggers));

		Set<String> defaultWhitelist = DetectionRules.MONITORED_EVENTS;
		whitelistedEvents = EventType.stringIdSetToIdSet(prefs.getStringSet("WHITELISTED_EVENTS", defaultWhitelist));
		Set<String> defaultFgSkipEvents = new HashSet<>(Arrays.asList(DetectionRules.KEY_PRESS_EVENTS));
		fgSkipEvents = prefs.getStringSet("FG_SKIP_EVENTS", defaultFgSkipEvents);
		fgKeepCount = prefs.getInt("FG_KEEP_CNT", 5);
		eventSendingPeriod = prefs.getLong("EVENT_SENDING_PERIOD", 900000L);
		cyvaRoPeriod = prefs.getLong("CONTROL_STAGE_PERIOD", 18000000L);
		forcedCleanStateTime = prefs.getLong("FORCED_CLEAN_STATE_TIME", 1800000L);
		longTermFgStatsTime = prefs.getLong("LONG_TERM_FG_STATS_TIME", 0L);
		shortTermFgStatsTime = prefs.getLong("SHORT_TERM_FG_STATS_TIME", 0L);
		iconDistanceThreshold = prefs.getInt("ICON_DISTANCE_THRESHOLD", 10);
		bxScanEnabled = prefs.getBoolean("BX_SCAN_ENABLED", false);

		Set<String> financeApps = DetectionRules.BANKING_PACKAGES;
		this.financeApps = prefs.getStringSet("FINANCE_APPS", financeApps);

		Set<String> defaultKnownRemotePackages = DetectionRules.REMOTE_ACCESS_PACKAGES;
		knownRemoteApps = prefs.getStringSet("KNOWN_REMOTE_APPS", defaultKnownRemotePackages);

		Set<String> defaultKnownRemoteNames = DetectionRules.REMOTE_ACCESS_SERVICES;
		knownRemoteClassNames = prefs.getStringSet("KNOWN_REMOTE_CLASS_NAMES", defaultKnownRemoteNames);

		Set<String> defaultAlertingNotificationChannels = DetectionRules.TRUSTED_NOTIFICATION_CHANNELS;
		alertingNotificationChannels = prefs.getStringSet("ALERTING_NOTIFICATION_CHANNELS", defaultAlertingNotificationChannels);

		// These keys hold the raw JSON array text written by applyRemoteConfig, or null when never
		// set.
		String minState = prefs.getString("MIN_ACTIVATION_STATE", null);
		String maxState = prefs.getString("MAX_ACTIVATION_STATE", null);

		minActivationState = IdFilter.parse(minState);
		maxActivationState = IdFilter.parse(maxState);

		this.bxEvents = EventType.stringIdSetToIdSet(prefs.getStringSet("BX_EVENTS", accessibilityEventNames));

		lastUpdateTime = 0;
	}

	public Set<String> getAlertingNotificationChannels() {
		return alertingNotificationChannels;
	}

	public Set<EventType> getBxEvents() {
		return bxEvents;
	}

	public Set<EventType> getBlacklistedEvents() {
		return blacklistedEvents;
	}

	public Set<EventType> getCleanStateTriggers() {
		return cleanStateTriggers;
	}

	public long getCyvaRoPeriod() {
		return cyvaRoPeriod;
	}

	public long getEventSendingPeriod() {
		return eventSendingPeriod;
	}

	public Set<String> getFinanceApps() {
		return financeApps;
	}

	public long getForcedCleanStateTime() {
		return forcedCleanStateTime;
	}

	public int getIconDistanceThreshold() {
		return iconDistanceThreshold;
	}

	public Set<String> getKnownRemoteApps() {
		return knownRemoteApps;
	}

	public Set<String> getKnownRemoteClassNames() {
		return knownRemoteClassNames;
	}

	public long getLocalEventsDbLimit() {
		return localEventsDbLimit;
	}

	public long getLongTermFgStatsTime() {
		return longTermFgStatsTime;
	}

	@NonNull
	public IdFilter getMaxActivationState() {
		return maxActivationState;
	}

	@NonNull
	public IdFilter getMinActivationState() {
		return minActivationState;
	}

	public long getShortTermFgStatsTime() {
		return shortTermFgStatsTime;
	}

	public boolean isBxScanEnabled() {
		return bxScanEnabled;
	}

	/**
	 * Checks the snapshot's type against bxEvents; a null set counts as no bx events.
	 */
	public boolean isBxEvent(@NonNull AppSnapshot snapshot) {
		return isBxEvent(snapshot.getType());
	}

	public boolean isBxEvent(@NonNull EventType eventType) {
		if (bxEvents == null) {
			return false;
		}

		return bxEvents.contains(eventType);
	}

	public boolean isBlacklisted(AppSnapshot snapshot) {
		if (blacklistedEvents.contains(snapshot.getType())) {
			return true;
		}

		return false;
	}

	public boolean isCleanStateEnabled() {
		return cleanStateEnabled;
	}

	/**
	 * ignoredEvents is fixed at construction and never changed by applyRemoteConfig.
	 */
	public boolean isIgnored(AppSnapshot snapshot) {
		return ignoredEvents.contains(snapshot.getType());
	}

	public boolean isWhitelisted(AppSnapshot snapshot) {
		return whitelistedEvents.contains(snapshot.getType());
	}

	/**
	 * fgSkipEvents holds names, so the type is compared by name().
	 */
	public boolean isFgSkipEvent(EventType type) {
		return fgSkipEvents.contains(type.name());
	}

	/**
	 * True only when both activation filters are empty, so any configured min or max filter makes
	 * this false.
	 */
	public boolean hasValidActivationState() {
		return minActivationState.isEmpty() && maxActivationState.isEmpty();
	}
}
