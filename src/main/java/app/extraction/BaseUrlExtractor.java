package app.extraction;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.annotation.NonNull;

import com.lantavia.zenlavex.alerts.data.urls.LambadaSocialBrowserUrl;

/** Takes the URL an app's in-app browser shows out of an accessibility event, or gives null. */
public abstract class BaseUrlExtractor {
    public abstract LambadaSocialBrowserUrl extract(@NonNull String packageName,
                                                    @NonNull AccessibilityService service,
                                                    AccessibilityEvent event,
                                                    AccessibilityNodeInfo root,
                                                    @NonNull CharSequence className,
                                                    boolean isTextNode);
}
