/*
 * Keeps the scanning configuration as a process-wide singleton: package sets for social, silent
 * social, ad and web-view apps, a request period, a sensor mask, several feature flags and the
 * ScanCache thresholds. The constructor loads each value from the scam_alert_control_stage
 * preferences with built-in defaults. applyRemoteSettings later overwrites whichever keys a server
 * JSON object carries, saves them under the same preference keys and passes them on to the related
 * singletons and updaters. The package-set getters return copies, so callers cannot change the
 * stored sets.
 */
package control.settings;

import updaters.AdAppsUpdater;
import updaters.SocialAppsUpdater;

import accessibility2.AccessibilityMonitor;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import app.context.AppContext;
import app.contact.ScanCache;
import app.errors.ExceptionReporter;
import app.logging.LmbLogger;
import app.model.ModelStore;
import app.util.KnownRcsApps;

import sim.SimInfo;

import com.lantavia.zenlavex.service.ZenlaVexObserverLogic;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import scam.check.ZenlaVexManager;

public class ZenlaVexControl {

    /**
     * These defaults are shared and mutable. The constructor can end up holding these exact sets
     * when a preference is missing, and the copying getters keep callers from changing them.
     */
    public static final Set<String> defaultSocialApps = new HashSet<>(Arrays.asList(
            "com.whatsapp",
            "com.facebook.orca",
            "org.telegram.messenger",
            "com.discord"
    ));

    public static final Set<String> defaultAdApps = new HashSet<>(Arrays.asList(
            "com.facebook.katana"
    ));

    public static final Set<String> defaultWebViewApps = new HashSet<>(Arrays.asList(
            "com.facebook.katana"
    ));

    /**
     * Used both to open the preferences and as the argument to every collaborator singleton that
     * applyRemoteSettings reaches.
     */
    public final AppContext storage;
    public final AccessibilityMonitor cloudConfig;
    public final LmbLogger logger = LmbLogger.getInstance();
    /**
     * Field initialisers run before the constructor body, so the tag is ready for the debug line
     * at the end of the constructor.
     */
    public final String tag = logger.getTag(this);

    public Set<String> socialApps;
    public Set<String> silentSocialApps;
    public Set<String> adsPackages;
    public Set<String> webViewPackages;
    public long cyvaRoPeriod;
    public long freeSpaceForDownload;
    public int enabledSensorsMask;
    /**
     * The ScanCache singleton. Its settings are held there rather than in fields of this class;
     * they are set from preferences here and from JSON in applyRemoteSettings.
     */
    public final ScanCache minhashConfig;
    public boolean urlMsgMinhashEnabled;
    public boolean nrScanEnabled;
    public boolean msgEmbeddingEnabled;
    public boolean accessibilityCacheClearing;

    public ZenlaVexControl(@NonNull AppContext appContext) {
        this.storage = appContext;
        cloudConfig = AccessibilityMonitor.getInstance();
        // This is the same preference file, with the same keys, that applyRemoteSettings writes,
        // so a remote value survives a restart and is read back here. Renaming a key on only one
        // side makes this read fall back to its default.
        SharedPreferences sp = appContext.getPreferences("scam_alert_control_stage");
        cyvaRoPeriod = sp.getLong("CONTROL_STAGE_PERIOD", 18000000L);
        enabledSensorsMask = sp.getInt("ENABLED_SENSORS_MASK", 15);

        // Android returns the default set itself when the key is absent, and the returned set must
        // not be modified; the copying getters respect both rules.
        socialApps = sp.getStringSet("ENABLED_SOCIAL_APPS_PACKAGES", defaultSocialApps);
        silentSocialApps = sp.getStringSet("SILENT_SOCIAL_APPS_PACKAGES", new HashSet<>());
        adsPackages = sp.getStringSet("ENABLED_ADS_PACKAGES", defaultAdApps);
        webViewPackages = sp.getStringSet("ENABLED_WEB_VIEW_BROWSER_PACKAGES", defaultWebViewApps);

        minhashConfig = ScanCache.getInstance();
        minhashConfig.setForceSync(sp.getBoolean("ENABLE_WHATSAPP_CONTACTS_CONTROLLER", false));
        minhashConfig.setScanEnabled(sp.getBoolean("ENABLED_WHATSAPP_MESSAGE_MINHASH", true));
        minhashConfig.setCloudEnabled(sp.getBoolean("ENABLE_SOCIAL_MEDIA_CONV_MINHASH", true));
        minhashConfig.setDeferred(sp.getBoolean("ADD_TO_WHATSAPP_MESSAGE_CONV_MINHASH", true));
        minhashConfig.setLowThreshold(sp.getInt("NUMBER_OF_CONVERSATION_MESSAGES", 50));
        minhashConfig.setHighThreshold(sp.getInt("MAX_NUMBER_OF_REMOVED_MESSAGES", 70));
        minhashConfig.setMaxSize(sp.getInt("MAX_NUMBER_OF_PARSED_MESSAGES", 300));
        minhashConfig.setMaxAgeMinutes(sp.getLong("TIME_TO_CONSIDER_NEW_CONV_MINUTES", 10080L));
        urlMsgMinhashEnabled = sp.getBoolean("ENABLE_SOCIAL_MEDIA_URL_MSG_MINHASH", true);
        nrScanEnabled = sp.getBoolean("ENABLE_NR_SCAN", true);
        msgEmbeddingEnabled = sp.getBoolean("ENABLE_MSG_EMBEDDING", false);
        freeSpaceForDownload = sp.getLong("FREE_SPACE_FOR_DOWNLOAD", 10737418240L);
        accessibilityCacheClearing = sp.getBoolean("ENABLE_ACCESSIBILITY_CACHE_CLEARING", false);

        logger.debug(tag, "Initiated Scam Alert CS with mask: " + enabledSensorsMask);
    }

    @NonNull
    public static synchronized ZenlaVexControl getInstance(@NonNull AppContext appContext) {
        if (instance == null) {
            instance = new ZenlaVexControl(appContext);
        }
        return instance;
    }

    public static ZenlaVexControl instance = null;

    public long getCyvaRoPeriod() {
        return cyvaRoPeriod;
    }

    @NonNull
    public Set<String> getAdsPackages() {
        return new HashSet<>(adsPackages);
    }

    public int getEnabledSensorsMask() {
        return enabledSensorsMask;
    }

    @NonNull
    public HashSet<String> getSocialApps() {
        return new HashSet<>(socialApps);
    }

    @NonNull
    public Set<String> getWebViewPackages() {
        return new HashSet<>(webViewPackages);
    }

    public long getFreeSpaceForDownload() {
        return freeSpaceForDownload;
    }

    public Set<String> getSilentSocialApps() {
        return new HashSet<>(silentSocialApps);
    }

    public boolean isMsgEmbeddingEnabled() {
        return msgEmbeddingEnabled;
    }

    public boolean isNrScanEnabled() {
        return nrScanEnabled;
    }

    public boolean isUrlMsgMinhashEnabled() {
        return urlMsgMinhashEnabled;
    }

    /**
     * Collects every array element as a string; duplicates collapse and an empty array gives an
     * empty set.
     */
    public final HashSet<String> parseStringSet(@NonNull JSONArray array) throws JSONException {
        HashSet<String> result = new HashSet<>();
        for (int i = 0; i < array.length(); i++) {
            result.add(array.getString(i));
        }
        return result;
    }

    /**
     * Every key is optional, and an absent key leaves its current value untouched. Fields change
     * at once, but preference writes go into one editor that is applied only at the end. An
     * exception at any key, such as a value of the wrong type, jumps to the catch: earlier keys in
     * the same call keep their new in-memory values and collaborator effects, but their preference
     * writes are not applied.
     */
    public void applyRemoteSettings(JSONObject json) {
        try {
            SharedPreferences.Editor sp = storage.getPreferences("scam_alert_control_stage").edit();
            if (json.has("csPeriod")) {
                cyvaRoPeriod = json.getLong("csPeriod");
                sp.putLong("CONTROL_STAGE_PERIOD", cyvaRoPeriod);
            }
            // The whitelist and the enable flag go to AccessibilityMonitor together with the
            // context and are not written to this editor.
            if (json.has("accWl")) {
                HashSet<String> list = parseStringSet(json.getJSONArray("accWl"));
                cloudConfig.saveWhitelist(storage, list);
            }
            if (json.has("enableAcc")) {
                boolean enabled = json.getBoolean("enableAcc");
                cloudConfig.setEnabled(storage, enabled);
            }
            if (json.has("accCacheClear")) {
                accessibilityCacheClearing = json.getBoolean("accCacheClear");
                sp.putBoolean("ENABLE_ACCESSIBILITY_CACHE_CLEARING", accessibilityCacheClearing);
            }
            // The field is replaced before refreshSocialApps runs, so the updater is handed this
            // object already holding the new set.
            if (json.has("socialApps")) {
                socialApps = parseStringSet(json.getJSONArray("socialApps"));
                sp.putStringSet("ENABLED_SOCIAL_APPS_PACKAGES", socialApps);
                SocialAppsUpdater.refreshSocialApps(storage, this);
            }
            if (json.has("silentSocialApps")) {
                silentSocialApps = parseStringSet(json.getJSONArray("silentSocialApps"));
                sp.putStringSet("SILENT_SOCIAL_APPS_PACKAGES", silentSocialApps);
            }
            // Same order as for social apps: store the new set first, then refresh ad apps with
            // this object.
            if (json.has("adScanApps")) {
                adsPackages = parseStringSet(json.getJSONArray("adScanApps"));
                sp.putStringSet("ENABLED_ADS_PACKAGES", adsPackages);
                AdAppsUpdater.refreshAdApps(storage, this);
            }
            if (json.has("wvScanApps")) {
                webViewPackages = parseStringSet(json.getJSONArray("wvScanApps"));
                sp.putStringSet("ENABLED_WEB_VIEW_BROWSER_PACKAGES", webViewPackages);
                AdAppsUpdater.refreshWebViewApps(storage, this);
            }
            // Only the presence of the key matters; any value, even false, clears the URL
            // whitelist.
            if (json.has("wipeUrlWl")) {
                ZenlaVexManager.getInstance(storage).clearWhitelist();
            }
            // The new mask is pushed to the observer logic before it is saved.
            if (json.has("sensors")) {
                enabledSensorsMask = json.getInt("sensors");
                ZenlaVexObserverLogic.getInstance(storage).applySensorFlags(enabledSensorsMask);
                sp.putInt("ENABLED_SENSORS_MASK", enabledSensorsMask);
            }
            // Passed only to SimInfo and not saved to these preferences. optInt returns the
            // fallback when the value cannot be read as an int.
            if (json.has("smsMask")) {
                int smsMask = json.optInt("smsMask", 0b11_111_111_111);
                SimInfo.getInstance(storage).setSmsMask(smsMask);
            }
            // optJSONArray gives null when the key is missing or holds something other than an
            // array, so such a value is skipped instead of raising an exception. The list goes
            // only to KnownRcsApps and is not saved.
            JSONArray rcsApps = json.optJSONArray("rcsApps");
            if (rcsApps != null) {
                HashSet<String> known = parseStringSet(rcsApps);
                KnownRcsApps.getInstance().setKnownApps(known);
            }
            // Each key from here on writes a preference and calls the matching ScanCache setter,
            // using the same key-to-setter pairs the constructor uses when it reads them back.
            if (json.has("chatSubmit")) {
                boolean enabled = json.getBoolean("chatSubmit");
                sp.putBoolean("ENABLE_WHATSAPP_CONTACTS_CONTROLLER", enabled);
                minhashConfig.setForceSync(enabled);
            }
            if (json.has("convMinhash")) {
                boolean enabled = json.getBoolean("convMinhash");
                sp.putBoolean("ENABLE_SOCIAL_MEDIA_CONV_MINHASH", enabled);
                minhashConfig.setCloudEnabled(enabled);
            }
            if (json.has("wappMsgMinhash")) {
                boolean enabled = json.getBoolean("wappMsgMinhash");
                sp.putBoolean("ENABLED_WHATSAPP_MESSAGE_MINHASH", enabled);
                minhashConfig.setScanEnabled(enabled);
            }
            if (json.has("addConvMinhashToMsg")) {
                boolean enabled = json.getBoolean("addConvMinhashToMsg");
                sp.putBoolean("ADD_TO_WHATSAPP_MESSAGE_CONV_MINHASH", enabled);
                minhashConfig.setDeferred(enabled);
            }
            if (json.has("nrOfConvMsgs")) {
                int numberOfMessages = json.getInt("nrOfConvMsgs");
                sp.putInt("NUMBER_OF_CONVERSATION_MESSAGES", numberOfMessages);
                minhashConfig.setLowThreshold(numberOfMessages);
            }
            if (json.has("maxNrOfRemMsgs")) {
                int maxRemoved = json.getInt("maxNrOfRemMsgs");
                sp.putInt("MAX_NUMBER_OF_REMOVED_MESSAGES", maxRemoved);
                minhashConfig.setHighThreshold(maxRemoved);
            }
            if (json.has("maxNrOfParsedMsgs")) {
                int maxParsed = json.getInt("maxNrOfParsedMsgs");
                sp.putInt("MAX_NUMBER_OF_PARSED_MESSAGES", maxParsed);
                minhashConfig.setMaxSize(maxParsed);
            }
            if (json.has("timeConsiderNewConvMin")) {
                long minutes = json.getLong("timeConsiderNewConvMin");
                sp.putLong("TIME_TO_CONSIDER_NEW_CONV_MINUTES", minutes);
                minhashConfig.setMaxAgeMinutes(minutes);
            }
            if (json.has("urlMsgMinhash")) {
                urlMsgMinhashEnabled = json.getBoolean("urlMsgMinhash");
                sp.putBoolean("ENABLE_SOCIAL_MEDIA_URL_MSG_MINHASH", urlMsgMinhashEnabled);
            }
            if (json.has("nrScan")) {
                nrScanEnabled = json.getBoolean("nrScan");
                sp.putBoolean("ENABLE_NR_SCAN", nrScanEnabled);
            }
            if (json.has("msgEmbedding")) {
                msgEmbeddingEnabled = json.getBoolean("msgEmbedding");
                sp.putBoolean("ENABLE_MSG_EMBEDDING", msgEmbeddingEnabled);
            }
            if (json.has("freeSpaceForDownload")) {
                freeSpaceForDownload = json.getLong("freeSpaceForDownload");
                sp.putLong("FREE_SPACE_FOR_DOWNLOAD", freeSpaceForDownload);
            }
            // One asynchronous commit of everything put above.
            sp.apply();
            // Runs after every call that completes without an exception, even one with no
            // msgEmbedding key, so the model store always matches the current flag.
            ModelStore.getInstance(storage).setEnabled(msgEmbeddingEnabled);
        } catch (Exception e) {
            ExceptionReporter.getInstance().handleException(e);
        }
    }

    public boolean isAccessibilityCacheClearing() {
        return accessibilityCacheClearing;
    }
}
