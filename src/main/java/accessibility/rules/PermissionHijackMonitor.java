package accessibility.rules;

import android.accessibilityservice.AccessibilityService;

import androidx.annotation.NonNull;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import accessibility.handlers.HandleResult;
import accessibility.handlers.HandlerEvent;
import accessibility.handlers.ThrottledHandler;
import accessibility2.PackageHistory;
import app.accessibility.AccessibilityNodeWrapper;
import app.accessibility.EventSnapshot;
import app.context.AppContext;
import app.core.CaptureWarningPatterns;
import app.core.Environment2;
import app.errors.ExceptionReporter;
import app.events2.EventKey;
import app.events2.EventType;
import app.permission.PermissionTracker;
import app.screen.ForegroundTracker;
import settings.filter.PermissionKeywords;
import tracker.PackageName;
import tracker.PackageTracker;

/**
 * Detects permission hijack behavior by monitoring permission dialog sequences.
 * Identifies when one app takes over another's permission grant context.
 */

// Behavior: permission-hijack transition logic -> emit LMB_ACC_PERMISSION_HIJACK detection.
public final class PermissionHijackMonitor extends ThrottledHandler {
    public static final ExceptionReporter logger = ExceptionReporter.getInstance();

    /**
     * The label from the first matched permission dialog. While it is set, later dialogs do not
     * replace it, until reset() runs.
     */
    public String lastPackage = null;
    @NonNull
    public Set<PackageName> hijackPackages = new HashSet<>();
    /**
     * -1 means no age has been recorded, and the time field is then left out of the report.
     */
    public long foregroundSince = -1L;

    /**
     * Per-package snapshot of permission lists taken when the label was resolved.
     * checkOtherPackages compares against it. reset() does not clear it.
     */
    public JSONObject packageHistory = new JSONObject();

    public String previousPackage = null;
    public Set<String> stolenPermissions = new HashSet<>();

    /**
     * Creates a monitor instance for permission hijack detection.
     *
     * @param context The application context for handler initialization.
     */
    public PermissionHijackMonitor(@NonNull AppContext context) {
        super(context, EventType.LMB_ACC_PERMISSION_HIJACK);
    }

    /**
     * Extracts the target app's label from a permission dialog by matching
     * the message against permission keyword patterns.
     *
     * @param root The accessibility node representing the permission dialog.
     * @return The extracted app label or null if not found.
     */
    public static String extractAppLabel(@NonNull AccessibilityNodeWrapper root) {
        // Read the dialog message
        String message = readPermissionMessage(root);
        if (message == null) {
            return null;
        }

        String normalized = CaptureWarningPatterns.normalize(message);

        // Extract app label using permission keywords patterns
        PermissionKeywords keywords = PermissionKeywords.getInstance(AppContext.requireInstance());
        // The first pattern that finds a match wins. Every pattern needs at least one capture
        // group, because group(1) is read.
        for (Pattern pattern : keywords.getPatterns()) {
            Matcher matcher = pattern.matcher(normalized);
            if (matcher.find()) {
                return matcher.group(1);
            }
        }

        return null;
    }

    /**
     * Reads the permission message from the permission controller or package installer UI.
     *
     * @param root The accessibility node representing the dialog root.
     * @return The permission message text, or null if not found.
     */
    public static String readPermissionMessage(@NonNull AccessibilityNodeWrapper root) {
        // Tries the permissioncontroller message id first and falls back to the packageinstaller
        // id.
        if (root == null) return null;

        // Try the permission controller
        List<AccessibilityNodeWrapper> list =
                root.findNodesByViewId("com.android.permissioncontroller:id/permission_message");

        // Fallback to the package installer
        if (list == null || list.isEmpty()) {
            list = root.findNodesByViewId("com.android.packageinstaller:id/permission_message");
        }

        // No matching message node found
        if (list == null || list.isEmpty()) {
            return null;
        }

        // Only the first matching node's text is used.
        CharSequence text = list.get(0).getText();
        return (text == null) ? null : text.toString();
    }


    /**
     * Determines if an accessibility node represents a permission dialog window.
     *
     * @param root The accessibility node wrapper representing the root node.
     * @return true if the node represents a permission dialog; false otherwise
     */
    public static boolean isPermissionDialog(@NonNull AccessibilityNodeWrapper root) {
        CharSequence pkgRaw = root.getPackageName();
        CharSequence clsRaw = root.getClassName();
        if (pkgRaw == null || clsRaw == null) {
            return false;
        }

        // Both the permission controller and the package installer need a FrameLayout root and a
        // readable message. Any other package or class is rejected.
        if ("com.google.android.permissioncontroller".equals(pkgRaw.toString())
                && "android.widget.FrameLayout".equals(clsRaw.toString())
                && readPermissionMessage(root) != null) {
            return true;
        }

        if ("com.google.android.packageinstaller".equals(pkgRaw.toString())
                && "android.widget.FrameLayout".equals(clsRaw.toString())
                && readPermissionMessage(root) != null) {
            return true;
        }

        return false;
    }


    @Override
    public boolean accepts(@NonNull String pkg) {
        // Only the permission controller package is accepted. This is what
        // DetectorRegistry.isPackageMonitored sees for this handler.
        return pkg.equals("com.google.android.permissioncontroller");
    }

    /**
     * Processes a single accessibility event to detect permission hijack attempts.
     * Tracks permission dialogs and identifies when one app hijacks another's permission grant context.
     *
     * @param tracker Current foreground/session state snapshot.
     * @param svc     AccessibilityService for node retrieval.
     * @param event   Incoming accessibility event.
     * @return HandleResult with hijack event or empty if none.
     */
    @Override
    @NonNull
    public HandleResult process(
            @NonNull ForegroundTracker tracker,
            @NonNull AccessibilityService svc,
            @NonNull EventSnapshot event
    ) {
        AppContext appContext = AppContext.requireInstance();
        HandlerEvent result = null;

        // Dialog parsing happens only for permission-controller events. Info requests from any
        // package still reach the hijack check below.
        if ("com.google.android.permissioncontroller".equals(event.getPackageName())) {
            AccessibilityNodeWrapper root = event.getRootNode();
            if (root == null || !isPermissionDialog(root)) {
                return new HandleResult(null);
            }

            String label = extractAppLabel(root);
            // The label is captured only once per cycle. The permission snapshot is taken only if
            // the label maps to at least one installed package.
            if (label != null && lastPackage == null) {
                lastPackage = label;

                hijackPackages = PackageTracker.getInstance(appContext)
                        .getPackagesByLabel(lastPackage);
                if (!hijackPackages.isEmpty()) {
                    storeHijackerPermissions(appContext);
                }
            }

            PackageHistory.HistoryEntry entry =
                    PackageHistory.getInstance().findRecentEntry(event.getPackageName());
            if (entry != null) {
                // Refreshed on every dialog event that has a history entry, so the most recent age
                // is reported.
                foregroundSince = entry.getAgeMillis();
            }
        }

        // Nothing is reported until a label has been captured.
        if (event.isInfoRequested() && lastPackage != null) {
            result = buildHijackAlert(svc, event, appContext);
        }

        return new HandleResult(result);
    }


    public final HandlerEvent buildHijackAlert(
            @NonNull AccessibilityService svc,
            @NonNull EventSnapshot event,
            AppContext appContext
    ) {
        final String pkg = event.getPackageName();
        final boolean isWatchedPkg = isWatchedPackage(pkg);

        // This must run before the check below, because it is what sets previousPackage and
        // stolenPermissions.
        checkOtherPackages(appContext, pkg);

        // previousPackage should be non-null when a hijack is detected
        if (isWatchedPkg && previousPackage != null && !pkg.equals(previousPackage)) {
            // A watched package came to the foreground while another candidate gained permissions
            JSONArray arr = new JSONArray(hijackPackages);

            Environment2 environment = Environment2.requireInstance();
            final String firstPkg = environment.firstString(arr);

            // The event is attributed to the first candidate package, not to the foreground
            // package.
            HandlerEvent out = new HandlerEvent(this, firstPkg, event);
            out.put(EventKey.STRING_LABEL, lastPackage);
            out.put(EventKey.ARRAY_POSSIBLE_PACKAGE_NAMES, arr);

            if (foregroundSince != -1L) {
                out.put(EventKey.LONG_TIME_SINCE_LAST_FOREGROUND, foregroundSince);
            }

            out.put(EventKey.STRING_FOREGROUND_PACKAGE, pkg);
            out.put(EventKey.BOOLEAN_STRANDHOGG_OCCURED, Boolean.TRUE);
            out.put(EventKey.BOOLEAN_PERMISSION_GRANTED, Boolean.TRUE);
            // All permissions now held by the other package, not only the newly added ones.
            out.put(EventKey.ARRAY_STRANDHOGG_PERMISSIONS, new JSONArray(stolenPermissions));

            // State is cleared after one detection, so the next dialog starts a new cycle.
            reset();
            return out;
        }
        return null;
    }

    public final boolean isWatchedPackage(@NonNull String packageName) {
        // Compares by wrapping the string in PackageName, so this relies on PackageName equality.
        return hijackPackages.contains(new PackageName(packageName));
    }

    public final void reset() {
        // packageHistory is left in place; its entries are overwritten by the next
        // storeHijackerPermissions.
        lastPackage = null;
        hijackPackages = new HashSet<>();
        foregroundSince = -1L;
        previousPackage = null;
        stolenPermissions = new HashSet<>();
    }

    public final void storeHijackerPermissions(@NonNull AppContext appContext) {
        String key;
        for (PackageName pkgName : hijackPackages) {
            key = pkgName.toString();

            // addToPermissionList runs before getPermissionsFor. checkOtherPackages uses the same
            // order, so the snapshot and the later count come from the same steps.
            PermissionTracker.getInstance(appContext).addToPermissionList(appContext, key);

            Set<String> permissions = PermissionTracker.getInstance(appContext).getPermissionsFor(key);
            try {
                packageHistory.put(key, permissions.toArray());
            } catch (JSONException e) {
                logger.handleException(e);
            }
        }
    }

    public final void checkOtherPackages(AppContext appContext, String currentPackage) {
        JSONArray permissions;
        String key;

        for (PackageName pkgName : hijackPackages) {
            key = pkgName.toString();

            // The foreground package is never compared against itself.
            if (key.equals(currentPackage)) {
                continue;
            }

            try {
                permissions = new JSONArray(packageHistory.get(key));
            } catch (JSONException e) {
                logger.handleException(e);
                // A missing or unreadable snapshot stops the whole scan, and the remaining
                // packages are not checked.
                return;
            }

            PermissionTracker tracker = PermissionTracker.getInstance(appContext);
            tracker.addToPermissionList(appContext, key);
            Set<String> extraPermissions = tracker.getPermissionsFor(key);

            // The package is marked only if its permission count has grown since the snapshot. For
            // example, 3 stored and 5 now marks it, and all 5 go into stolenPermissions. Only the
            // first such package is taken.
            if (extraPermissions.size() > permissions.length()) {
                previousPackage = key;
                stolenPermissions.addAll(extraPermissions);
                return;
            }
        }
    }

}
