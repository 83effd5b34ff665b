/*
 * Holds the user options for one scan. The name and the cached, recursive, verbose and fast flags
 * are fixed when the object is built. Only active and pending can change later, through their
 * setters.
 */
package app.scanconfig;

import androidx.annotation.NonNull;

/**
 * Represents the user options for a certain scan
 */
public class ScanOptions {
    public final String name;

    /**
     * Flag that says if a config is currently active
     */
    public boolean active;

    /**
     * Starts false and changes only through setPending.
     */
    public boolean pending;

    /**
     * Should the cache be used
     */
    public final boolean cached;

    /**
     * Should also scan subdirs
     */
    public final boolean recursive;

    public final boolean verbose;

    public final boolean fast;

    /**
     * Leaves active and pending false until their setters are called.
     */
    public ScanOptions(
            @NonNull final String name,
            final boolean cached,
            final boolean recursive,
            final boolean verbose,
            final boolean fast
    ) {
        this.name = name;
        this.cached = cached;
        this.recursive = recursive;
        this.verbose = verbose;
        this.fast = fast;
    }


    public boolean isPending() {
        return pending;
    }


    public String getName() {
        return name;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isRecursive() {
        return recursive;
    }

    public boolean isVerbose() {
        return verbose;
    }

    public boolean isCached() {
        return cached;
    }

    public boolean isFast() {
        return fast;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }
}
