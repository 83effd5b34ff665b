/*
 * Reports file events for selected extensions on external storage. FileMonitor delivers events to
 * onFileSystemEvent, which only queues them in FsEventQueue. The queue worker calls handleFsEvent,
 * which dispatches one SD card event per file event with the mount point, path, extension,
 * foreground package and event type, and remembers the last APK seen with event type 800.
 */
package app.monitor;

import android.os.Build;
import android.os.SystemClock;
import android.util.Pair;

import androidx.annotation.NonNull;

import accessibility2.PackageHistory;
import app.context.AppContext;
import app.core.QueueProcessor;
import app.errors.ExceptionReporter;
import app.events2.AppSnapshot;
import app.events2.EventKey;
import app.events2.EventType;
import file.monitor.FileEventListener;
import file.monitor.FileMonitor;
import file.monitor.FileSystemEvent;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FileSystemMonitor extends BaseFeature implements FileEventListener {
    public static String[] permissions;

    static {
        // The required permission depends on API level: below 30 it is read access to external
        // storage, from 30 on it is all-files access.
        if (Build.VERSION.SDK_INT < 30)
            permissions = new String[]{"android.permission.READ_EXTERNAL_STORAGE"};
        else
            permissions = new String[]{"android.permission.MANAGE_EXTERNAL_STORAGE"};
    }

    public static FileSystemMonitor instance;
    public final FsEventQueue queue = new FsEventQueue();
    /**
     * Path and elapsedRealtime of the latest type-800 event on a file ending in .apk or .APK; null
     * until one occurs.
     */
    public Pair<String, Long> lastApk = null;
    /**
     * Set in onSessionEnd only after monitoring starts; stays unset if startMonitoring throws.
     */
    public String mountPoint;

    public FileSystemMonitor() {
        super(new HashSet<>(Collections.singletonList(EventType.LMB_FS_SDCARD)), permissions);
    }

    @NonNull
    synchronized public static FileSystemMonitor getInstance() {
        if (instance == null) {
            instance = new FileSystemMonitor();
        }
        return instance;
    }

    public static void forwardEvent(FileSystemMonitor fileSystemMonitor, FileSystemEvent fileSystemEvent) {
        fileSystemMonitor.handleFsEvent(fileSystemEvent);
    }

    public Pair<String, Long> getLastApk() {
        return lastApk;
    }

    @Override
    public Set<Integer> getMonitoredEventTypes() {
        // Copies the defaults so adding type 800 leaves the shared set unchanged.
        Set<Integer> eventTypes = new HashSet<>(FileEventListener.DEFAULT_EVENT_TYPES);
        eventTypes.add(800);

        return eventTypes;
    }

    @Override
    @NonNull
    public List<String> getMonitoredFileExtensions() {
        return Arrays.asList(".apk", ".APK", ".exe", ".dex", ".part", ".so");
    }

    public final void handleFsEvent(FileSystemEvent event) {
        // The extension test is case-sensitive, so only the exact forms .apk and .APK update
        // lastApk.
        if (event.getEventType() == 800 && (".apk".equals(event.getExtension()) || ".APK".equals(event.getExtension()))) {
            lastApk = new Pair<>(event.getPath(), SystemClock.elapsedRealtime());
        }

        AppSnapshot snap = (new AppSnapshot(EventType.LMB_FS_SDCARD, null)).putValue(EventKey.STRING_MOUNT_POINT, this.mountPoint).
                putValue(EventKey.STRING_FILE_PATH, event.getPath()).putValue(EventKey.STRING_FILE_EXTENSION,
                        event.getExtension()).putValue(EventKey.STRING_FOREGROUND_PACKAGE, PackageHistory.getInstance().getCurrentPackage()).
                putValue(EventKey.INTEGER_FILE_EVENT, event.getEventType());
        dispatchEvent(snap);
    }

    @Override
    public void onSessionStart(AppContext context) {
        FileMonitor.unregisterListener(this);
        this.queue.stopWorker();
    }

    @Override
    public void onSessionEnd(AppContext context) {
        try {
            // Failures from starting the monitor are reported rather than thrown, leaving the
            // feature without file events.
            FileMonitor.startMonitoring(this, context);
            this.mountPoint = FileMonitor.getExternalStorageRoot();
        } catch (Exception e) {
            ExceptionReporter.getInstance().handleException(e);
        }
    }

    @Override
    public void onFileSystemEvent(FileSystemEvent event) {
        // Runs on the caller's thread and only enqueues; dispatch happens later on the queue
        // worker.
        this.queue.offer(event);
    }

    public class FsEventQueue extends QueueProcessor<FileSystemEvent> {
        public FsEventQueue() {
            super(null, "FileSystemEventProcessor", false, 30000, 30);
        }

        @Override
        public void process(AppContext appContext, FileSystemEvent event) {
            FileSystemMonitor.forwardEvent(FileSystemMonitor.this, event);
        }
    }
}
