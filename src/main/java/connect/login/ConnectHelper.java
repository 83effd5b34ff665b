/*
 * Static shortcuts over the ConnectLoginSettings singleton and the app-wide AppSettings, so
 * callers can read account data, test login state and wipe the account without handling the
 * settings object themselves. Some getters return null when ConnectLoginSettings.init has not yet
 * run, while the rest call the instance directly and so need init to have happened first. Login
 * state combines two sources: a non-empty user token in the connect store, or a non-empty access
 * token in AppSettings.
 */
package connect.login;

import settings3.AppSettings;

public final class ConnectHelper {
    /**
     * Goes through resolveDeviceId, so if the store has no device ID, the call writes a freshly
     * computed one into it. The result can differ from the raw preference value that
     * ConnectLoginSettings.getDeviceId reads.
     */
    public static String getDeviceId() {
        if (ConnectLoginSettings.getInstance() == null) return null;
        return ConnectLoginSettings.getInstance().resolveDeviceId();
    }

    public static String getUserToken() {
        if (ConnectLoginSettings.getInstance() == null) return null;
        return ConnectLoginSettings.getInstance().getStoredToken();
    }

    /**
     * True only when the store holds a non-null, non-empty token; getStoredToken turns an empty
     * stored token into null, so it counts as unregistered.
     */
    public static boolean isDeviceRegistered() {
        ConnectLoginSettings ins = ConnectLoginSettings.getInstance();
        return ins != null && ins.getStoredToken() != null;
    }

    /**
     * Either source is enough: a device with no store token still counts as logged in when
     * AppSettings holds an access token.
     */
    public static boolean isLoggedIn() {
        return isDeviceRegistered() || hasServices();
    }

    public static boolean hasServices() {
        return !AppSettings.instance.getAccessToken().isEmpty();
    }

    /**
     * Needs ConnectLoginSettings.init to have run, since the instance is used without a null
     * check. The device ID and user token setters clear both the store and the preferences; the
     * other four fields live only in the preferences.
     */
    public static void clearAccount() {
        ConnectLoginSettings ins = ConnectLoginSettings.getInstance();
        ins.setDeviceId(null);
        ins.setUserToken(null);
        ins.setUserMail(null);
        ins.setUserName(null);
        ins.setUserFingerprint(null);
        ins.setProfileImageUrl(null);

        AppSettings.instance.removeAccessToken();
        AppSettings.instance.removeRefreshToken();
    }

    public static String getExtId() {
        if (ConnectLoginSettings.getInstance() == null) return null;
        return ConnectLoginSettings.getInstance().getExtId();
    }

    public static String getProviderId() {
        return ConnectLoginSettings.getInstance().getProviderId();
    }

    public static long getLastAccountInfoTimestamp() {
        return ConnectLoginSettings.getInstance().getLastAccountInfoTimestamp();
    }

    public static String getTelemetryMetadata() {
        if (ConnectLoginSettings.getInstance() == null) return null;
        return ConnectLoginSettings.getInstance().getTelemetryMetadata();
    }

    public static String getProfileImageUrl() {
        return ConnectLoginSettings.getInstance().getProfileImageUrl();
    }

    public static String getUserInfoResponse() {
        if (ConnectLoginSettings.getInstance() == null) return null;
        return ConnectLoginSettings.getInstance().getUserInfoResponse();
    }

    public static String getOrganizationName() {
        return ConnectLoginSettings.getInstance().getOrganizationName();
    }

    public static String getOrganizationLogo() {
        return ConnectLoginSettings.getInstance().getOrganizationLogo();
    }

    public static int getOrganizationLevel() {
        return ConnectLoginSettings.getInstance().getOrganizationLevel();
    }

    public static String getCommercialContractEmail() {
        return ConnectLoginSettings.getInstance().getCommercialContractEmail();
    }

    public static String getCommercialContractPhone() {
        return ConnectLoginSettings.getInstance().getCommercialContractPhone();
    }

    public static String getCommercialContractWebsite() {
        return ConnectLoginSettings.getInstance().getCommercialContractWebsite();
    }

    public static String getCustomerContactWebsite() {
        return ConnectLoginSettings.getInstance().getCustomerContactWebsite();
    }

    public static String getProfileType() {
        return ConnectLoginSettings.getInstance().getProfileType();
    }

    public static String getUserMail() {
        // Before ConnectLoginManager is initialized an empty string is returned. Otherwise a
        // missing mail or token is fetched again (in the background) before the mail is read.
        if (ConnectLoginManager.isInitialized()) {
            ConnectLoginManager.requireInstance().refreshSettingsIfNeeded();
            return ConnectLoginSettings.getInstance().getUserMail();
        }
        return "";
    }

    public static String getUserName() {
        return ConnectLoginSettings.getInstance().getUserName();
    }

    public static String getUserStatus() {
        return ConnectLoginSettings.getInstance().getUserStatus();
    }
}
