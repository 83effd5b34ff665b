/*
 * Runs one background computation per instance and delivers progress and the result on the thread
 * that owns a shared static Handler. executeOnExecutor checks the status, calls onPreExecute,
 * stores the params on the WorkerRunnable and submits the FutureTask. The worker runs
 * doInBackground and posts its result as a message, and the handler calls finish, which picks
 * onCancelled or onPostExecute and marks the task FINISHED. The FutureTask's done hook covers
 * tasks cancelled before the worker started, and mTaskInvoked stops the result from being posted
 * twice.
 */
package com.lantavia.scanner;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.bd.android.shared.BDUtils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class CustomizableAsyncTask<Params, Progress, Result> {
    private static final String LOG_TAG = "AsyncTask";

    private static final int CORE_POOL_SIZE = 5;
    private static final int MAXIMUM_POOL_SIZE = 128;
    private static final int KEEP_ALIVE = 1;

    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger threadNumber = new AtomicInteger(1);

        public Thread newThread(Runnable runnable) {
            return new Thread(runnable, "AsyncTask #" + this.threadNumber.getAndIncrement());
        }
    };

    private static final BlockingQueue<Runnable> sPoolWorkQueue = new LinkedBlockingQueue(10);
    public static final Executor THREAD_POOL_EXECUTOR;
    private static final int MESSAGE_POST_RESULT = 1;
    private static final int MESSAGE_POST_PROGRESS = 2;
    private static final CustomizableAsyncTask.InternalHandler sHandler;
    private static volatile Executor sDefaultExecutor;
    private final CustomizableAsyncTask.WorkerRunnable<Params, Result> mWorker;
    private final FutureTask<Result> mFuture;
    private volatile CustomizableAsyncTask.Status mStatus;
    private final AtomicBoolean mTaskInvoked;

    static public void finishFromHandler(CustomizableAsyncTask task, Object data) {
        task.finish(data);
    }

    /**
     * Runs on the handler's thread. A task cancelled after doInBackground started still gets its
     * real result, which goes to onCancelled instead of onPostExecute.
     */
    private void finish(Result result) {
        if (this.isCancelled()) {
            this.onCancelled(result);
        } else {
            this.onPostExecute(result);
        }

        this.mStatus = CustomizableAsyncTask.Status.FINISHED;
    }

    static {
        // With 5 core threads and a queue of 10, the sixth through fifteenth concurrent tasks wait
        // in the queue and the sixteenth starts a sixth thread. Once 128 threads are busy and the
        // queue is full, the executor's default policy rejects further tasks with
        // RejectedExecutionException. Idle threads above the core count stop after 1 second.
        THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(5, 128, 1L, TimeUnit.SECONDS, sPoolWorkQueue, sThreadFactory);
        sHandler = new CustomizableAsyncTask.InternalHandler();
        sDefaultExecutor = THREAD_POOL_EXECUTOR;
    }


    public CustomizableAsyncTask() {
        this.mStatus = CustomizableAsyncTask.Status.PENDING;
        this.mTaskInvoked = new AtomicBoolean();
        this.mWorker = new CustomizableAsyncTask.WorkerRunnable<Params, Result>() {
            public Result call() throws Exception {
                // Set before doInBackground so that done() knows this worker posts the result
                // itself and does not post it again.
                mTaskInvoked.set(true);
                android.os.Process.setThreadPriority(10);
                return (Result) postResultOf(CustomizableAsyncTask.this, doInBackground(this.params));
            }
        };
        this.mFuture = new FutureTask<Result>(this.mWorker) {
            protected void done() {
                try {
                    // get() does not block here because done runs only after the future has
                    // completed. A normal result reaches postResultIfNotInvokedOf, which posts
                    // nothing because the worker already did.
                    Object e = this.get();
                    postResultIfNotInvokedOf(CustomizableAsyncTask.this, e);
                } catch (InterruptedException interrupted) {
                    BDUtils.logDebugError(LOG_TAG, Log.getStackTraceString(interrupted));
                } catch (ExecutionException executionException) {
                    throw new RuntimeException("An error occured while executing doInBackground()", executionException.getCause());
                } catch (CancellationException cancelled) {
                    // When cancellation comes before the worker ran, mTaskInvoked is still false,
                    // so null is posted and finish calls onCancelled(null).
                    postResultIfNotInvokedOf(CustomizableAsyncTask.this, (Object)null);
                } catch (Throwable throwable) {
                    throw new RuntimeException("An error occured while executing doInBackground()", throwable);
                }

            }
        };
    }


    /**
     * Calling a static method runs the class initializer if it has not run yet, which creates
     * sHandler with the no-argument Handler constructor and binds it to the calling thread's
     * Looper.
     */
    static public void init() {
        sHandler.getLooper();
    }

    static public AtomicBoolean getTaskInvokedFlag(CustomizableAsyncTask task) {
        return task.mTaskInvoked;
    }

    static public Object postResultOf(CustomizableAsyncTask task, Object result) {
        return task.postResult(result);
    }

    private Result postResult(Result result) {
        // The result is wrapped in a one-element array because AsyncTaskResult carries varargs,
        // and handleMessage reads it back as data[0].
        Message message = sHandler.obtainMessage(MESSAGE_POST_RESULT, new CustomizableAsyncTask.AsyncTaskResult(this, new Object[]{result}));
        message.sendToTarget();
        return result;
    }

    static public void postResultIfNotInvokedOf(CustomizableAsyncTask task, Object result) {
        task.postResultIfNotInvoked(result);
    }

    private void postResultIfNotInvoked(Result result) {
        boolean wasTaskInvoked = this.mTaskInvoked.get();
        if (!wasTaskInvoked) {
            this.postResult(result);
        }

    }

    public static class AsyncTaskResult<Data> {
        public final CustomizableAsyncTask task;
        public final Data[] data;

        public AsyncTaskResult(CustomizableAsyncTask task, Data... data) {
            this.task = task;
            this.data = data;
        }
    }

    public static class InternalHandler extends Handler {
        public InternalHandler() {
        }

        public void handleMessage(Message msg) {
            // Both message kinds carry an AsyncTaskResult. For progress, the whole data array is
            // passed to onProgressUpdate.
            CustomizableAsyncTask.AsyncTaskResult result = (CustomizableAsyncTask.AsyncTaskResult) msg.obj;
            switch (msg.what) {
                case MESSAGE_POST_RESULT:
                    finishFromHandler(result.task, result.data[0]);
                    break;
                case MESSAGE_POST_PROGRESS:
                    result.task.onProgressUpdate(result.data);
            }

        }
    }

    public abstract static class WorkerRunnable<Params, Result> implements Callable<Result> {
        public Params[] params;

        public WorkerRunnable() {
        }
    }

    public static enum Status {
        PENDING,
        RUNNING,
        FINISHED;

        private Status() {
        }
    }

    /**
     * Changes the executor used by later execute(Params...) calls and by the static
     * execute(Runnable). Tasks already submitted are unaffected.
     */
    public static void setDefaultExecutor(Executor exec) {
        sDefaultExecutor = exec;
    }

    public abstract Result doInBackground(Params... params);

    public void onPreExecute() {
    }

    public void onPostExecute(Result result) {
    }

    public void onProgressUpdate(Progress... values) {
    }

    /**
     * The default forwards to the no-argument onCancelled and ignores the result. Override this
     * variant to use the result.
     */
    public void onCancelled(Result result) {
        this.onCancelled();
    }

    public void onCancelled() {
    }

    public final boolean isCancelled() {
        return this.mFuture.isCancelled();
    }

    /**
     * If the worker has not started, done posts null and onCancelled(null) follows. With
     * mayInterruptIfRunning true, a running doInBackground is also interrupted.
     */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        return this.mFuture.cancel(mayInterruptIfRunning);
    }

    public final Result get() throws InterruptedException, ExecutionException {
        return this.mFuture.get();
    }

    public final Result get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        return this.mFuture.get(timeout, unit);
    }

    public final CustomizableAsyncTask<Params, Progress, Result> execute(Params... params) {
        return this.executeOnExecutor(sDefaultExecutor, params);
    }

    public static void execute(Runnable runnable) {
        sDefaultExecutor.execute(runnable);
    }

    public final CustomizableAsyncTask<Params, Progress, Result> executeOnExecutor(Executor exec, Params... params) {
        // A task runs only once. PENDING moves to RUNNING here, and to FINISHED only after the
        // result is delivered, so a second call throws in either later state.
        if (this.mStatus != CustomizableAsyncTask.Status.PENDING) {
            switch (this.mStatus) {
                case RUNNING:
                    throw new IllegalStateException("Cannot execute task: the task is already running.");
                case FINISHED:
                    throw new IllegalStateException("Cannot execute task: the task has already been executed (a task can be executed only once)");
            }
        }

        this.mStatus = CustomizableAsyncTask.Status.RUNNING;
        // onPreExecute runs synchronously on the caller's thread before the work is submitted. The
        // params are stored before submission so the worker sees them when call() runs.
        this.onPreExecute();
        this.mWorker.params = params;
        exec.execute(this.mFuture);
        return this;
    }

    public final void publishProgress(Progress... values) {
        // Progress published after cancel is dropped, but progress messages already queued are
        // still delivered.
        if (!this.isCancelled()) {
            sHandler.obtainMessage(MESSAGE_POST_PROGRESS, new CustomizableAsyncTask.AsyncTaskResult(this, values)).sendToTarget();
        }

    }

    public final CustomizableAsyncTask.Status getStatus() {
        return this.mStatus;
    }
}
