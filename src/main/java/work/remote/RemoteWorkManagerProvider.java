/*
 * Lazily builds one process-wide provider that holds a work Configuration, a TaskExecutor and the
 * remote foreground and progress updaters. The configuration and executor come from an existing
 * WorkManagerCore when one exists, otherwise from the application context.
 */
package work.remote;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

import impl.WorkManagerCore;

import tasks.TaskExecutor;

import androidx.work.ForegroundUpdater;
import androidx.work.ProgressUpdater;

/**
 * A provider class to provide {@link ProgressUpdater} and
 * {@link ForegroundUpdater}.
 */
public final class RemoteWorkManagerProvider {

    public final Configuration configuration;
    public final ForegroundUpdater foregroundUpdater;
    public final ProgressUpdater progressUpdater;
    public final TaskExecutor taskExecutor;
    /**
     * Volatile so that the unlocked read in getInstance sees a fully constructed provider.
     */
    public static volatile RemoteWorkManagerProvider instance;
    public static final Object lock = new Object();

    /**
     * @param context The application {@link Context}
     */
    public RemoteWorkManagerProvider(@NonNull Context context) {
        // Reusing the live core's configuration and executor keeps this provider consistent with
        // it.
        WorkManagerCore workManager = WorkManagerCore.getInstanceOrNull();
        if (workManager != null) {
            configuration = workManager.getConfiguration();
            taskExecutor = workManager.getTaskExecutor();
        } else {
            Context appContext = context.getApplicationContext();
            if (appContext instanceof Configuration.Provider) {
                configuration = ((Configuration.Provider) appContext).getWorkManagerConfiguration();
            } else {
                // Without an application-supplied configuration, the package name serves as the
                // default process name.
                configuration = new Configuration.Builder().setDefaultProcessName(appContext.getPackageName()).build();
            }

            // Builds a new executor wrapper around the configuration's own executor.
            taskExecutor = new tasks.DefaultTaskExecutor(configuration.getTaskExecutor());
        }

        foregroundUpdater = new RemoteForegroundUpdater();
        progressUpdater = new RemoteProgressUpdater();
    }

    /**
     * @param context The application {@link Context}
     * @return The instance of {@link RemoteWorkManagerProvider}
     */
    @NonNull
    public static RemoteWorkManagerProvider getInstance(@NonNull Context context) {
        // Double-checked locking: the outer check avoids locking once the provider exists, and the
        // inner check stops two threads from both constructing it. Only the first caller's context
        // is ever used.
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new RemoteWorkManagerProvider(context);
                }
            }
        }

        return instance;
    }

    /**
     * @return The {@link Configuration}
     */
    @NonNull
    public Configuration getConfiguration() {
        return configuration;
    }

    /**
     * @return The {@link ProgressUpdater}
     */
    @NonNull
    public ProgressUpdater getProgressUpdater() {
        return progressUpdater;
    }

    /**
     * @return The {@link ForegroundUpdater}
     */
    @NonNull
    public ForegroundUpdater getForegroundUpdater() {
        return foregroundUpdater;
    }

    /**
     * @return The {@link TaskExecutor}
     */
    @NonNull
    public TaskExecutor getTaskExecutor() {
        return taskExecutor;
    }
}
