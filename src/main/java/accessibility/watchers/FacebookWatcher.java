/*
 * Watches one hard-coded package for click events whose content description equals either the
 * expected description given at construction or the watcher label, and marks itself active on a
 * match. An extra enabled flag takes part in equality, hashing and merging.
 */
package accessibility.watchers;

import android.view.accessibility.AccessibilityEvent;

import androidx.annotation.NonNull;

public class FacebookWatcher extends AppWatcher {
    public final String expectedDescription;
    public boolean enabled;

    public FacebookWatcher(String excel, String adUrl, @NonNull Author target, String label, String description, String summary, NodeFilter filter, boolean isEnabled) {
        super("com.facebook.katana", adUrl, target, label, description, summary, filter);
        expectedDescription = excel;
        enabled = isEnabled;
    }

    @Override
    public void mergeFrom(@NonNull AppWatcher o) {
        if (!(o instanceof FacebookWatcher))
            throw new IllegalStateException("mismatch");
        super.mergeFrom(o);
        FacebookWatcher fao = (FacebookWatcher) o;
        if (!enabled)
            enabled = fao.enabled;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof FacebookWatcher)) {
            return false;
        }

        FacebookWatcher af = (FacebookWatcher) obj;

        if (this.getEnabled() != af.getEnabled())
            return false;

        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result =  super.hashCode();
        result = prime * result + (this.getEnabled() ? 1 : 0);
        return result;
    }

    @Override
    public void handleEvent(@NonNull AccessibilityEvent event) {
        setActive(matchesEvent(event));
    }

    public boolean getEnabled() {
        return enabled;
    }

    /**
     * Only TYPE_VIEW_CLICKED events with a non-null content description can match, and the
     * comparison is exact and case-sensitive.
     */
    public final boolean matchesEvent(@NonNull AccessibilityEvent event) {
        if (event.getEventType() != AccessibilityEvent.TYPE_VIEW_CLICKED) return false;
        CharSequence description = event.getContentDescription();
        if (description == null) return false;
        String text = description.toString();
        return text.equals(expectedDescription) || text.equals(getLabel());
    }
}
