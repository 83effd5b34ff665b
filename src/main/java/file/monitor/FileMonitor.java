package file.monitor;

import android.content.Context;
import android.os.Environment;

import androidx.annotation.NonNull;

import com.bd.android.shared.BDUtils;
import com.bd.android.shared.crash.ICrashReporter;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * The FileMonitor class is responsible for monitoring changes in the file system, and notifying the appropriate
 * listeners about the changes that occur. It provides methods to register listeners for specific file extensions
 * and event types, as well as methods to start and stop monitoring the file system.
 */
public class FileMonitor {
    public static final String tag = "a";
    public static FileWatcher watcher;
    public static final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    public static Context appContext;
    public static String externalStorageRoot;
    public static final ReentrantLock monitorLock = new ReentrantLock();

    // Listeners according to the file extensions.
    public static final ConcurrentHashMap<String, CopyOnWriteArraySet<FileEventListener>> listenersByExtension = new ConcurrentHashMap<>();
    // Listeners according to the event type.
    public static final ConcurrentHashMap<Integer, CopyOnWriteArraySet<FileEventListener>> listenersByEventType = new ConcurrentHashMap<>();
    public static ICrashReporter crashReporter;

    static {
        // If canonicalizing fails, the root stays null and watchers are later built with a null
        // root path.
        try {
            externalStorageRoot = Environment.getExternalStorageDirectory().getCanonicalFile().getAbsolutePath();
        } catch (IOException ex) {
            BDUtils.logDebugDebug(tag, Arrays.toString(ex.getStackTrace()));
        }
    }

    /**
     * Registers event types to a specific FileEventListener.

     * @param eventTypes a Collection with the event types we want that listener to listen and act upon.
     * @param listener an implementation of FileEventListener that would act upon the events it's registered for.
     */
    public static void registerEventTypes(@NonNull FileEventListener listener, Collection<Integer> eventTypes) {
        // Each type goes into the current watcher's filter and the listener map. The watcher must
        // already exist; startMonitoring creates it before calling this.
        for (Integer eventType : eventTypes) {
            watcher.addEventType(eventType);
            addListener(eventType, listener, listenersByEventType);
        }
    }

    /**
     * Registers extensions to a specific FileEventListener.

     * @param extensions a Collection with the extensions that the FileMonitor should watch for
     * @param listener an implementation of FileEventListener that would act upon the events it's registered for.
     */
    public static void registerExtensions(@NonNull FileEventListener listener, Collection<String> extensions) {
        for (String extension : extensions) {
            // Null entries are skipped rather than normalized.
            if (extension == null) {
                continue;
            }
            // Normalizing means "JPG", "jpg" and ".jpg" share one key, which matches the lowercase
            // dotted extension FileWatcher derives from file names.
            extension = normalizeExtension(extension);
            watcher.addExtension(extension);
            addListener(extension, listener, listenersByExtension);
        }
    }

    /**
     * Returns the parent path to which the file monitor is listening.
     * It returns the absolute path of the external storage root directory.
     *
     * @return the external storage root directory path.
     */
    public static String getExternalStorageRoot() {
        return externalStorageRoot;
    }

    public static boolean hasListener(int action, FileEventListener listener, boolean isHidden) {
        // The hidden-file opt-out is checked before any map lookup.
        if (isHidden && !listener.shouldMonitorForHiddenFiles()) {
            return false;
        }

        // A listener gets an event only if it is registered for both the extension and this event
        // type. This checks the event-type half.
        CopyOnWriteArraySet<FileEventListener> listeners = listenersByEventType.get(action);

        return (listeners != null) && (listeners.size() != 0) && listeners.contains(listener);
    }

    public static <T> void addListener(T key, FileEventListener listener, ConcurrentHashMap<T, CopyOnWriteArraySet<FileEventListener>> listenersMap) {
        // The write lock keeps dispatchEvent, which holds the read lock, from running while a set
        // is created or replaced.
        lock.writeLock().lock();
        try {
            CopyOnWriteArraySet<FileEventListener> listeners = listenersMap.get(key);
            // An empty leftover set is replaced rather than reused.
            if ((listeners == null) || (listeners.size() == 0)) {
                listeners = new CopyOnWriteArraySet<>();
                listeners.add(listener);
                listenersMap.put(key, listeners);
            } else {
                listeners.add(listener);
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    public static String normalizeExtension(@NonNull String extension) {
        // For example, "PDF" becomes ".pdf" and ".Txt" becomes ".txt". The empty string stays
        // empty, which matches files without an extension in FileWatcher.
        extension = extension.toLowerCase();

        if ((extension.length() != 0) && (extension.charAt(0) != '.')) {
            extension = String.format(".%s", extension);
        }

        return extension;
    }

    /**
     * Dispatches an event to the appropriate FileEventListeners, based on the event's extension.
     *
     * @param event the FileSystemEvent to dispatch.
     */
    public static void dispatchEvent(@NonNull FileSystemEvent event) {
        String extension = event.getExtension();
        int eventType = event.getEventType();
        boolean isHidden = event.isHidden();
        // Events without an extension are dropped before any lock is taken.
        if (extension == null) {
            return;
        }

        // Many dispatches may run together under the read lock. Listeners are called with it held,
        // so they must not call unregisterListener or register from the callback: a thread holding
        // the read lock cannot take the write lock.
        lock.readLock().lock();
        try {
            CopyOnWriteArraySet<FileEventListener> listeners = listenersByExtension.get(extension);
            if ((listeners != null) && (listeners.size() != 0)) {
                for (FileEventListener listener : listeners) {
                    if (hasListener(eventType, listener, isHidden)) {
                        listener.onFileSystemEvent(event);
                    }
                }
            } else {
                BDUtils.logDebugDebug(tag, String.format(" There are no listeners for %s extension", extension));
            }
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Starts monitoring the file system for changes.
     *
     * @param listener the listener to add.
     * @param context  the context used by the watcher.
     */
    public static void startMonitoring(@NonNull FileEventListener listener, @NonNull Context context) {
        // True only on the first call that brings a context. Later contexts never replace the
        // stored application context.
        boolean contextChanged = false;

        if (appContext == null && context != null) {
            contextChanged = true;
            appContext = context.getApplicationContext();
        }

        Collection<String> extensions = listener.getMonitoredFileExtensions();
        Collection<Integer> events = listener.getMonitoredEventTypes();
        // A listener with no extensions or no event types is ignored entirely: it is not
        // registered, and no watcher is started for it.
        if ((extensions.size() == 0) || (events.size() == 0)) {
            return;
        }
        monitorLock.lock();
        try {
            // The first listener creates and starts the watcher. If the application context was
            // only just set while a watcher already exists, the watcher is rebuilt with that
            // context.
            if (watcher == null) {
                watcher = new FileWatcher(externalStorageRoot, appContext);
                watcher.startAll();
            } else if (contextChanged) {
                restartWatchers();
            }
            // Registration happens after the watcher starts. Events arriving in between are filtered
            // out, because the watcher's sets do not yet hold this listener's keys.
            registerExtensions(listener, extensions);
            registerEventTypes(listener, events);
        } finally {
            monitorLock.unlock();
        }
    }

    public static <T> void removeListener(FileEventListener listener, ConcurrentHashMap<T, CopyOnWriteArraySet<FileEventListener>> listenersMap) {
        // The listener is removed under every key. A key whose set becomes empty is also removed
        // from the watcher's filter and from the map.
        for (Map.Entry<T, CopyOnWriteArraySet<FileEventListener>> entry : listenersMap.entrySet()) {
            CopyOnWriteArraySet<FileEventListener> listeners = entry.getValue();
            listeners.remove(listener);
            if (listeners.size() == 0) {
                T k = entry.getKey();
                // The key type tells the two maps apart: Integer keys are event types, anything
                // else is an extension string.
                if (k instanceof Integer) {
                    watcher.removeEventType((Integer) k);
                } else {
                    watcher.removeExtension((String) k);
                }
                // Removing from a ConcurrentHashMap while iterating it is allowed; its iterators
                // never throw ConcurrentModificationException.
                listenersMap.remove(k);
            }
        }
    }

    /**
     * The reporter is also passed to the static fields of FileWatcher and DirectoryWatcher, so it
     * applies to every watcher.
     */
    public static void setCrashReporter(ICrashReporter crashReporter) {
        FileMonitor.crashReporter = crashReporter;
        FileWatcher.setCrashReporter(crashReporter);
    }

    public static void restartWatchers() {
        // Without an application context no watcher can be built, so a restart does nothing.
        if (appContext == null) {
            return;
        }
        monitorLock.lock();
        try {
            if (watcher != null) {
                watcher.stopAll();
            }
            // The new watcher is filled from the current map keys before it starts, so it filters
            // exactly as the old one did.
            watcher = new FileWatcher(externalStorageRoot, appContext);
            for (String extension : listenersByExtension.keySet()) {
                watcher.addExtension(extension);
            }
            for (Integer eventType : listenersByEventType.keySet()) {
                watcher.addEventType(eventType);
            }
            watcher.startAll();
        } finally {
            monitorLock.unlock();
        }
    }

    /**
     * Stops the file monitor from listening from a file path.
     *
     * @param path the file path to not listen for events anymore.
     */
    public static void stopWatchingPath(String path) {
        // Does nothing before monitoring has started.
        if (watcher != null) {
            watcher.stopWatchingDir(path);
        }
    }

    /**
     * Starts the file monitor to listen for events on a given path.
     *
     * @param path the file path to listen for events.
     */
    public static void startWatchingPath(String path) {
        // Does nothing before monitoring has started.
        if (watcher != null) {
            watcher.restartWatchingDir(path);
        }
    }

    /**
     * Removes a listener from the list of registered listeners.
     *
     * @param listener the listener to remove.
     */
    public static void unregisterListener(FileEventListener listener) {
        monitorLock.lock();
        lock.writeLock().lock();
        try {
            // Before any startMonitoring call there is nothing to remove.
            if (watcher == null) {
                return;
            }

            removeListener(listener, listenersByExtension);
            removeListener(listener, listenersByEventType);

            // When no extension is left, the watcher is stopped and dropped. The next
            // startMonitoring builds and starts a fresh one.
            if ((listenersByExtension.isEmpty())) {
                watcher.stopAll();
                watcher = null;
            }
        } finally {
            lock.writeLock().unlock();
            monitorLock.unlock();
        }


    }

}
