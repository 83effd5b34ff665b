package file.monitor;

import androidx.annotation.NonNull;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * The FileEventListener interface is used to implement a file system event listener.
 * It defines a method that is called when a file system event occurs, as well as methods to specify the file extensions and event types that the listener is interested in.
 * Implementations of this interface can be used to perform specific actions when certain file system events occur.
 *
 **/

public interface FileEventListener {

    /**
     * Event codes monitored by default: created, moved in and closed after writing.
     */
    Set<Integer> DEFAULT_EVENT_TYPES = new HashSet<>(Arrays.asList(
            100,
            500,
            700));

    /**
     * This method is called when a file system event occurs.
     * It receives a FileSystemEvent object that contains information about the event.
     *
     * @param event the file system event.
     */
    void onFileSystemEvent(FileSystemEvent event);

    /**
     * Returns the extensions that the listener is interested in.
     *
     * @return the file extensions that the listener is interested in.
     */
    @NonNull Collection<String> getMonitoredFileExtensions();

    /**
     * Returns the event types that the listener is interested in.
     *
     * @return the event types that the listener is interested in.
     */
    default Collection<Integer> getMonitoredEventTypes() {
        // Returns one shared static set, so callers must not modify it. An override must not
        // return an empty collection, or startMonitoring ignores the listener.
        return DEFAULT_EVENT_TYPES;
    }

    /**
     * By default, files whose names start with a dot are delivered too. Returning false makes
     * FileMonitor.hasListener skip them for this listener.
     */
    default boolean shouldMonitorForHiddenFiles() {
        return true;
    }

}
