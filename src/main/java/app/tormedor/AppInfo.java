package app.tormedor;

import androidx.annotation.NonNull;

import app.support2.TagProvider;

/**
 * Lazily created singleton holding a fixed package name and version string.
 */
public class AppInfo implements TagProvider {
    public static AppInfo instance;

    public final String packageName;
    public final String version;

    public AppInfo() {
        packageName = "com.lantavia.zenlavex";
        version = "2.9.3";
    }

    /**
     * Synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized AppInfo getInstance() {
        if (instance == null) {
            instance = new AppInfo();
        }
        return instance;
    }

    @Override
    @NonNull
    public String getTag() {
        // The tag is the version string, not the package name.
        return version;
    }
}
