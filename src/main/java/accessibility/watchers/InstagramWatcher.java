/*
 * Watches one hard-coded package, with no ad URL or description, and sets itself active when a
 * click event's content description exactly equals its label.
 */
package accessibility.watchers;

import android.view.accessibility.AccessibilityEvent;

import androidx.annotation.NonNull;

public class InstagramWatcher extends AppWatcher {
    public InstagramWatcher(@NonNull Author target, String label, String summary, NodeFilter filter) {
        super("com.instagram.android", null, target, label, null, summary, filter);
    }

    private boolean matchesDescription(@NonNull AccessibilityEvent event) {
        if (event.getEventType() != AccessibilityEvent.TYPE_VIEW_CLICKED) return false;
        CharSequence description = event.getContentDescription();
        if (description == null) return false;
        String text = description.toString();
        return text.equals(getLabel());
    }

    @Override
    public void handleEvent(@NonNull AccessibilityEvent event) {
        setActive(matchesDescription(event));
    }
}
