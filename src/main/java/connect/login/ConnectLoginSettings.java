/*
 * Holds the connect account's data, mostly as strings in the private "bd.connect"
 * SharedPreferences, with the device ID and user token also mirrored in a ConnectSourceSettings
 * store. One process-wide instance is created by init, which also moves an older saved session
 * into the store. Most instance methods reach the store through the static instance rather than
 * this object, so they assume init has completed. Setters write with apply, so later reads see new
 * values at once while the write to disk happens asynchronously. Getters return null when a key
 * was never written, except mail, which returns "", and the numeric fields, which return 0.
 */
package connect.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.bd.android.connect.ConnectSource;
import com.bd.android.shared.BDUtils;
import com.bd.android.shared.SharedUtils;

import connect.datastore.ConnectSourceSettings;

import time.Clock;

import java.util.Locale;

public class ConnectLoginSettings {

    /**
     * Assigned once by init; read through getInstance, which takes the same class lock as init.
     */
    public static ConnectLoginSettings instance;

    public Context context;
    public SharedPreferences prefs;

    /**
     * Stays null until init assigns it right after construction; the device ID and token methods
     * reach it through instance.
     */
    public ConnectSourceSettings store = null;

    public ConnectLoginSettings(Context mContext) {
        this.context = mContext;
        prefs = mContext.getSharedPreferences("bd.connect", Context.MODE_PRIVATE);
    }

    /**
     * Only the first call builds the instance; later calls return at once, whatever context they
     * pass. The store must be attached before migrateSession runs, because the migration reads and
     * writes it. Since getInstance is static synchronized on the same class lock, another thread
     * calling it waits until the migration has finished.
     */
    public static void init(Context context) throws InterruptedException {
        synchronized (ConnectLoginSettings.class) {

            if (instance == null) {
                instance = new ConnectLoginSettings(context);

                instance.store = new ConnectSourceSettings(context);
                migrateSession(context);
            }
        }
    }

    public static synchronized ConnectLoginSettings getInstance() {
        return instance;
    }

    /**
     * Runs from init while the class lock is held. It uses the previous app version code, the
     * package name and which values the preferences and the store already hold to decide whether
     * to copy a device ID and user token into the store. Nothing happens unless the preferences
     * hold a device ID, or the previous version code is 216139 and the package name matches.
     */
    public static void migrateSession(Context context) throws InterruptedException {
        int prevAppVersion = SharedUtils.getPreviousAppVersionCode(context);
        boolean hasUserToken = getInstance().hasUserToken();
        boolean hasDeviceId = getInstance().hasDeviceId();
        // Compares the installed app's package name with one fixed name; the two version-specific
        // branches below run only for that package.
        boolean upgradeVPN = context.getPackageName().equals("com.lantavia.vpn");
        boolean containsUserTokenInNewStore = instance.store.containsUserToken();
        boolean containsDeviceIdInNewStore = instance.store.containsDeviceId();
        // When the preferences hold no device ID only the old connect source migration can run.
        // Otherwise a token saved there without a device ID stays only in the preferences.
        String deviceIdResolvedStored = getInstance().getDeviceId();

        if (deviceIdResolvedStored != null || (prevAppVersion == 216139 && upgradeVPN)) {
            // Both preference values exist, so they are copied into the store as they are, and the
            // old connect source is not read.
            if (prevAppVersion == 216139
                    && hasUserToken
                    && hasDeviceId
                    && upgradeVPN) {

                /*
                 * Previous version code is 216139
                 * The preferences have a user token
                 * The preferences have a device id
                 * The upgraded app is the VPN app
                 *
                 * Copy the stored device id and user token into the new store
                 */
                instance.store.setDeviceId(deviceIdResolvedStored);
                instance.store.setUserToken(getInstance().getUserToken());
                return;
            }

            // This is reached when the preferences lack a user token or a device ID. The old
            // source's values replace the device ID and token in both the store and
            // the preferences.
            if (prevAppVersion == 216139
                    && upgradeVPN) {

                /*
                 * Previous version code is 216139
                 * The upgraded app is the VPN app
                 * The preferences lack a user token or a device id
                 * The old connect source may have some valid data
                 *
                 * Read the old connect source and save into the preferences and the new store
                 */
                ConnectSource oldSource = instance.store.getOldConnectSource();
                // Values from the old source are written even if null. They also go into the
                // preferences under the same keys that getDeviceId and getUserToken read, so both
                // copies match afterwards.
                String deviceId = oldSource.getDeviceId();
                String userToken = oldSource.getUserToken();
                instance.store.setDeviceId(deviceId);
                instance.store.setUserToken(userToken);
                (context
                        .getSharedPreferences("bd.connect", Context.MODE_PRIVATE))
                        .edit()
                        .putString("user.device.id", deviceId)
                        .apply();
                (context
                        .getSharedPreferences("bd.connect", Context.MODE_PRIVATE))
                        .edit()
                        .putString("user.token", userToken)
                        .apply();
                // After this the old source's values exist only in the store and the preferences.
                instance.store.clearOldConnectSource();
                return;
            }

            // Reached only with a device ID in the preferences and without the version and package
            // match. Both store flags must be false: if the store already holds either value, for
            // example a device ID but no token, nothing is copied and the store's value is kept.
            if (hasUserToken && hasDeviceId && (!containsUserTokenInNewStore && !containsDeviceIdInNewStore)) {
                /*
                 * The preferences have a user token
                 * The preferences have a device id
                 * The new store has NO user token
                 * The new store has NO device id
                 *
                 * Read from the preferences and save into the new store
                 */
                String deviceId = deviceIdResolvedStored;
                String userToken = getInstance().getUserToken();
                instance.store.setDeviceId(deviceId);
                instance.store.setUserToken(userToken);
            }

        }
    }

    public String getDeviceId() {
        // Reads the raw preference copy; resolveDeviceId reads the store instead, so the two can
        // differ.
        String device_id = prefs.getString("user.device.id", null);
        return device_id;
    }

    public String getUserToken() {
        return prefs.getString("user.token", null);
    }

    /**
     * contains checks whether the key is present, not its content, so a key holding an empty
     * string still counts.
     */
    public boolean hasUserToken() {
        return prefs.contains("user.token");
    }

    public boolean hasDeviceId() {
        return prefs.contains("user.device.id");
    }

    /**
     * Get the user token from the store.
     *
     * @return user token, or null if missing or empty
     */
    public String getStoredToken() {
        // Reads from the store, not the preferences. Both null and "" come back as null, so
        // callers have one value to test.
        String crtUserToken = instance.store.getUserToken();
        if (crtUserToken == null) {
            return null;
        }
        if (crtUserToken.isEmpty()) {
            return null;
        }
        return crtUserToken;
    }

    /**
     * A null ID removes the value from both the store and the preferences. Any other value,
     * including "", is written to both, which keeps the two copies in step.
     */
    public void setDeviceId(String deviceID) {
        if (deviceID == null) {
            instance.store.clearDeviceId();
            this.prefs.edit().remove("user.device.id").apply();
            return;
        }
        instance.store.setDeviceId(deviceID);
        this.prefs.edit().putString("user.device.id", deviceID).apply();
    }

    /**
     * The store is cleared for null, while the preferences always get putString. In
     * SharedPreferences, passing null to putString removes the key, so null clears both copies.
     */
    public void setUserToken(String userToken) {
        if (userToken == null) {
            instance.store.clearUserToken();
        } else {
            instance.store.setUserToken(userToken);
        }
        this.prefs.edit().putString("user.token", userToken).apply();
    }

    public String getUserMail() {
        // Defaults to "" instead of null, unlike the other string getters here.
        return prefs.getString("PREF_CONNECT_USER_MAIL", "");
    }

    public void setUserMail(String userMail) {
        if (userMail == null) {
            prefs.edit().remove("PREF_CONNECT_USER_MAIL").apply();
            return;
        }

        prefs.edit().putString("PREF_CONNECT_USER_MAIL", userMail).apply();
    }

    public String getUserName() {
        return prefs.getString("PREF_CONNECT_USER_NAME", null);
    }

    public void setUserName(String userName) {
        // Blank input such as "  " removes the key; any other name is stored as given, surrounding
        // spaces included.
        if (userName == null || TextUtils.isEmpty(userName.trim())) {
            this.prefs.edit().remove("PREF_CONNECT_USER_NAME").apply();
            return;
        }

        this.prefs.edit().putString("PREF_CONNECT_USER_NAME", userName).apply();
    }

    public void setAccountType(String accountType) {
        // Same rule as setUserName: null or whitespace-only input removes the key.
        if (accountType == null || TextUtils.isEmpty(accountType.trim())) {
            this.prefs.edit().remove("PREF_CONNECT_ACCOUNT_TYPE").apply();
            return;
        }

        this.prefs.edit().putString("PREF_CONNECT_ACCOUNT_TYPE", accountType).apply();
    }

    public String getUserStatus() {
        return prefs.getString("PREF_USER_STATUS", null);
    }

    public void setUserStatus(String userStatus) {
        this.prefs.edit().putString("PREF_USER_STATUS", userStatus).apply();
    }

    public String getUserFingerprint() {
        return prefs.getString("PREF_USER_FINGERPRINT", null);
    }

    public void setUserFingerprint(String userFingerprint) {
        if (userFingerprint == null) {
            this.prefs.edit().remove("PREF_USER_FINGERPRINT").apply();
            return;
        }

        this.prefs.edit().putString("PREF_USER_FINGERPRINT", userFingerprint).apply();
    }

    /**
     * Get the stored device name; if missing, use the system device name or the device model.
     * The result is stored again.
     *
     * @return device name
     */
    public String getDeviceName() {
        String deviceName = this.prefs.getString("PREF_CONNECT_DEVICE_NAME", null);
        if (TextUtils.isEmpty(deviceName)) {
            deviceName = Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_NAME);
            if (TextUtils.isEmpty(deviceName)) {
                deviceName = android.os.Build.MODEL;
            }
        }
        // Runs on every call, even when the name came from the preferences. The stored copy is
        // trimmed but the returned string is not: " Phone " is returned with its spaces and stored
        // as "Phone", so the next call returns "Phone".
        setDeviceName(deviceName);
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        String trimmedDeviceName = deviceName == null ? null : deviceName.trim();
        this.prefs.edit().putString("PREF_CONNECT_DEVICE_NAME", trimmedDeviceName).apply();
    }

    /**
     * @return resolved deviceID:
     * the one in the store if present, otherwise the MD5-based deviceID, which is then cached
     */
    public String resolveDeviceId() {
        // The MD5-based ID is computed on every call, even when the store already has one.
        // Uppercasing with Locale.ENGLISH keeps the result the same whatever the device locale,
        // avoiding, for example, the Turkish rule that maps i to a dotted capital.
        String currentUserDeviceId = BDUtils.getDeviceIDmd5(context, false).toUpperCase(Locale.ENGLISH);
        // Once the store holds an ID, that ID is returned even if the computed one later differs.
        if (!instance.store.containsDeviceId()) {
            // Generate new deviceId and cache it
            instance.store.setDeviceId(currentUserDeviceId);
            return currentUserDeviceId;
        } else {
            // Use the cached deviceId
            return instance.store.getDeviceId();
        }
    }

    public String getProviderId() {
        return prefs.getString("PREF_PROVIDER_ID", null);
    }

    /**
     * Unlike the setters with explicit null checks, this and the plain setters below pass null
     * straight to putString, which SharedPreferences treats as removing the key.
     */
    public void setProviderId(String providerId) {
        this.prefs.edit().putString("PREF_PROVIDER_ID", providerId).apply();
    }

    public String getExtId() {
        return prefs.getString("PREF_CONNECT_EXT_ID_2", null);
    }

    public void setExtId(String extId) {
        this.prefs.edit().putString("PREF_CONNECT_EXT_ID_2", extId).apply();
    }

    public long getLastAccountInfoTimestamp() {
        // Returns 0 when setLastAccountInfoTimestamp has never run.
        return prefs.getLong("PREF_LAST_GET_ACCOUNT_INFO_TIMESTAMP", 0);
    }

    public void setLastAccountInfoTimestamp() {
        // Takes no argument: the stored time is always Clock.now() at the moment of the call.
        this.prefs.edit().putLong("PREF_LAST_GET_ACCOUNT_INFO_TIMESTAMP", Clock.now()).apply();
    }

    public void setCurrentContextId(String contextId) {
        if (contextId == null) {
            prefs.edit().remove("PREF_CURRENT_CONTEXT_ID").apply();
            return;
        }

        prefs.edit().putString("PREF_CURRENT_CONTEXT_ID", contextId).apply();
    }

    public void setNewContextTempUserToken(String userToken) {
        if (userToken == null) {
            prefs.edit().remove("PREF_NEW_CONTEXT_TEMP_USER_TOKEN").apply();
            return;
        }

        prefs.edit().putString("PREF_NEW_CONTEXT_TEMP_USER_TOKEN", userToken).apply();
    }

    public String getNewContextTempUserToken() {
        return prefs.getString("PREF_NEW_CONTEXT_TEMP_USER_TOKEN", null);
    }

    public String getProfileImageUrl() {
        return prefs.getString("PREF_PROFILE_IMAGE_URL", null);
    }

    public void setProfileImageUrl(String profileImageUrl) {
        if (profileImageUrl == null) {
            prefs.edit().remove("PREF_PROFILE_IMAGE_URL").apply();
            return;
        }

        prefs.edit().putString("PREF_PROFILE_IMAGE_URL", profileImageUrl).apply();
    }

    public String getTelemetryMetadata() {
        return prefs.getString("PREF_TELEMETRY_METADATA", null);
    }

    public void setTelemetryMetadata(String telemetryMetadata) {
        this.prefs.edit().putString("PREF_TELEMETRY_METADATA", telemetryMetadata).apply();
    }

    public void setReferralToken(String referralToken) {
        prefs.edit().putString("PREF_REFERRAL_TOKEN", referralToken).apply();
    }

    public void setNewsletterNewsEnabled(boolean newsletterEnabled) {
        prefs.edit().putBoolean("PREF_NEWSLETTER_NEWS_ENABLED", newsletterEnabled).apply();
    }

    public void setNewsletterOffersEnabled(boolean newsletterEnabled) {
        prefs.edit().putBoolean("PREF_NEWSLETTER_OFFERS_ENABLED", newsletterEnabled).apply();
    }

    public void setNewsletterThreatsInsightsEnabled(boolean newsletterEnabled) {
        prefs.edit().putBoolean("PREF_NEWSLETTER_THREATS_INSIGHTS_ENABLED", newsletterEnabled).apply();
    }

    /**
     * Stores the raw response string; getUserInfoResponse returns it unchanged.
     */
    public void setUserInfoResponse(String userInfoResponse) {
        this.prefs.edit().putString("PREF_USER_INFO_RESPONSE", userInfoResponse).apply();
    }

    public String getUserInfoResponse() {
        return prefs.getString("PREF_USER_INFO_RESPONSE", null);
    }

    public void setUserGroups(String userGroups) {
        if (userGroups == null) {
            this.prefs.edit().remove("PREF_USER_GROUPS").apply();
            return;
        }
        this.prefs.edit().putString("PREF_USER_GROUPS", userGroups).apply();
    }

    public String getUserGroups() {
        return prefs.getString("PREF_USER_GROUPS", null);
    }

    public void setUserTraits(String userTraits) {
        if (userTraits == null) {
            this.prefs.edit().remove("PREF_USER_TRAITS").apply();
            return;
        }
        this.prefs.edit().putString("PREF_USER_TRAITS", userTraits).apply();
    }

    public void setOrganizationName(String organizationName) {
        this.prefs.edit().putString("PREF_ORGANIZATION_NAME", organizationName).apply();
    }

    public String getOrganizationName() {
        return prefs.getString("PREF_ORGANIZATION_NAME", null);
    }

    public void setOrganizationLogo(String organizationLogo) {
        this.prefs.edit().putString("PREF_ORGANIZATION_LOGO", organizationLogo).apply();
    }

    /**
     * getOrganizationLevel falls back to 0 when this has never been called.
     */
    public void setOrganizationLevel(int organizationLogo) {
        this.prefs.edit().putInt("PREF_ORGANIZATION_LEVEL", organizationLogo).apply();
    }

    public String getOrganizationLogo() {
        return prefs.getString("PREF_ORGANIZATION_LOGO", null);
    }

    public int getOrganizationLevel() {
        return prefs.getInt("PREF_ORGANIZATION_LEVEL", 0);
    }

    public void setCommercialContractEmail(String commercialContractEmail) {
        this.prefs.edit().putString("PREF_COMMERCIAL_CONTRACT_EMAIL", commercialContractEmail).apply();
    }

    public String getCommercialContractEmail() {
        return prefs.getString("PREF_COMMERCIAL_CONTRACT_EMAIL", null);
    }

    public void setCommercialContractPhone(String commercialContractPhone) {
        this.prefs.edit().putString("PREF_COMMERCIAL_CONTRACT_PHONE", commercialContractPhone).apply();
    }

    public String getCommercialContractPhone() {
        return prefs.getString("PREF_COMMERCIAL_CONTRACT_PHONE", null);
    }

    public void setCommercialContractWebsite(String commercialContractWebsite) {
        this.prefs.edit().putString("PREF_COMMERCIAL_CONTRACT_WEBSITE", commercialContractWebsite).apply();
    }

    public String getCommercialContractWebsite() {
        return prefs.getString("PREF_COMMERCIAL_CONTRACT_WEBSITE", null);
    }

    public void setCustomerContactWebsite(String customerContactWebsite) {
        this.prefs.edit().putString("PREF_CUSTOMER_CONTACT_WEBSITE", customerContactWebsite).apply();
    }

    public String getCustomerContactWebsite() {
        return prefs.getString("PREF_CUSTOMER_CONTACT_WEBSITE", null);
    }

    public void setProfileType(String profileType) {
        this.prefs.edit().putString("PREF_PROFILE_TYPE", profileType).apply();
    }

    public String getProfileType() {
        return prefs.getString("PREF_PROFILE_TYPE", null);
    }
}
