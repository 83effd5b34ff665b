/*
 * Watches a root directory and the mount roots of mounted external volumes. It turns raw
 * FileObserver callbacks into FileSystemEvent objects and passes those whose event code and
 * extension are registered to FileMonitor.dispatchEvent. Callers fill the extension and event-code
 * sets through the add and remove methods. handleEvent reads those sets on every callback, so
 * changes also apply to observers that are already running. startAll creates the observers and
 * stopAll stops them, while the per-path methods stop or replace single directory observers held
 * in the observers map.
 */
package file.monitor;

import android.content.Context;
import android.os.Environment;
import android.os.FileObserver;

import androidx.annotation.NonNull;

import com.bd.android.shared.BDUtils;
import com.bd.android.shared.crash.ICrashReporter;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class FileWatcher {
    public static final String TAG = "c";

    public final String rootPath;
    public final Context context;
    /**
     * Compared with the lowercase, dot-prefixed extension that handleEvent takes from a file name,
     * or with the empty string when the name has no dot after any leading one.
     */
    public final CopyOnWriteArraySet<String> extensions = new CopyOnWriteArraySet<>();
    /**
     * Holds event codes as produced by FileSystemEvent.toEventCode, not raw FileObserver flags.
     */
    public final CopyOnWriteArraySet<Integer> eventTypes = new CopyOnWriteArraySet<>();
    /**
     * For each full path, the OR of the raw events seen since that path's last close event.
     */
    public final HashMap<String, Integer> eventMasks = new HashMap<>();
    /**
     * Keyed by watched directory path; the root observer lives only in rootObserver, so
     * stopWatchingDir and the loop in stopAll never reach it through this map.
     */
    public final ConcurrentHashMap<String, FileObserver> observers = new ConcurrentHashMap<>();
    public static ICrashReporter crashReporter;
    public FileObserver rootObserver;

    public FileWatcher(String rootPath, Context context) {
        this.rootPath = rootPath;
        this.context = context;
    }

    public void addEventType(Integer eventType) {
        eventTypes.add(eventType);
    }

    public void addExtension(String extension) {
        extensions.add(extension);
    }

    /**
     * The observer starts at once and dirPath is captured as the parent path that handleEvent
     * records in each event.
     */
    public final void watchDirectory(@NonNull final String dirPath) {
        FileObserver observer = new DirectoryWatcher(dirPath) {
            @Override
            public void dispatchEvent(int event, @NonNull String path, File file) {
                super.onEvent(event, path);
                boolean isCreate = (event & FileObserver.CREATE) != 0;
                handleEvent(event, isCreate, dirPath, path, file);
            }
        };
        observer.startWatching();
        observers.put(dirPath, observer);
    }

    /**
     * For example, /mnt/ext/Android/data/x/files is walked up until an ancestor reports an unknown
     * storage state; the directory just below that ancestor becomes the candidate root.
     */
    @NonNull
    public final HashSet<String> findExternalRoots() {
        HashSet<String> externalRoots = new HashSet<>();
        if (context == null) {
            return new HashSet<>();
        }
        // Entries may be null for volumes that are currently unavailable, which the null check
        // below skips.
        File[] files = context.getExternalFilesDirs(null);
        for (File file : files) {
            // Walk up to the topmost directory whose parent has an unknown storage state.
            File storageRoot = null;
            if (file != null) {
                File current = file;
                File parent = current.getParentFile();
                while (parent != null) {
                    if (Environment.getExternalStorageState(parent).equals(Environment.MEDIA_UNKNOWN)) {
                        storageRoot = current;
                        break;
                    }
                    current = parent;
                    parent = current.getParentFile();
                }
            }
            // A walk that reaches the filesystem root without finding an unknown-state parent
            // yields no candidate.
            if (storageRoot == null) {
                continue;
            }
            String state = Environment.getExternalStorageState(storageRoot);
            if (state.equals(Environment.MEDIA_MOUNTED) || state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
                String path = storageRoot.getAbsolutePath();
                // Skips any volume whose path is a prefix of the root, compared directly or after
                // canonicalising the root, because the root observer already covers it. For
                // example, a volume at /storage/emulated/0 with the same root path is skipped.
                if (!rootPath.startsWith(path) && !isInsideRoot(path)) {
                    externalRoots.add(path);
                }
            }
        }
        return externalRoots;
    }

    public final void handleEvent(int event, boolean isCreate, String parentPath, String fullPath, File file) {
        // Events flagged as directory events (IN_ISDIR) are ignored.
        if ((event & 0x40000000) != 0) {
            return;
        }

        int existingEvents = eventMasks.getOrDefault(fullPath, 0);
        eventMasks.put(fullPath, existingEvents | event);

        // Only the first ACCESS or MODIFY for a file is reported until a close event. For example,
        // a second MODIFY finds the MODIFY bit already in existingEvents and is dropped.
        if (((event & (FileObserver.ACCESS | FileObserver.MODIFY)) != 0) && ((existingEvents & event) != 0)) {
            return;
        }

        // Clearing the mask on close lets the next write cycle report its first MODIFY again; the
        // test uses equality, so combined flag values do not clear it.
        if ((event == FileObserver.CLOSE_WRITE) || (event == FileObserver.CLOSE_NOWRITE)) {
            eventMasks.remove(fullPath);
        }

        int eventType = FileSystemEvent.toEventCode(event);
        if (!eventTypes.contains(eventType)) {
            return;
        }

        if (eventType == -1) {
            return;
        }

        boolean isHidden = false;
        String extension = null;
        String fullname = file.getName();
        String name;
        // A leading dot marks the file as hidden and is removed before the extension search, so
        // ".notes.TXT" is hidden with extension ".txt", and ".profile" has no extension.
        if (fullname.startsWith(".")) {
            isHidden = true;
            name = fullname.substring(1);
        } else {
            name = fullname;
        }

        int pos = name.lastIndexOf(".");
        if (pos != -1) {
            extension = name.substring(pos);
            extension = extension.toLowerCase();
        }

        if (extension == null) {
            extension = "";
        }
        boolean containsExtension = extensions.contains(extension);

        if (containsExtension) {
            // parentPath is the directory whose observer fired, which is either the root or an
            // external root.
            FileSystemEvent fileEvent = new FileSystemEvent(fullPath, extension, eventType, isHidden, parentPath);
            FileMonitor.dispatchEvent(fileEvent);
        }
    }

    public void removeEventType(Integer eventType) {
        eventTypes.remove(eventType);
    }

    public void removeExtension(String extension) {
        extensions.remove(extension);
    }

    public void startAll() {
        try {
            BDUtils.logDebugDebug(TAG, "started file observer");
            // External roots are watched before the root observer is created; any exception is
            // logged and reported rather than thrown.
            watchExternalRoots();
            rootObserver = new DirectoryWatcher(rootPath) {
                @Override
                public void dispatchEvent(int event, @NonNull String path, File file) {
                    super.onEvent(event, path);
                    boolean isCreate = (event & FileObserver.CREATE) != 0;
                    handleEvent(event, isCreate, rootPath, path, file);
                }
            };
            rootObserver.startWatching();
        } catch (Exception ex) {
            BDUtils.logDebugDebug(TAG, Arrays.toString(ex.getStackTrace()));
            crashreport.CrashLogger.report(crashReporter, ex, "Exception at start checker");
        }
    }

    public final void watchExternalRoots() {
        try {
            // An exception from any watchDirectory call ends the loop, so the remaining roots are
            // not watched.
            HashSet<String> externalRoots = findExternalRoots();
            for (String root : externalRoots) {
                if (root == null) {
                    continue;
                }
                watchDirectory(root);
            }
        } catch (Exception ex) {
            BDUtils.logDebugDebug(TAG, Arrays.toString(ex.getStackTrace()));
            crashreport.CrashLogger.report(crashReporter, ex, "");
        }
    }

    public final boolean isInsideRoot(String rootPath) {
        try {
            // this.rootPath is the watcher's root and the parameter is the candidate prefix; the
            // canonical form resolves symlinks before the comparison, and any failure returns
            // false.
            File rootDirectory = new File(this.rootPath);
            return rootDirectory.getCanonicalPath().startsWith(rootPath);
        } catch (Exception ex) {
            BDUtils.logDebugDebug(TAG, Arrays.toString(ex.getStackTrace()));
            crashreport.CrashLogger.report(crashReporter, ex, "");
            return false;
        }
    }

    /**
     * The extension and event-code sets are kept, and rootObserver still refers to the stopped
     * observer.
     */
    public void stopAll() {
        if (rootObserver != null) {
            rootObserver.stopWatching();
        }
        for (FileObserver observer : observers.values()) {
            if (observer == null) {
                continue;
            }
            observer.stopWatching();
        }
        observers.clear();
    }

    public void stopWatchingDir(@NonNull final String dir) {
        FileObserver observer = observers.get(dir);
        if (observer != null) {
            observer.stopWatching();
        }
        observers.remove(dir);
    }

    public void restartWatchingDir(@NonNull String dir) {
        // Every watched path at or under dir, including dir itself, is stopped first. The
        // ConcurrentHashMap key view tolerates removal during iteration.
        for (String path : observers.keySet()) {
            // Appending the separator prevents false prefix matches: for dir "/a/b" this stops
            // "/a/b" and "/a/b/c" but not "/a/bc".
            if (path.equals(dir) || path.startsWith(dir.endsWith(File.separator) ? dir : dir + File.separator)) {
                stopWatchingDir(path);
            }
        }
        try {
            watchDirectory(dir);
        } catch (Exception ex) {
            BDUtils.logDebugDebug(TAG, Arrays.toString(ex.getStackTrace()));
            crashreport.CrashLogger.report(crashReporter, ex, "");
        }
    }

    /**
     * Static, so one reporter is shared by every watcher, and it is passed on to DirectoryWatcher
     * as well.
     */
    public static void setCrashReporter(ICrashReporter crashReporter) {
        FileWatcher.crashReporter = crashReporter;
        DirectoryWatcher.setCrashReporter(crashReporter);
    }
}
