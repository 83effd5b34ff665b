/*
 * Reports the device's anti-theft state to the cloud as one "antitheft_status" setting, and sends
 * it only when it differs from the last value stored through InternalSettingsManager. sendSettings
 * picks the state by a fixed precedence of checks: missing location permissions, then an inactive
 * device admin, then whether an application PIN is saved. Only the PIN case builds a
 * remote_commands object, from the lock, locate and wipe toggles. The whole check, send and save
 * sequence runs under one static lock. The stored value changes only after a 200 result, so a
 * failed send is tried again on the next call.
 */
package app.antitheft;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;

import com.bd.android.shared.CustomCloudActions;
import com.bd.android.shared.SharedUtils;
import com.lantavia.evrovio.sdk.core.EvroVioProvider;

import app.diagnostics.SdkLogger;

import connect.login.PdiBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AntiTheftSettings {

    /** Tag used for identifying this class in the logs */
    public static final String logTag = "o";
    /**
     * Shared settings manager. Every use here checks it for null: sendSettings then does nothing,
     * and the is...Enabled helpers return false.
     */
    public static InternalSettingsManager antiTheft = InternalSettingsManager.INSTANCE;

    /**
     * Monitor for sendSettings, so two callers cannot both see a changed value and send it twice
     * or save out of order.
     */
    public static final Object lock = new Object();

    /**
     * Sends the anti-theft status to the cloud when it differs from the last value sent.
     */
    public static void sendSettings(@NonNull Context context) {
        synchronized (lock) {
            SdkLogger.INSTANCE.debugWithTag("ATSettings", "Sending AT settings");
            try {
                if (antiTheft != null) {
                    JSONObject data = new JSONObject();

                    data.put("setting_name", "antitheft_status");

                    JSONObject remoteCommands = null;
                    String settingValue = null;

                    // Missing permissions mask an inactive admin, and both mask the PIN state. For
                    // example, no background location on Q or later gives permissions_not_granted
                    // even with the admin on and a PIN saved.
                    if (hasMissingPermissions(context)) {
                        settingValue = "permissions_not_granted";
                    } else if (!antiTheft.isAdminActive()) {
                        settingValue = "device_admin_off";
                    } else if (SharedUtils.isApplicationPINSaved()) {
                        JSONObject atOptions = new JSONObject();
                        atOptions.put("lock", isLockEnabled() ? 1 : 0);
                        atOptions.put("locate", isLocateEnabled() ? 1 : 0);
                        atOptions.put("wipe", isWipeEnabled() ? 1 : 0);
                        // Alert is always reported as 1, while the other three follow their
                        // toggles.
                        atOptions.put("alert", 1);

                        remoteCommands = new JSONObject();
                        remoteCommands.put("remote_commands", atOptions);

                        SdkLogger.INSTANCE.debugWithTag("ATSettings", "Remote commands: " + remoteCommands + atOptions);
                    } else {
                        settingValue = "pin_not_set";
                    }

                    // Exactly one of settingValue and remoteCommands is non-null here. The
                    // comparison uses the same string form that is saved later: the status word
                    // itself, or remoteCommands.toString().
                    boolean hashChanged = false;

                    if (settingValue != null) {
                        hashChanged = !settingValue.equals(antiTheft.getSettings());
                        data.put("setting_value", settingValue);
                    } else if (remoteCommands != null) {
                        hashChanged = !remoteCommands.toString().equals(antiTheft.getSettings());
                        data.put("setting_value", remoteCommands);
                    }

                    if (hashChanged) {
                        String appId = EvroVioProvider.INSTANCE.getAppId();

                        // Without an app id nothing is sent or saved, so the stored value stays
                        // old and the next call detects the change again.
                        if (appId == null || appId.isEmpty()) {
                            SdkLogger.INSTANCE.errorWithTag(logTag, "ATSDK - Utils - sendATSettings: appId is null or empty!");
                            return;
                        }

                        JSONObject pdi = PdiBuilder.getPdi(appId);

                        if (pdi != null) {
                            int result = CustomCloudActions.sendCloudMessage("connect/settings", "set_one", data, pdi);

                            // Only a 200 result stores the new value. Any other result, or a null
                            // pdi, keeps the old one, so the next call resends.
                            if (result == 200) {
                                if (settingValue != null) {
                                    antiTheft.saveSettings(settingValue);
                                } else if (remoteCommands != null) {
                                    antiTheft.saveSettings(remoteCommands.toString());
                                }

                                SdkLogger.INSTANCE.debugWithTag("ATSettings", "AT settings sent successfully");
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                // JSON building errors are only logged; nothing is sent or saved in that case.
                SdkLogger.INSTANCE.errorWithTag(logTag, "ATSDK - Utils - sendATSettings: " + e);
            }
        }
    }

    /**
     * Check if any of the required permissions is missing
     *
     * @param context The execution context
     * @return True if at least one required permission is not granted
     * @deprecated For backward compatibility only, can be removed
     */
    @Deprecated(since = "2.1.81", forRemoval=true)
    public static boolean hasMissingPermissions(@NonNull Context context) {
        List<String> missingPermissions = getMissingPermissions(context);
        return !missingPermissions.isEmpty();
    }

    /**
     * Get required permissions for the SDK
     *
     * @return List of required permissions
     * @deprecated For backward compatibility only, can be removed
     */
    @Deprecated(since = "2.1.81", forRemoval=true)
    public static List<String> getRequiredPermissions() {
        // Q and later add background location, so all three permissions are required there;
        // earlier versions need only fine and coarse.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        }

        return Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Get the list of missing permissions
     *
     * @param context The execution context
     * @return A list of missing permissions
     * @deprecated For backward compatibility only, can be removed
     */
    @Deprecated(since = "2.1.81", forRemoval=true)
    public static List<String> getMissingPermissions(@NonNull Context context) {
        List<String> requiredPermissions = getRequiredPermissions();

        List<String> missingPermissions = new ArrayList<>();

        for (String permission : requiredPermissions) {
            // checkCallingOrSelfPermission also accepts a permission held by the calling process
            // of an IPC. The result keeps the order of the required list.
            if (context.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(permission);
            }
        }

        return missingPermissions;
    }

    public static boolean isLockEnabled() {
        // The three toggle helpers return false when the manager is null, and sendSettings writes
        // that as 0 in remote_commands.
        return antiTheft != null && antiTheft.isLockEnabled();
    }

    public static boolean isWipeEnabled() {
        return antiTheft != null && antiTheft.isWipeEnabled();
    }

    public static boolean isLocateEnabled() {
        return antiTheft != null && antiTheft.isLocateEnabled();
    }
}
