package accessibility;

import android.accessibilityservice.AccessibilityService;
import android.util.Patterns;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.annotation.NonNull;

import com.lantavia.zenlavex.alerts.data.urls.LambadaSocialBrowserUrl;

import accessibility2.NodeUtils;
import accessibility2.ServiceFlagState;

import accessibility.filter.ClassNameFilter;
import accessibility.filter.ClickableFilter;
import accessibility.filter.FocusableFilter;
import accessibility.filter.HasTextFilter;
import accessibility.filter.ImportantForAccessibilityFilter;
import accessibility.filter.ViewIdPrefixFilter;

import app.extraction.BaseUrlExtractor;

import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pulls the current page URL out of the Facebook app's in-app browser through its accessibility
 * tree.
 */
public class AccessibilityUrlExtractor extends BaseUrlExtractor {
    /**
     * Matches any text with ", " followed by a web URL. The prefix has no capturing group, so
     * group 1 is the first group of Patterns.WEB_URL.
     */
    public static final Pattern commaUrlPattern = Pattern.compile(".*, " + Patterns.WEB_URL);
    public final ServiceFlagState remoteConfig = ServiceFlagState.getInstance();

    /**
     * Returns null for null text, for no match, or for an empty group 1. Any result is tagged with
     * the Facebook package, whichever pattern is passed.
     */
    public static LambadaSocialBrowserUrl extractUrl(
            CharSequence nodeText, @NonNull Pattern commaSeparatedPattern
    ) {
        if (nodeText == null) {
            return null;
        }

        Matcher commaSeparatedMatcher = commaSeparatedPattern.matcher(nodeText.toString());

        if (!commaSeparatedMatcher.find()) {
            return null;
        }

        String extractedUrl = commaSeparatedMatcher.group(1);

        if (extractedUrl == null) {
            return null;
        }

        return new LambadaSocialBrowserUrl("com.facebook.katana", extractedUrl);
    }

    /**
     * Prefers a WebView marked important for accessibility and falls back to any WebView.
     */
    public static AccessibilityNodeInfo findWebViewNode(@NonNull AccessibilityNodeInfo browserNode) {
        AccessibilityNodeInfo webViewNode = NodeUtils.findFirstNode(
                browserNode,
                "com.facebook.katana",
                new ClassNameFilter("android.webkit.WebView"),
                new ImportantForAccessibilityFilter()
        );

        if (webViewNode == null) {
            webViewNode = NodeUtils.findFirstNode(
                    browserNode,
                    "com.facebook.katana",
                    new ClassNameFilter("android.webkit.WebView")
            );
        }

        return webViewNode;
    }

    /**
     * Scans Facebook TextViews whose view id has the app's id prefix. Gives null when none of them
     * holds a URL or when two do.
     */
    public final LambadaSocialBrowserUrl extractUrlFromTextViews(@NonNull AccessibilityNodeInfo browserNode) {
        Iterator<AccessibilityNodeInfo> iterator = NodeUtils.findNodes(
                browserNode,
                "com.facebook.katana",
                new ClassNameFilter("android.widget.TextView"),
                new ViewIdPrefixFilter("com.facebook.katana:id/")
        ).iterator();

        LambadaSocialBrowserUrl url = null;
        boolean foundOnce = false;
        boolean multipleUrls = false;

        while (iterator.hasNext()) {
            AccessibilityNodeInfo node = iterator.next();
            CharSequence nodeText = node.getText();
            LambadaSocialBrowserUrl found = extractUrl(nodeText, Patterns.WEB_URL);

            if (found == null) {
                continue;
            }

            if (!foundOnce) {
                foundOnce = true;
                url = found;
                continue;
            }

            // A second url field makes the result ambiguous
            multipleUrls = true;
            break;
        }

        // Zero matches and more than one match are treated the same way.
        if (!foundOnce || multipleUrls) {
            return null;
        }

        return url;
    }

    /**
     * Looks only among the WebView's siblings, and the first match wins.
     */
    public final LambadaSocialBrowserUrl extractUrlFromSiblings(@NonNull AccessibilityNodeInfo webViewNode) {
        AccessibilityNodeInfo parentNode = webViewNode.getParent();
        LambadaSocialBrowserUrl url = null;
        for (int i = 0; i < parentNode.getChildCount(); i++) {
            AccessibilityNodeInfo node = parentNode.getChild(i);
            if (node == null) {
                continue;
            }
            // Only clickable ViewGroups without text qualify, so the URL comes from the content
            // description. It must have the "..., <url>" shape.
            if (node.isClickable() && node.getText() == null
                    && "android.view.ViewGroup".contentEquals(node.getClassName())) {
                CharSequence nodeText = node.getText();
                if (nodeText == null) {
                    nodeText = node.getContentDescription();
                }

                // The comma pattern keeps other text in the description from being taken as the
                // URL.
                url = extractUrl(nodeText, commaUrlPattern);

                if (url != null) {
                    break;
                }
            }
        }

        return url;
    }

    /**
     * Takes the first ViewGroup that passes all the listed filters and checks its direct TextView
     * children only.
     */
    public final LambadaSocialBrowserUrl extractUrlFromChildren(@NonNull AccessibilityNodeInfo browserNode) {
        LambadaSocialBrowserUrl url = null;
        AccessibilityNodeInfo urlViewGroup = NodeUtils.findFirstNode(
                browserNode,
                "com.facebook.katana",
                new ClassNameFilter("android.view.ViewGroup"),
                new HasTextFilter(false),
                new ClickableFilter(true),
                new FocusableFilter(true)
        );

        if (urlViewGroup == null) {
            return null;
        }

        // The first TextView child whose text holds a web URL wins. Later children are not read.
        for (int i = 0; i < urlViewGroup.getChildCount(); i++) {
            AccessibilityNodeInfo urlNode = urlViewGroup.getChild(i);

            if (urlNode == null) {
                continue;
            }

            if (!urlNode.getClassName().equals("android.widget.TextView")) {
                continue;
            }

            CharSequence nodeText = urlNode.getText();

            url = extractUrl(nodeText, Patterns.WEB_URL);

            if (url != null) {
                break;
            }
        }

        return url;
    }

    /**
     * Handles only the Facebook package. It needs a root node and a WebView, even in enhanced
     * mode, where the WebView serves only as a gate.
     */
    @Override
    public LambadaSocialBrowserUrl extract(@NonNull String packageName,
                                           @NonNull AccessibilityService service,
                                           AccessibilityEvent event,
                                           AccessibilityNodeInfo root,
                                           @NonNull CharSequence className,
                                           boolean isTextNode) {
        if (!"com.facebook.katana".equals(packageName)) {
            return null;
        }

        AccessibilityNodeInfo browserNode = root;

        if (browserNode == null) {
            return null;
        }

        AccessibilityNodeInfo webViewNode = findWebViewNode(browserNode);

        if (webViewNode == null) {
            return null;
        }

        LambadaSocialBrowserUrl url = null;

        // Enhanced mode searches the URL bar's children. Otherwise it searches the WebView's
        // siblings, and both paths fall back to the TextView scan.
        if (remoteConfig.isEnhancedMode()) {
            url = extractUrlFromChildren(browserNode);

            if (url != null) {
                return url;
            }
        } else {
            url = extractUrlFromSiblings(webViewNode);

            if (url != null) {
                return url;
            }
        }

        return extractUrlFromTextViews(browserNode);
    }
}
