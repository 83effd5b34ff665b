/*
 * Holds the shared state of a watcher tied to one app package: a target, optional ad and browser
 * URLs, descriptive text, a node filter, and an active flag with timing. Subclasses receive
 * accessibility events in handleEvent and report a match through setActive, which stamps endTime;
 * getDuration then measures from construction to that stamp. mergeFrom moves identity, timing and
 * state over from another watcher, and isDuplicateOf is a looser identity test than equals.
 */
package accessibility.watchers;

import android.os.SystemClock;
import android.view.accessibility.AccessibilityEvent;

import androidx.annotation.NonNull;

import com.lantavia.zenlavex.alerts.data.urls.LambadaSocialAdUrl;
import com.lantavia.zenlavex.alerts.data.urls.LambadaSocialBrowserUrl;
import com.lantavia.zenlavex.alerts.data.urls.LambadaUrl;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public abstract class AppWatcher {
    /**
     * Wrapped by the constructor in a LambadaSocialAdUrl that is given this watcher; null when no
     * ad URL string was passed.
     */
    public LambadaSocialAdUrl adUrl;
    public LambadaSocialBrowserUrl browserUrl;
    public String label;
    @NonNull
    public final String packageName;
    @NonNull
    public final Author target;
    public NodeFilter filter;
    public String description;
    public String summary;
    /**
     * Taken from the monotonic elapsedRealtime clock, so it can be compared only with endTime
     * values from the same clock and never with wall time.
     */
    public long startTime;
    public long endTime;
    public boolean active = false;
    @NonNull
    public UUID uuid;

    public AppWatcher(@NonNull String pkg, String adUrl, @NonNull Author target, String label, String description, String summary, NodeFilter filter) {
        startTime = SystemClock.elapsedRealtime();
        uuid = UUID.randomUUID();
        this.packageName = pkg;
        this.adUrl = adUrl != null ? new LambadaSocialAdUrl(this, adUrl) : null;
        this.target = target;
        this.label = label;
        this.description = description;
        this.summary = summary;
        this.filter = filter;
    }

    /**
     * Copies uuid, timing and active state from o unconditionally, then fills each nullable text
     * or URL field only where this one is null. Stickiness is only ever raised: a sticky target in
     * o makes this target sticky, but a non-sticky o never clears it. Filters merge field by field
     * with this one winning, e.g. this ("a","","","") and o ("b","act","","") give
     * ("a","act","","").
     */
    public void mergeFrom(@NonNull AppWatcher o) {
        this.uuid = o.uuid;
        this.startTime = o.startTime;
        this.active = o.active;
        this.endTime = o.endTime;
        if (o.target.isSticky()) {
            this.target.setSticky(true);
        }
        if (label == null)
            label = o.label;

        if (adUrl == null) {
            adUrl = o.adUrl;
        }

        if (browserUrl == null)
            browserUrl = o.browserUrl;

        if (description == null)
            description = o.description;

        if (summary == null)
            summary = o.summary;

        if (filter == null)
            this.filter = o.filter;
        else if (o.filter != null)
            this.filter = NodeFilter.merge(this.filter, o.filter);
    }

    public LambadaSocialBrowserUrl getBrowserUrl() {
        return browserUrl;
    }

    public String getLabel() {
        return label;
    }

    public long getEndTime() {
        return endTime;
    }

    public NodeFilter getFilter() {
        return filter;
    }

    /**
     * Compares package, ad URL, target, label, description, summary and filter; uuid, timing,
     * active and browserUrl are left out, so equality is unchanged when the active state toggles.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof AppWatcher)) {
            return false;
        }

        AppWatcher af = (AppWatcher) obj;

        if (!packageName.equals(af.packageName))
            return false;

        if (adUrl == null) {
            if (af.adUrl != null)
                return false;
        } else if (!adUrl.equals(af.adUrl))
            return false;

        if (!target.equals(af.target))
            return false;

        if (label == null) {
            if (af.label != null)
                return false;
        } else if (!label.equals(af.label))
            return false;

        if (description == null) {
            if (af.description != null)
                return false;
        } else if (!description.equals(af.description))
            return false;

        if (summary == null) {
            if (af.summary != null)
                return false;
        } else if (!summary.equals(af.summary))
            return false;

        if (filter == null) {
            if (af.filter != null)
                return false;
        } else if (!filter.equals(af.filter))
            return false;

        return true;
    }

    /**
     * Example: built at elapsedRealtime 1000 and activated at 4000 gives 3000. An inactive watcher
     * reports 0, because setActive(false) also zeroes endTime.
     */
    public long getDuration() {
        if (!active)
            return 0;
        return endTime - startTime;
    }

    public String getSummary() {
        return summary;
    }

    @NonNull
    public Author getTarget() {
        return target;
    }

    @NonNull
    public String getPackageName() {
        return packageName;
    }

    public String getDescription() {
        return description;
    }

    public LambadaSocialAdUrl getAdUrl() {
        return adUrl;
    }

    @NonNull
    public Set<LambadaUrl> getUrls() {
        Set<LambadaUrl> result = new HashSet<>();
        if (adUrl != null) {
            result.add(adUrl);
        }
        if (browserUrl != null) {
            result.add(browserUrl);
        }
        return result;
    }

    public abstract void handleEvent(@NonNull AccessibilityEvent event);

    @NonNull
    public UUID getUuid() {
        return uuid;
    }

    /**
     * A matching uuid counts as a duplicate at once. Otherwise package and target must match, and
     * ad URLs are compared only when both are present, so a watcher with a null ad URL duplicates
     * one with any ad URL for the same package and target.
     */
    public boolean isDuplicateOf(AppWatcher o) {
        if (o == null)
            return false;
        if (this.getUuid().equals(o.getUuid()))
            return true;
        if (!packageName.equals(o.packageName))
            return false;
        if (!target.equals(o.target))
            return false;
        if (adUrl != null && o.adUrl != null)
            if (!adUrl.equals(o.adUrl))
                return false;
        return true;
    }

    public void setBrowserUrl(LambadaSocialBrowserUrl browserUrl) {
        this.browserUrl = browserUrl;
    }

    /**
     * Each call with true restamps endTime, so repeated matches move the end forward while
     * startTime stays fixed.
     */
    public void setActive(boolean active) {
        this.active = active;
        if (active) {
            endTime = SystemClock.elapsedRealtime();
        } else {
            endTime = 0;
        }
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Uses the same fields as equals, so equal watchers hash equally; a change to the field set of
     * one method needs the same change in the other.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = packageName.hashCode();
        result = prime * result + ((adUrl == null) ? 0 : adUrl.hashCode());
        result = prime * result + target.hashCode();
        result = prime * result + ((label == null) ? 0 : label.hashCode());
        result = prime * result + ((description == null) ? 0 : description.hashCode());
        result = prime * result + ((summary == null) ? 0 : summary.hashCode());
        result = prime * result + ((filter == null) ? 0 : filter.hashCode());
        return result;
    }

    @NonNull
    @Override
    public String toString() {
        return super.toString();
    }
}
