package accessibility.rules;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import accessibility.handlers.ThrottledHandler;
import app.context.AppContext;
import app.events2.EventType;

/**
 * Holds the lazily created list of all event handlers and their types.
 * Provides centralized access to all event processors.
 */
public final class DetectorRegistry {
    // Collection of all available event handlers
    public static List<ThrottledHandler> detectors;
    // Thread safety mechanism
    public static final Object lock = new Object();

    /**
     * Retrieves all registered event types from all handlers.
     * Ensures the handler list is initialized before accessing.
     *
     * @return Set of all event types supported by registered handlers
     */
    @NonNull
    public static Set<EventType> getDetectionTypes(@NonNull AppContext context) {
        ensureInitialized(context);

        // A set, so handlers that share a key contribute it only once.
        Set<EventType> allTypes = new HashSet<>();
        for (ThrottledHandler handler : detectors) {
            allTypes.add(handler.getKey());
        }
        return allTypes;
    }

    /**
     * Provides a copy of the complete list of registered event handlers.
     * Ensures thread-safe initialization before returning the list.
     *
     * @return List of all registered event handlers
     */
    public static List<ThrottledHandler> getDetectors(@NonNull AppContext context) {
        ensureInitialized(context);

        // A copy, so callers can change their list without altering the registry.
        return new ArrayList<>(detectors);
    }

    /**
     * Re-initializes the flags of all registered handlers.
     * Ensures the handler list is initialized before performing updates.
     */
    public static void refreshDetectors(@NonNull AppContext context) {
        ensureInitialized(context);

        for (var handler : detectors) {
            // Runs initFlags on every handler each time, including handlers that are not ready.
            handler.initFlags();
        }
    }

    /**
     * Creates all individual event handlers and organizes them into a list.
     */
    public static void initDetectors(@NonNull AppContext context) {
        // Arrays.asList gives a fixed-size list, so handlers cannot be added or removed later. The
        // list is replaced wholesale if this runs again.
        detectors = Arrays.asList(
                new KeyPressMonitor(context),
                new PermissionHijackMonitor(context),
                new ForegroundChangeHandler(context),
                new RestrictedSettingDialogHandler(context),
                new ActivityObscureMonitor(context),
                new OverlayMonitor(context),
                new ManagedProvisioningMonitor(context),
                new AccessPermissionPromptHandler(context),
                new SettingsPageHandler(context),
                new DeviceAdminHandler(context),
                new UninstallDeviceAdminHandler(context),
                new ToastHandler(context),
                new ScreenRecordRequestHandler(context),
                new OverlayPermissionHandler(context),
                new NotificationAccessMonitor(context),
                new UnknownSourcesMonitor(context),
                new ModifySystemSettingsMonitor(context),
                new PremiumSmsHandler(context),
                new AlertCredentialsHandler(context),
                new AccessAlertMonitor(context),
                new WebViewLaunchHandler(context),
                new AdvertisementHandler(context),
                new LoginHandler(context),
                new PossibleLoginHandler(context),
                new PaymentHandler(context),
                new EulaHandler(context),
                new UninstallPromptHandler(context),
                new SettingsPageKickHandler(context),
                new PlayProtectMonitor(context)
        );
    }

    public static void ensureInitialized(@NonNull AppContext context) {
        synchronized (lock) {
            // Handlers are constructed at most once through this path. The lock makes concurrent
            // first callers wait instead of building two lists.
            if (detectors == null) {
                initDetectors(context);
            }
        }
    }

    /**
     * Determines if the specified package is monitored by any ready handler.
     *
     * @param context     The context used to initialize the handlers if needed.
     * @param packageName The package name to check against detector package filters.
     * @return True if any ready handler accepts the package, false otherwise.
     */
    public static boolean isPackageMonitored(@NonNull AppContext context, @NonNull String packageName) {
        ensureInitialized(context);
        for (ThrottledHandler detector : detectors) {
            // The first handler that is ready and accepts the package ends the search. Handlers
            // that are not ready are skipped even if they would accept it.
            if (detector.isReady() && detector.accepts(packageName)) {
                return true;
            }
        }
        return false;
    }
}
