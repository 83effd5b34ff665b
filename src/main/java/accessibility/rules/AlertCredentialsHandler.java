package accessibility.rules;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;

import androidx.annotation.NonNull;

import java.util.List;

import org.json.JSONArray;

import accessibility.handlers.HandleResult;
import accessibility.handlers.HandlerEvent;
import accessibility.handlers.ThrottledHandler;
import app.accessibility.AccessibilityNodeWrapper;
import app.accessibility.EventSnapshot;
import app.context.AppContext;
import app.events2.EventKey;
import app.events2.EventType;
import app.screen.ForegroundTracker;
import app.screen.ScreenNodeHelper;
import settings.filter.PermissionKeywords;

/**
 * Reports when a system alert whose message matches credential prompt keywords is displayed.
 */
public final class AlertCredentialsHandler extends ThrottledHandler {
    /**
     * Keyword set matched against the lowercased alert message text.
     */
    public final PermissionKeywords keywords;

    public AlertCredentialsHandler(@NonNull final AppContext ctx) {
        super(ctx, EventType.LMB_ACC_ALERT_CREDENTIALS_PROMPT);
        this.keywords = PermissionKeywords.getInstance(ctx);
    }

    @NonNull
    @Override
    public HandleResult process(@NonNull final ForegroundTracker fgTracker,
                                @NonNull final AccessibilityService service,
                                @NonNull final EventSnapshot event) {
        // Only the following events are handled:
        //
        // - TYPE_WINDOW_STATE_CHANGED
        // - TYPE_VIEW_CLICKED
        // - TYPE_WINDOW_CONTENT_CHANGED
        final int eventType = event.getEventType();
        if (eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
                && eventType != AccessibilityEvent.TYPE_VIEW_CLICKED
                && eventType != AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED) {
            return new HandleResult(null);
        }

        final HandlerEvent result;
        // Nothing is reported while the keyboard or a focused element is in the foreground, or
        // when the screen has no alert title.
        if (fgTracker.isKeyboard() || fgTracker.isFocused()
                || !ScreenNodeHelper.hasAlertTitle(event.getRootNode())) {
            result = null;
        }
        else {
            final JSONArray possibleAlertKeywords = extractAlertKeywords(event.getRootNode());
            // An alert whose message matches no keyword is not reported.
            if (possibleAlertKeywords.length() > 0) {
                result = new HandlerEvent(this, event.getPackageName(), event);
                result.putValue(EventKey.ARRAY_KEYWORDS, possibleAlertKeywords);
            }
            else {
                result = null;
            }
        }

        return new HandleResult(1, result);
    }

    /**
     * Returns the keywords found in the text of the first android:id/message node. Returns an
     * empty array, never null, when the root is null, there is no message node, or its text is
     * null or empty.
     */
    @NonNull
    public final JSONArray extractAlertKeywords(final AccessibilityNodeWrapper rootNode) {
        final JSONArray result = new JSONArray();
        if (rootNode != null) {
            final List<AccessibilityNodeWrapper> messageViews = rootNode.findNodesByViewId
                    ("android:id/message");
            if (messageViews != null && messageViews.size() != 0) {
                final CharSequence messageViewText = messageViews.get(0).getText();
                if (messageViewText != null && messageViewText.length() != 0) {
                    // The text is lowercased before matching, so matchTextKeywords only ever
                    // receives lowercase text.
                    final String lowerCaseText = messageViewText.toString().toLowerCase();
                    for (final String keyword : keywords.matchTextKeywords(lowerCaseText)) {
                        result.put(keyword);
                    }
                }
            }
        }

        return result;
    }
}
