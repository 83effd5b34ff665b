package app.tormedor;

import android.app.Notification;
import android.content.Context;
import android.content.ServiceConnection;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.cloud3.UserInfoStore;
import app.context.AppContext;
import app.core.Environment2;
import app.core.ProcessUtils;
import app.errors.ExceptionReporter;
import app.logging.LmbLogger;
import app.valnotro.ZenlaVexListener;
import app.telvidor.ProtectionManager;
import app.telvidor.ProtectionSettings;
import app.telvidor.ProtectionType;
import app.support2.Bootstrap;

import app.sms.SimCountryCache;

import com.lantavia.zenlavex.service.ZenlaVexObserverLogic;
import com.lantavia.zenlavex.service.ZenlaVexServiceHelper;

import app.errors.MetricsSink;
import app.permission2.BasePermissionChecker;

import sensors.Sensor;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

import phone.NumberParser;

import blocklist.BlockedNumberStore;

/**
 * Static entry points for scam alert features. Each one calls Bootstrap.start before
 * AppContext.requireInstance or any manager lookup. Keep that order in new methods.
 */
public class ZenlaVexHelper {

    public static final LmbLogger logger = LmbLogger.getInstance();
    public static final String TAG = logger.getClassTag(ZenlaVexHelper.class);
    /**
     * Guards the check-then-start-or-stop sequence in startProtection and connectService. It must
     * stay reentrant, because startProtection calls connectService while already holding it.
     * stopService does not take it.
     */
    public static final ReentrantLock lock = new ReentrantLock();
    public static final String[] EMPTY = new String[0];
    /**
     * Null until the first load. After that it is only replaced in refreshNumbers, when a reload
     * returns a set that is not equal to it. The lock does not guard it.
     */
    public static Set<String> cachedNumbers = null;

    /**
     * Register this implementation to start receiving the events.
     *
     * @param listener The listener implementation.
     */
    public static void addObserver(@NonNull final ZenlaVexListener listener) {
        ZenlaVexObserverLogic.addListener(listener);
    }

    /**
     * Remove an observer.
     *
     * @param listener The listener implementation.
     */
    public static void removeObserver(@NonNull final ZenlaVexListener listener) {
        ZenlaVexObserverLogic.removeListener(listener);
    }

    /**
     * Reloads the numbers and calls {@link ZenlaVexHelper#onNumbersChanged(Set)} when they differ
     * from the cached ones.
     *
     * @param context The context from which this method is called.
     */
    public static void refreshNumbers(@NonNull final Context context) {
        Bootstrap.start(context);
        // On the very first call, loadNumbers stores the set it returns as cachedNumbers. The
        // equals check then succeeds, so the first refresh never calls onNumbersChanged.
        final Set<String> numbers = loadNumbers(AppContext.requireInstance());
        if (!numbers.equals(cachedNumbers)) {
            cachedNumbers = numbers;
            onNumbersChanged(numbers);
        }
    }

    /**
     * Collects the sensor patterns. The first result is kept as the cached numbers.
     *
     * @param context The context from which this method is called
     * @return The collected numbers.
     */
    @NonNull
    public static Set<String> loadNumbers(@NonNull final AppContext context) {
        Bootstrap.start(context);
        final AppContext appContext = AppContext.requireInstance();
        final Set<String> newNumbers =
                ZenlaVexObserverLogic.getInstance(context).collectSensorPatterns(appContext);

        // The cache is filled only when it is empty. Later loads return fresh sets but leave the
        // cache alone, so refreshNumbers can still detect a change.
        if (cachedNumbers == null) {
            cachedNumbers = newNumbers;
        }

        return newNumbers;
    }

    /**
     * Registers the settings, then, when the service is not running yet, updates the service
     * notification and connects the service.
     *
     * @param context              The context from which this method is called.
     * @param notification         The notification used by the service.
     * @param notificationId       The id of the notification.
     * @param connectCallbackObject The protection settings to register.
     * @return The service connection, or null when none was made.
     */
    public static ServiceConnection startProtection(@NonNull final Context context,
                                         @Nullable final Notification notification,
                                         final int notificationId,
                                         @Nullable final ProtectionSettings connectCallbackObject) {
        // Outside the main process nothing is registered or locked, and the result is null.
        if (!ProcessUtils.isMainProcess(context))  return null;
        lock.lock();
        ServiceConnection serviceConnection = null;
        registerCallback(context, connectCallbackObject);
        try {
            // A running service is left running and null is returned. Otherwise the notification
            // is set before connecting, so it is in place when observing starts.
            if (!isServiceRunning()) {
                ZenlaVexServiceHelper.updateForegroundNotification(notification, notificationId);
                // The service is not running at this point, so connectService takes its start
                // branch. It registers the same settings a second time.
                serviceConnection = connectService(context, connectCallbackObject);
            }
        } finally {
            lock.unlock();
        }
        return serviceConnection;
    }

    /**
     * Registers the settings, then either stops the running service or starts observing.
     *
     * @param context                 The context from which this method is called.
     * @param connectCallbackObject The protection settings to register.
     * @return The service connection, or null when none was made.
     */
    public static ServiceConnection connectService(@NonNull final Context context,
                                        @Nullable final ProtectionSettings connectCallbackObject) {
        // Returns null in other processes and also when this call stopped a running service.
        if (!ProcessUtils.isMainProcess(context)) return null;
        lock.lock();
        ServiceConnection serviceConnection = null;
        registerCallback(context, connectCallbackObject);
        try {
            Bootstrap.start(context);
            final AppContext appContext = AppContext.requireInstance();
            if (isServiceRunning()) {
                stopService(appContext);
            } else {
                // SIM info is refreshed on a separate thread. Observing starts without waiting for
                // it to finish.
                new Thread() {
                    @Override
                    public void run() {
                        SimCountryCache.refresh(null);
                    }
                }.start();
                // The chat protection flag is read once, here, and passed in when observing
                // starts.
                serviceConnection = ZenlaVexServiceHelper.startObserving(
                        appContext,
                        isFeatureEnabled(context, ProtectionType.CHAT_PROTECTION));
            }
        } finally {
            lock.unlock(); 
        }
        return serviceConnection;
    }

    /**
     * Returns the Android permissions the sensors need that are not granted.
     *
     * @param context The context from which this method is called.
     * @return The missing permission names, each once.
     */
    @NonNull
    public static List<String> getMissingPermissions(@NonNull final Context context) {
        Bootstrap.start(context);
        final AppContext appContext = AppContext.requireInstance();
        final List<String> missing = new ArrayList<>();
        for (final Sensor sensor : ZenlaVexObserverLogic.getInstance(appContext).getSensorArray()) {
            for (final String permission : sensor.getPackages(appContext, false)) {
                // The special accesses are reported by getMissingSpecialPermissions.
                if (permission.startsWith("android.permission.") && !missing.contains(permission)) {
                    missing.add(permission);
                }
            }
        }
        return missing;
    }

    /**
     * Returns the codes of the special permissions that are not granted: 0 for notification access.
     *
     * @param context The context from which this method is called.
     * @return The missing special permission codes.
     */
    @NonNull
    public static List<Integer> getMissingSpecialPermissions(@NonNull final Context context) {
        Bootstrap.start(context);
        final List<Integer> codes = new ArrayList<>();
        if (!BasePermissionChecker.isGranted(context, "NOTIFICATION_ACCESS")) {
            codes.add(0);
        }
        return codes;
    }

    /**
     * Sets the handler of the exception reporter.
     *
     * @param listener The event listener.
     */
    public static void registerListener(final MetricsSink listener) {
        ExceptionReporter.getInstance().setHandler(listener);
    }

    /**
     * Checks whether the service is running.
     */
    public static boolean isServiceRunning() {
        return ZenlaVexServiceHelper.isRunning();
    }

    /**
     * Stops observing.
     *
     * @param context The context from which this method is called.
     */
    public static void stopService(@NonNull final Context context) {
        Bootstrap.start(context);
        final AppContext appContext = AppContext.requireInstance();
        ZenlaVexServiceHelper.stopObserving(appContext);
    }

    /**
     * Passes the given data to the user info store.
     *
     * @param context    The context from which this method is called.
     * @param jsonObject The data to store.
     */
    public static void sendJson(@NonNull final Context context,
                                @NonNull final JSONObject jsonObject) {
        Bootstrap.start(context);
        final AppContext appContext = AppContext.requireInstance();
        UserInfoStore.getInstance(appContext).update(jsonObject);
    }

    /**
     * Adds a number to the blocked number store.
     *
     * @param context   The context from which this method is called.
     * @param newNumber The number to add.
     */
    public static void addNumber(@NonNull final Context context,
                                 @NonNull final String newNumber) {
        Bootstrap.start(context);
        final AppContext appContext = AppContext.requireInstance();
        BlockedNumberStore.getInstance(appContext).add(newNumber);
    }

    /**
     * Removes a number from the blocked number store.
     *
     * @param context   The context from which this method is called.
     * @param oldNumber The number to remove.
     */
    public static void removeNumber(@NonNull final Context context,
                                    @NonNull final String oldNumber) {
        Bootstrap.start(context);
        final AppContext appContext = AppContext.requireInstance();
        BlockedNumberStore.getInstance(appContext).remove(oldNumber);
    }

    /**
     * Clears the blocked number store.
     *
     * @param context The context from which this method is called.
     */
    public static void clearNumbers(@NonNull final Context context) {
        Bootstrap.start(context);
        final AppContext appContext = AppContext.requireInstance();
        BlockedNumberStore.getInstance(appContext).clear();
    }

    /**
     * Checks whether the given protection type is enabled.
     *
     * @param context           The context from which this method is called.
     * @param protectionType    The type of protection.
     * @return  A boolean representing the feature status
     */
    public static boolean isFeatureEnabled(@NonNull final Context context,
									       @NonNull final ProtectionType protectionType) {
        Bootstrap.start(context);
        return ProtectionManager.getInstance().isProtectionEnabled(protectionType);
    }

    /**
     * Applies the given settings to the protection manager.
     *
     * @param context    The context from which this method is called.
     * @param connectCallback The settings to apply.
     */
    public static void registerCallback(@NonNull final Context context, @NonNull final ProtectionSettings connectCallback) {
        Bootstrap.start(context);
        ProtectionManager.getInstance().applySettings(connectCallback);
    }

    /**
     * Called when the loaded numbers differ from the cached ones.
     *
     * @param numbers The updated set of numbers.
     */
    public static void onNumbersChanged(final Set<String> numbers) {
        // no-op
    }

    /**
     * Returns the numbers in the blocked number store.
     *
     * @param context The context from which this method is called.
     * @return The stored numbers.
     */
    @NonNull
    public static List<String> getStoredNumbers(@NonNull final Context context) {
        Bootstrap.start(context);
        final AppContext appContext = AppContext.requireInstance();
        return BlockedNumberStore.getInstance(appContext).getNumbers();
    }

    /**
     * Returns the alert terms as an array.
     *
     * @param context The context from which this method is called.
     * @return The array of numbers
     */
    @NonNull
    public static String[] getNumbersArray(@NonNull final Context context) {
        Bootstrap.start(context);
        final AppContext appContext = AppContext.requireInstance();
        // These are the alert terms, not the numbers in BlockedNumberStore. For those, use
        // getStoredNumbers.
        final Set<String> numbers = ZenlaVexObserverLogic.getInstance(appContext).getAlertTerms(appContext);
        return Environment2.requireInstance().toStringArray(numbers);
    }

    /**
     * Parses a code from each of the safe terms.
     *
     * @param context The context from which this method is called.
     * @return A list of codes.
     */
    @NonNull
    public static ArrayList<Integer> getNumberCodes(@NonNull final Context context) {
        Bootstrap.start(context);
        final AppContext appContext = AppContext.requireInstance();
        final Set<String> numbers = ZenlaVexObserverLogic.getInstance(appContext).getSafeTerms(appContext);

        final ArrayList<Integer> codes = new ArrayList<>();
        // An empty set gives an empty list.
        if (!numbers.isEmpty()) {
            // Each term adds one entry, in the set's iteration order. Two terms that parse to the
            // same code give two equal entries.
            for (final String number : numbers) {
                final int code = NumberParser.parseCode(number);
                codes.add(code);
            }
        }

        return codes;
    }
}
