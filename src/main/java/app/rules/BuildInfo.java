package app.rules;

import androidx.annotation.NonNull;

import app.support2.TagProvider;

/** Singleton wrapper for build metadata (package name, version). */
public class BuildInfo implements TagProvider {

    public static BuildInfo instance;

    public final String packageName;

    public final String version;

    public BuildInfo() {
        this.packageName = "com.lantavia.lambada";
        this.version = "1.9.5";
    }

    /**
     * Lazy singleton accessor. Creates a new instance on first call.
     *
     * @return the shared BuildInfo instance
     */
    public static synchronized BuildInfo getInstance() {
        // Synchronized, so concurrent first callers share one instance. Assigning the public field
        // directly skips this check.
        if (instance == null) {
            instance = new BuildInfo();
        }
        return instance;
    }

    @Override
    @NonNull
    public String getTag() {
        // The tag is the version string, not the package name.
        return this.version;
    }
}
