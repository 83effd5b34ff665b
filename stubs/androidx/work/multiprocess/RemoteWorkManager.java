// Stand-in for androidx.work:work-multiprocess (not served by any registry here): only the members this project calls.
package androidx.work.multiprocess;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Operation;
import androidx.work.WorkManager;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.ExecutionException;

/**
 * WorkManager reached from any process. Without the multi-process service this hands every call to
 * the WorkManager of the calling process, which must already be initialized, and reports when the
 * operation has finished.
 */
public class RemoteWorkManager {
    private final WorkManager workManager;

    private RemoteWorkManager(@NonNull WorkManager workManager) {
        this.workManager = workManager;
    }

    @NonNull
    public static RemoteWorkManager getInstance(@NonNull Context context) {
        return new RemoteWorkManager(WorkManager.getInstance(context));
    }

    @NonNull
    public ListenableFuture<Void> enqueueUniqueWork(@NonNull String uniqueWorkName,
            @NonNull ExistingWorkPolicy existingWorkPolicy, @NonNull OneTimeWorkRequest work) {
        return whenDone(workManager.enqueueUniqueWork(uniqueWorkName, existingWorkPolicy, work));
    }

    @NonNull
    public ListenableFuture<Void> cancelUniqueWork(@NonNull String uniqueWorkName) {
        return whenDone(workManager.cancelUniqueWork(uniqueWorkName));
    }

    private static ListenableFuture<Void> whenDone(Operation operation) {
        ListenableFuture<Operation.State.SUCCESS> result = operation.getResult();
        return CallbackToFutureAdapter.getFuture(completer -> {
            result.addListener(() -> {
                try {
                    result.get();
                    completer.set(null);
                } catch (ExecutionException e) {
                    completer.setException(e.getCause() != null ? e.getCause() : e);
                } catch (InterruptedException | RuntimeException e) {
                    completer.setException(e);
                }
            }, Runnable::run);
            return "RemoteWorkManager operation";
        });
    }
}
