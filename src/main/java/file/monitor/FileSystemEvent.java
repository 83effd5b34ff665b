package file.monitor;

import android.os.FileObserver;

import androidx.annotation.NonNull;

/**
 * An immutable event. path is the affected file; watchPath is the directory whose observer
 * reported it.
 */
public class FileSystemEvent {

    public final int eventType;
    public final String path;
    public final String extension;
    public final String watchPath;
    public final boolean hidden;

    /**
     * Creates a new instance of the FileSystemEvent class.
     *
     * @param path      the path to the file.
     * @param extension the file extension.
     * @param eventType the type of file system event.
     * @param hidden    whether the file is hidden
     * @param watchPath the path which was watched
     */
    public FileSystemEvent(@NonNull String path, @NonNull String extension, int eventType, boolean hidden, @NonNull String watchPath) {
        this.path = path;
        this.extension = extension;
        this.eventType = eventType;
        this.hidden = hidden;
        this.watchPath = watchPath;
    }

    /**
     * Converts the FileObserver's own constants to the event codes used by the FileEventListeners.
     *
     * @param eventType the FileObserver's own event type
     * @return the equivalent event code, or -1 if there is none.
     */
    public static int toEventCode(int eventType) {
        // The switch uses exact equality, so a mask combining several FileObserver bits maps to
        // -1. ATTRIB maps to 0, so 0 is a valid code and only -1 means unmapped.
        switch (eventType) {
            case FileObserver.CREATE:
                return 100;
            case FileObserver.CLOSE_WRITE:
                return 700;
            case FileObserver.DELETE:
                return 900;
            case FileObserver.ATTRIB:
                return 0;
            case FileObserver.MOVED_FROM:
                return 400;
            case FileObserver.MOVED_TO:
                return 500;
            case FileObserver.CLOSE_NOWRITE:
                return 600;
            case FileObserver.MOVE_SELF:
                return 300;
            case FileObserver.MODIFY:
                return 200;
            case FileObserver.OPEN:
                return 800;
        }
        return -1;
    }

    /**
     * Returns the type of file system event.
     *
     * @return the type of file system event.
     */
    public int getEventType() {
        return eventType;
    }

    /**
     * Returns the file extension which was affected by this event.
     *
     * @return the file extension which was affected by this event.
     */
    public String getExtension() {
        return extension;
    }

    /**
     * Returns the file path which was affected by this event.
     *
     * @return the file path.
     */
    public String getPath() {
        return path;
    }

    /**
     * Returns whether the affected file is hidden or not.
     *
     * @return true if the file is hidden, false otherwise.
     */
    public boolean isHidden() {
        return hidden;
    }

    @Override
    public @NonNull
    String toString() {
        // The text leaves out the hidden flag and watchPath.
        return "BDFileSystemEvent{"
                + "eventType=" + eventType + "," + " path=" + path + "," + " extension=" + extension + "}";
    }

}
