/*
 * Registers unique periodic background work with WorkManager, optionally requiring a network
 * connection, and picks whether existing work with the same name is kept or replaced.
 */
package app.core;

import androidx.annotation.NonNull;

import androidx.work.ListenableWorker;

import java.util.concurrent.TimeUnit;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

public class WorkScheduler {

    public static void scheduleWork(@NonNull final WorkManager manager,
                                                       @NonNull final Class<? extends ListenableWorker> cls,
                                                       @NonNull final String uniqueWorkName,
                                                       long initialDelayInMillis,
                                                       long repeatIntervalInMillis,
                                                       long repeatFlexInMillis){
        enqueueWork(manager, cls, uniqueWorkName, initialDelayInMillis, repeatIntervalInMillis, repeatFlexInMillis, false, false);
    }

    public static void scheduleWorkWithConstraint(@NonNull final WorkManager manager,
                                                       @NonNull final Class<? extends ListenableWorker> cls,
                                                       @NonNull final String uniqueWorkName,
                                                       long initialDelayInMillis,
                                                       long repeatIntervalInMillis,
                                                       long repeatFlexInMillis,
                                                       boolean connected){
        enqueueWork(manager, cls, uniqueWorkName, initialDelayInMillis, repeatIntervalInMillis, repeatFlexInMillis, connected, false);
    }

    public static void enqueueWork(@NonNull final WorkManager manager,
                                                       @NonNull final Class<? extends ListenableWorker> cls,
                                                       @NonNull final String uniqueWorkName,
                                                       long initialDelayInMillis,
                                                       long repeatIntervalInMillis,
                                                       long repeatFlexInMillis,
                                                       boolean connected,
                                                       boolean force){
        PeriodicWorkRequest.Builder builder = new PeriodicWorkRequest.Builder(cls, repeatIntervalInMillis, TimeUnit.MILLISECONDS);

        ExistingPeriodicWorkPolicy existingPeriodicWorkPolicy = ExistingPeriodicWorkPolicy.KEEP;
        // Flex is used only in this comparison. With interval and flex both 3600000 and no force,
        // the policy stays KEEP and any initial delay is ignored. A flex of 900000, or force, sets
        // the delay when positive and switches to REPLACE.
        if (repeatFlexInMillis != repeatIntervalInMillis || force) {
            if (initialDelayInMillis > 0) {
                builder.setInitialDelay(initialDelayInMillis, TimeUnit.MILLISECONDS);
            }
            existingPeriodicWorkPolicy = ExistingPeriodicWorkPolicy.REPLACE;
        }

        if (connected) {
            builder.setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build());
        }

        // Under KEEP, existing work with this name keeps running unchanged. Under REPLACE, it is
        // swapped for the new request.
        manager.enqueueUniquePeriodicWork(uniqueWorkName, existingPeriodicWorkPolicy, builder.build());
    }
}
