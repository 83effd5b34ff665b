package settings.filter;

import android.content.Context;

import androidx.annotation.NonNull;

import com.lantavia.security.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import app.core.CaptureWarningPatterns;
import app.errors.ExceptionReporter;
import app.rules.DetectionRules;

/**
 * The keyword sets and patterns the screen rules match against, all in normalised form
 * ({@link CaptureWarningPatterns#normalize}). The settings-switch labels are read from the data
 * file res/raw/permission_keywords.json; the word lists and prompt patterns are those of
 * {@link DetectionRules}.
 */
public final class PermissionKeywords {
    private static volatile PermissionKeywords instance;

    @NonNull public final Set<String> allowFromSourceKeywords;
    @NonNull public final Set<String> installUnknownAppsKeywords;
    @NonNull public final Set<String> modifySystemKeywords;
    @NonNull public final Set<String> changeSystemKeywords;
    @NonNull public final Set<String> displayOverAppsKeywords;
    @NonNull public final Set<String> appearOnTopKeywords;

    public PermissionKeywords(@NonNull JSONObject data) {
        allowFromSourceKeywords = readSet(data, "allow_from_source");
        installUnknownAppsKeywords = readSet(data, "install_unknown_apps");
        modifySystemKeywords = readSet(data, "modify_system");
        changeSystemKeywords = readSet(data, "change_system");
        displayOverAppsKeywords = readSet(data, "display_over_apps");
        appearOnTopKeywords = readSet(data, "appear_on_top");
    }

    @NonNull
    public static PermissionKeywords getInstance(@NonNull Context context) {
        if (instance == null) {
            synchronized (PermissionKeywords.class) {
                if (instance == null) {
                    instance = new PermissionKeywords(load(context));
                }
            }
        }
        return instance;
    }

    /** An unreadable data file gives empty label sets; the failure is reported. */
    @NonNull
    public static JSONObject load(@NonNull Context context) {
        try (InputStream in = context.getResources().openRawResource(R.raw.permission_keywords)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return new JSONObject(out.toString("UTF-8"));
        } catch (Exception ex) {
            ExceptionReporter.getInstance().handleException(ex);
            return new JSONObject();
        }
    }

    @NonNull
    public static Set<String> readSet(@NonNull JSONObject data, @NonNull String name) {
        Set<String> result = new HashSet<>();
        JSONArray array = data.optJSONArray(name);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                result.add(CaptureWarningPatterns.normalize(array.optString(i)));
            }
        }
        return Collections.unmodifiableSet(result);
    }

    @NonNull public Set<String> getAllowFromSourceKeywords() { return allowFromSourceKeywords; }
    @NonNull public Set<String> getInstallUnknownAppsKeywords() { return installUnknownAppsKeywords; }
    @NonNull public Set<String> getModifySystemKeywords() { return modifySystemKeywords; }
    @NonNull public Set<String> getChangeSystemKeywords() { return changeSystemKeywords; }
    @NonNull public Set<String> getDisplayOverAppsKeywords() { return displayOverAppsKeywords; }
    @NonNull public Set<String> getAppearOnTopKeywords() { return appearOnTopKeywords; }

    /** Permission prompts ("allow x to ...?"); group 1 is the app. */
    @NonNull
    public List<Pattern> getPatterns() {
        return Collections.singletonList(DetectionRules.ALLOW_PROMPT_PATTERN);
    }

    /** Premium SMS prompts; group 1 is the app. */
    @NonNull
    public List<Pattern> getPatternKeywords() {
        return DetectionRules.SEND_MESSAGE_PATTERNS;
    }

    /** Device-admin prompt titles. */
    @NonNull
    public Set<String> getBaseKeywords() {
        return DetectionRules.DEVICE_ADMIN_PROMPTS;
    }

    /** Notification texts of finished downloads. */
    @NonNull
    public List<String> getServiceKeywords() {
        return new ArrayList<>(DetectionRules.DOWNLOAD_COMPLETE_TEXTS);
    }

    /** The account keywords the (lower-case) text contains, in list order. */
    @NonNull
    public List<String> matchTextKeywords(@NonNull String text) {
        List<String> result = new ArrayList<>();
        for (String keyword : DetectionRules.ACCOUNT_ACTION_KEYWORDS) {
            if (text.contains(keyword)) {
                result.add(keyword);
            }
        }
        return result;
    }

    /** The account keywords among the given (lower-case) words, in list order. */
    @NonNull
    public List<String> matchSetKeywords(@NonNull Set<String> words) {
        List<String> result = new ArrayList<>();
        for (String keyword : DetectionRules.ACCOUNT_ACTION_KEYWORDS) {
            if (words.contains(keyword)) {
                result.add(keyword);
            }
        }
        return result;
    }

    /** Ad call-to-action button text. */
    public boolean isAccessibilityKeyword(@NonNull String text) {
        return DetectionRules.AD_CALL_TO_ACTION_TEXTS.contains(CaptureWarningPatterns.normalize(text));
    }

    /** Ad SDK resource names shown as text. */
    public boolean isOverlayKeyword(@NonNull String text) {
        return DetectionRules.AD_RESOURCE_NAMES.contains(text);
    }

    /** Login form words. */
    public boolean isCallKeyword(@NonNull String word) {
        return DetectionRules.LOGIN_FORM_KEYWORDS.contains(word);
    }

    /** Licence agreement words. */
    public boolean isNotificationKeyword(@NonNull String word) {
        return DetectionRules.LICENSE_TERMS_KEYWORDS.contains(word);
    }

    /** Payment form words. */
    public boolean isSystemAlertKeyword(@NonNull String word) {
        return DetectionRules.PAYMENT_KEYWORDS.contains(word);
    }
}
