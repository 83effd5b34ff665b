/*
 * Watches a directory tree recursively. The watcher observes the root itself, and one SubObserver
 * per directory, keyed by absolute path, reports events inside that directory. startWatching
 * starts the root observer plus a thread that walks the tree, registers every directory and then
 * starts those observers. Sub-observer events pass through dispatchEvent to onEvent, which adds
 * observers for created or moved-in directories and drops them for deleted or moved-out ones.
 * stopWatching sets a stopped flag and, once the walk thread ends, stops and clears the
 * sub-observers; a stopped watcher cannot be started again.
 */
package file.monitor;

import android.os.Build;
import android.os.FileObserver;

import androidx.annotation.NonNull;

import com.bd.android.shared.BDUtils;
import com.bd.android.shared.crash.ICrashReporter;

import crashreport.CrashLogger;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.Collections;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;

public class DirectoryWatcher extends FileObserver {
    protected static final String LOG_TAG = DirectoryWatcher.class.getName();

    // Event masks combined with the inotify directory flag (0x40000000)
    private static final int CREATE_DIR = 0x40000100;
    private static final int MOVED_TO_DIR = 0x40000080;
    private static final int DELETE_DIR = 0x40000200;
    private static final int MOVED_FROM_DIR = 0x40000040;

    /**
     * Static, so one reporter serves every watcher instance.
     */
    private static ICrashReporter crashReporter;
    private static final Object LOCK = new Object();
    /**
     * When set, starts and stops of every observer happen while holding the static LOCK, which
     * serializes them across all watchers.
     */
    private static boolean lgeQuirk;

    static {
        int sdk = Build.VERSION.SDK_INT;
        lgeQuirk = Build.MANUFACTURER.toLowerCase().contains("lge") && sdk <= Build.VERSION_CODES.P;
    }

    // Sub-observers keyed by the absolute path of the directory they watch.
    private final ConcurrentHashMap<String, SubObserver> observers = new ConcurrentHashMap<>();
    /**
     * The same mask is passed to every SubObserver, so the whole tree reports the same event
     * kinds.
     */
    private final int mask;
    private Thread watchThread;
    private volatile boolean stopped;
    /**
     * Canonical form of the constructor path, against which onEvent resolves relative names.
     */
    private String rootPath;

    private static boolean isLgeQuirk() {
        return lgeQuirk;
    }

    private static Object getLock() {
        return LOCK;
    }

    public static void setCrashReporter(ICrashReporter crashReporter) {
        DirectoryWatcher.crashReporter = crashReporter;
    }

    public DirectoryWatcher(String path) {
        this(path, FileObserver.ALL_EVENTS);
    }

    public DirectoryWatcher(String path, int mask) {
        super(path, mask);
        this.mask = mask;
        this.stopped = false;
        try {
            File rootDir = new File(path);
            rootPath = rootDir.getCanonicalPath();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static ICrashReporter getCrashReporter() {
        return crashReporter;
    }

    @Override
    public void onEvent(int event, final String name) {
        if (name != null) {
            // Root events carry names relative to the root, while sub-observer events arrive
            // absolute, so both end up as full paths. The root also has its own SubObserver, so
            // one directory may be reported twice; the isObserved checks make the second report a
            // no-op.
            String target = new File(name).isAbsolute() ? name : new File(rootPath, name).getPath();
            if (event == CREATE_DIR || event == MOVED_TO_DIR) {
                addSubdirectory(target);
            } else if (event == DELETE_DIR || event == MOVED_FROM_DIR) {
                removeDirectory(target);
            }
        }
    }

    /**
     * Receives the events of all sub-observers, which call this method instead of onEvent().
     * Events are ignored once the watcher has been stopped.
     *
     * @param event    same as onEvent()
     * @param fullPath the absolute path of the file that triggered the event
     * @param file     the file that triggered the event
     */
    protected void dispatchEvent(int event, @NonNull String fullPath, File file) {
        if (stopped) {
            return;
        }
        onEvent(event, fullPath);
    }

    private void watchTree() {
        // The root gets a SubObserver too, before any of its children.
        registerRoot(rootPath);

        // create a stack of paths using dirs from first to last
        Stack<String> pathStack = new Stack<>();
        pathStack.push(rootPath);

        // Depth-first walk using an explicit stack instead of recursion; the stopped flag ends it
        // early.
        while (false == pathStack.empty() && false == stopped) {
            String dirPath = pathStack.pop();
            File dir = new File(dirPath);

            // write observers for child directories to pathStack
            String[] children = null;
            try {
                children = dir.list();
            } catch (OutOfMemoryError e) {
                // listing a very large directory may run out of memory; the directory is skipped
            }

            // list() can return null
            if (children != null) {
                for (String child : children) {
                    try {
                        // Only newly registered directories are pushed, so a path that is already
                        // observed is not walked again.
                        String childPath = registerDirectory(new File(dirPath, child));
                        if (childPath != null) {
                            pathStack.push(childPath);
                        }
                    } catch (Exception e) {
                        // A failure on one child is logged and reported, and the loop moves on to
                        // the next child.
                        BDUtils.logDebugDebug(LOG_TAG, Arrays.toString(e.getStackTrace()));
                        CrashLogger.report(crashReporter,e,"");
                    }
                }
            }
        }
    }

    /**
     * Creates and registers an observer for {@code dirToObserve} without starting it.
     *
     * @param dirToObserve directory file that should be observed.
     * @return The path of the directory or null if it could not be registered.
     */
    private synchronized String registerDirectory(File dirToObserve) {
        // After a stop, nothing new is registered.
        if (null == dirToObserve || stopped) {
            return null;
        }

        String path = dirToObserve.getAbsolutePath();
        // Keys are absolute paths, not canonical ones, and the names "." and ".." are skipped.
        if (isObserved(path) ||
                false == dirToObserve.isDirectory() ||
                false == dirToObserve.exists() ||
                ".".equals(dirToObserve.getName()) ||
                "..".equals(dirToObserve.getName())) {
            return null;
        }

        BDUtils.logDebugDebug(LOG_TAG, " observe path:  " + path);

        // Created but not started; startSubObservers starts it once the walk finishes.
        SubObserver observer = new SubObserver(path, mask);
        observers.put(path, observer);

        return path;
    }

    /**
     * Handles directories that appear after the walk, so the observer starts at once. Because the
     * method is synchronized, it waits while the walk thread holds the monitor.
     */
    private synchronized void addSubdirectory(String subName) {
        File file = new File(subName);
        String path = file.getAbsolutePath();

        if (stopped || isObserved(path)) {
            return;
        }

        BDUtils.logDebugDebug(LOG_TAG, "new subdirectory observer " + path);

        SubObserver observer = new SubObserver(path, mask);
        observers.put(path, observer);
        if (lgeQuirk) {
            synchronized (LOCK) {
                observer.startWatching();
            }
        } else {
            observer.startWatching();
        }
    }

    private void registerRoot(String rootPath) {
        File rootFile = new File(rootPath);
        registerDirectory(rootFile);
    }

    private synchronized boolean isObserved(String path) {
        // ConcurrentHashMap holds no null values, so this comes down to the key check.
        return this.observers.containsKey(path) && observers.get(path) != null;
    }

    private void walkTreeNio() {
        registerRoot(rootPath);
        final Path root = Paths.get(rootPath);

        if (root != null) {
            try {
                // No visit options are passed, so symbolic links are not followed, and depth is
                // unlimited.
                Files.walkFileTree(root, Collections.emptySet(), Integer.MAX_VALUE, new SimpleFileVisitor<Path>() {
                    @Override
                    public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                        if (isStopped(DirectoryWatcher.this)) {
                            return FileVisitResult.TERMINATE;
                        }
                        // The root was registered just above, so it is skipped here.
                        if (root.toString().equals(dir.toString())) {
                            return FileVisitResult.CONTINUE;
                        }

                        registerDirectoryOf(DirectoryWatcher.this, new File(dir.toString()));
                        return FileVisitResult.CONTINUE;
                    }

                    @Override
                    public FileVisitResult visitFileFailed(Path file, IOException exc) {
                        // Unreadable entries are passed over, so one failure does not end the
                        // walk.
                        if (isStopped(DirectoryWatcher.this)) {
                            return FileVisitResult.TERMINATE;
                        }
                        return FileVisitResult.CONTINUE;
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                CrashLogger.report(crashReporter,e,"");
            }
        }
    }

    /**
     * Unknown paths are ignored; otherwise the observer is stopped before its entry is removed.
     */
    private synchronized void removeDirectory(String subName) {
        File file = new File(subName);
        String path = file.getAbsolutePath();
        if (isObserved(path)) {
            SubObserver observer = observers.get(path);
            if (observer != null) {
                observer.stopWatching();
            }
            observers.remove(path);
        }
    }

    @Override
    public synchronized void startWatching() {
        // Once stopWatching has run, the watcher cannot be restarted.
        if (stopped) {
            throw new IllegalStateException();
        }

        // Walk the directory tree on a separate thread.
        watchThread = new Thread() {
            @Override
            public void run() {
                try {
                    // The watcher's monitor is held for the whole walk and start, so
                    // addSubdirectory, removeDirectory and the cleanup in stopWatching wait until
                    // every found observer is started. startWatching is itself synchronized, so
                    // this block begins only after the root observer below has started.
                    synchronized (DirectoryWatcher.this) {
                        // Below API 26 the tree is walked with File.list; from API 26 on,
                        // java.nio.file is used.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                            runWatchTree(DirectoryWatcher.this);
                        } else {
                            runWalkTreeNio(DirectoryWatcher.this);
                        }

                        if (DirectoryWatcher.isLgeQuirk()) {
                            synchronized (DirectoryWatcher.getLock()) {
                                runStartSubObservers(DirectoryWatcher.this);
                            }
                        } else {
                            runStartSubObservers(DirectoryWatcher.this);
                        }
                    }
                } catch (Exception e) {
                    CrashLogger.report(getCrashReporter(), e, "Exception on start watching thread");
                }
            }
        };
        watchThread.start();
        if (lgeQuirk) {
            synchronized (LOCK) {
                super.startWatching();
            }
        } else {
            super.startWatching();
        }
    }

    @Override
    public void stopWatching() {
        // Set first so the walk and startSubObservers loops stop early, registerDirectory refuses
        // new paths and dispatchEvent drops events.
        stopped = true;

        new Thread() {
            @Override
            public void run() {
                try {
                    long startTime = System.currentTimeMillis();
                    if (getWatchThread(DirectoryWatcher.this) != null) {
                        // Waits up to 5 * 60 * 1000 = 300000 ms, five minutes, for the walk thread
                        // to finish.
                        getWatchThread(DirectoryWatcher.this).join(5 * 60 * 1000);
                    }
                    if (((System.currentTimeMillis()) - startTime) > 5 * 60 * 1000) {
                        // Reaching the limit is reported as an exception, and this thread then
                        // returns without touching the sub-observers.
                        throw new Exception("Too much time to stop the startThread");
                    }
                } catch (Exception e) {
                    CrashLogger.report(getCrashReporter(), e, "Exception at stopping thread");
                    return;
                }
                // Holding the monitor keeps this cleanup from overlapping the walk thread or an
                // add or remove triggered by an event.
                synchronized (DirectoryWatcher.this) {
                    for (SubObserver observer : getObservers(DirectoryWatcher.this).values()) {
                        observer.stopWatching();
                    }
                    getObservers(DirectoryWatcher.this).clear();
                }

            }
        }.start();

        // The root observer is stopped at once on the calling thread, without waiting for the
        // cleanup thread.
        if (lgeQuirk) {
            synchronized (LOCK) {
                super.stopWatching();
            }
        } else {
            super.stopWatching();
        }

    }

    /**
     * These static helpers give the anonymous threads and the visitor access to the instance's
     * private state.
     */
    private static ConcurrentHashMap<String, SubObserver> getObservers(DirectoryWatcher directoryWatcher) {
        return directoryWatcher.observers;
    }

    private static Thread getWatchThread(DirectoryWatcher directoryWatcher) {
        return directoryWatcher.watchThread;
    }

    private static boolean isStopped(DirectoryWatcher directoryWatcher) {
        return directoryWatcher.stopped;
    }

    private static void runWalkTreeNio(DirectoryWatcher directoryWatcher) {
        directoryWatcher.walkTreeNio();
    }

    private static void runStartSubObservers(DirectoryWatcher directoryWatcher) {
        directoryWatcher.startSubObservers();
    }

    private static void runWatchTree(DirectoryWatcher directoryWatcher) {
        directoryWatcher.watchTree();
    }

    private static String registerDirectoryOf(DirectoryWatcher directoryWatcher, File file) {
        return directoryWatcher.registerDirectory(file);
    }

    private void startSubObservers() {
        for (SubObserver observer : observers.values()) {
            // Checked before each start, so a stop during this loop leaves the remaining observers
            // unstarted; stopWatching still stops and clears them.
            if (stopped) {
                break;
            }
            observer.startWatching();
        }
    }

    /**
     * Watches one directory and forwards its events, with full paths, to the enclosing watcher.
     */
    private class SubObserver extends FileObserver {
        private final String path;

        public SubObserver(String path, int mask) {
            super(path, mask);
            this.path = path;
        }

        @Override
        public void onEvent(int event, String path) {
            if (path != null) {
                // For example, a SubObserver for "/root/a" that gets an event for "b" forwards
                // "/root/a/b".
                File subFile = new File(this.path, path);
                String fullPath = subFile.getAbsolutePath();

                dispatchEvent(event, fullPath, subFile);
            }
        }

        @Override
        public void stopWatching() {
            // Under the quirk flag, stopping takes the static LOCK, matching how starts are done.
            if (DirectoryWatcher.isLgeQuirk()) {
                synchronized (DirectoryWatcher.getLock()) {
                    super.stopWatching();
                }
            } else {
                super.stopWatching();
            }
        }
    }
}
