/*
 * Holds the mutable state tracked for one package: installer, label, latest scan record, install
 * timing, version, and the active, system and collecting flags. Setters return this, so callers
 * can chain updates. Only getScanResult, setThreatInfo and copy are synchronized, and the other
 * fields are read and written without locking. updateFlags derives the active and system flags
 * from package manager data.
 */
package tracker;

import app.hash.HashValue;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import androidx.annotation.NonNull;

import app.timing.ElapsedTime;

import java.util.Objects;

/**
 * Information tracked about a package.
 */

public class AppInfo {

    @NonNull public final PackageName packageName;
    public PackageName installer;
    public String sourceName;
    public ScanRecord threatInfo;
    /**
     * Null until initTime starts timing, and set back to null by clearTime.
     */
    public ElapsedTime time;
    public boolean active;
    public boolean system;
    public String version;
    public boolean collecting;
    /**
     * Kept equal to whether threatInfo is non-null by setThreatInfo.
     */
    public boolean hasScanResult;

    public AppInfo(@NonNull PackageName packageName) {
        Objects.requireNonNull(packageName);
        this.packageName = packageName;
        // New records start active and not collecting, with no scan result.
        this.active = true;
        this.collecting = false;
        this.hasScanResult = false;
    }

    /**
     * True only when the package info carries application info with FLAG_INSTALLED set;
     * updateFlags stores the result as the active flag.
     */
    public boolean isExternal(@NonNull PackageInfo pi) {

        ApplicationInfo appInfo = pi.applicationInfo;
        if (appInfo == null) {
            return false;
        }
        return (appInfo.flags & ApplicationInfo.FLAG_INSTALLED) != 0;
    }

    public boolean isSystemApp(@NonNull PackageInfo pi) {

        ApplicationInfo appInfo = pi.applicationInfo;
        if (appInfo == null) {
            return false;
        }

        if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
            return true;
        }

        // Apps whose code lives outside /data are treated as system apps as well.
        String sourceDir = appInfo.sourceDir;
        return sourceDir != null && !sourceDir.startsWith("/data");
    }

    public AppInfo clearTime() {
        this.time = null;
        return this;
    }

    /**
     * Returns null if no timing has been started.
     */
    public Long getTime() {
        return time != null ? time.getTimestamp() : null;
    }

    public String getVersion() {
        return version;
    }

    public PackageName getInstaller() {

        return this.installer;
    }

    public String getSourceName() {
        return this.sourceName;
    }

    /**
     * Builds the verdict from the stored scan record, which makes a new HashValue on each call;
     * null when no record is set or the record has no verdict.
     */
    public synchronized HashValue getScanResult() {

        if (threatInfo != null) {
            return threatInfo.getVerdict();
        }

        return null;
    }

    @NonNull
    public PackageName getPackageName() {
        return this.packageName;
    }

    /**
     * Whether app seems to be on device.
     */
    public boolean isActive() {
        return this.active;
    }

    public boolean isSystem() {
        return this.system;
    }

    public AppInfo setVersion(String version) {
        this.version = version;
        return this;
    }

    public synchronized AppInfo setThreatInfo(ScanRecord threatInfo) {
        // Setting null clears hasScanResult, as updateAppInfo does whenever a package is recorded
        // again.
        this.hasScanResult = threatInfo != null;
        this.threatInfo = threatInfo;
        return this;
    }

    /**
     * Will not replace an existing timestamp.
     */
    public AppInfo initTime() {
        if (time != null) {
            return this;
        }
        // Timing starts only for records being collected, so on a record with collecting false,
        // initTime leaves time null.
        if (!collecting) {
            return this;
        }
        time = new ElapsedTime();
        return this;
    }

    public AppInfo setInstaller(PackageName installer) {

        this.installer = installer;
        return this;
    }

    @NonNull
    public AppInfo setSourceName(String sourceName) {

        this.sourceName = sourceName;
        return this;
    }

    /**
     * Updates the installed and system flags from the package info.
     */
    public AppInfo updateFlags(PackageInfo pi) {
        // A null package info leaves both flags unchanged.
        if (pi != null) {
            this.active = isExternal(pi);
            this.system = isSystemApp(pi);
        }
        return this;
    }

    public AppInfo deactivate() {
        this.active = false;
        return this;
    }

    public AppInfo setCollecting(boolean value) {
        this.collecting = value;
        return this;
    }

    public boolean isCollecting() {
        return this.collecting;
    }

    /**
     * A copy of this record, which later updates of this one leave as it is.
     */
    @NonNull
    public synchronized AppInfo copy() {
        // The copy shares the same ScanRecord and ElapsedTime objects: reassigning fields on the
        // original leaves the copy alone, but changes inside those shared objects show in both.
        AppInfo copy = new AppInfo(packageName);
        copy.installer = installer;
        copy.sourceName = sourceName;
        copy.threatInfo = threatInfo;
        copy.time = time;
        copy.active = active;
        copy.system = system;
        copy.version = version;
        copy.collecting = collecting;
        copy.hasScanResult = hasScanResult;
        return copy;
    }

    @NonNull
    @Override
    public String toString() {
        return super.toString();
    }
}
