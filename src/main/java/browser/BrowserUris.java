package browser;

import android.net.Uri;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Static lookup from a browser package name to the content URIs read for that browser. Each array
 * lists URIs in the order they are given here.
 */
public class BrowserUris {
    public static final Uri defaultBookmarksUri = Uri.parse("content://browser/bookmarks");
    public static final Uri samsungHistoryUri = Uri.parse("content://com.sec.android.app.sbrowser.browser/history");
    public static final Uri chromeBookmarksUri = Uri.parse("content://com.android.chrome.browser/bookmarks");
    public static final Uri chromeHistoryUri = Uri.parse("content://com.android.chrome.browser/history");
    public static final Uri humaxHistoryUri = Uri.parse("content://com.humaxdigital.ott.browser.browser/history");
    public static final Uri humaxBookmarksUri = Uri.parse("content://com.humaxdigital.ott.browser.browser/bookmarks");

    /**
     * Unmodifiable view built once in the static block; calling put on it throws.
     */
    public static final Map<String, Uri[]> urisByPackage;

    static {
        Map<String, Uri[]> urisFixed = new HashMap<>();
        // Both stock browser packages share the same bookmarks URI.
        urisFixed.put("com.google.android.browser", new Uri[]{
                defaultBookmarksUri
        });
        urisFixed.put("com.android.browser", new Uri[]{
                defaultBookmarksUri
        });
        urisFixed.put("com.sec.android.app.sbrowser", new Uri[]{
                samsungHistoryUri
        });
        // Chrome and the Humax browser each have two URIs, one for bookmarks and one for history.
        urisFixed.put("com.android.chrome", new Uri[]{
                chromeBookmarksUri, chromeHistoryUri
        });

        urisFixed.put("com.humaxdigital.ott.browser", new Uri[]{
                humaxHistoryUri, humaxBookmarksUri
        });
        urisByPackage = Collections.unmodifiableMap(urisFixed);
    }

}
