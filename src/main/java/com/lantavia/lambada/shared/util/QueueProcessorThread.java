/*
 * A fixed-capacity background worker queue: producers hand items to enqueue, and the thread's run
 * loop takes them one at a time and passes each to the subclass's process method. Offers wait at
 * most a short, shrinking time, so a caller is never blocked for long when the queue is full, and
 * queue-full reports are throttled. Stopping is cooperative through the running flag, and an idle
 * queue can also end the thread. When the loop ends, the queue is emptied and released, after
 * which enqueue refuses all input.
 */
package com.lantavia.lambada.shared.util;

import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.context.AppContext;
import app.core.QueueProcessor;
import app.errors.ExceptionReporter;
import app.logging.LmbLogger;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class QueueProcessorThread<T> extends Thread {

    private final AppContext context;

    private final int capacity;
    private final int pollTimeoutSeconds;

    /**
     * Read by the worker thread and written by other threads through stopProcessing, so it is
     * volatile. The loop only notices the change at its next check, which can be up to
     * pollTimeoutSeconds later.
     */
    private volatile boolean running = true;
    /**
     * Milliseconds an offer may wait for space. Integer division by 4 takes it from 2 to 0 after
     * one failed offer, so later offers on a full queue fail at once. It returns to 2 only when an
     * offer finds the queue empty.
     */
    private long offerTimeout = 2;
    private final boolean stopWhenIdle;

    /**
     * Elapsed-realtime stamp of the last queue-full report, guarded by this thread object's
     * monitor.
     */
    private long lastQueueFullTime = 0;

    private final String threadName;
    protected final ExceptionReporter crashLogger = ExceptionReporter.getInstance();
    private final LmbLogger logger = LmbLogger.getInstance();

    /**
     * Set to null when run exits. Readers copy it into a local first so one call sees a single
     * consistent value.
     */
    private BlockingQueue<T> queue;

    public QueueProcessorThread(QueueProcessor<?> parent, AppContext context, boolean stopWhenIdle, int queueCapacity, int pollTimeoutSeconds) {
        this.threadName = logger.getProcessorTag(parent) + "Thread";
        this.context = context;
        this.stopWhenIdle = stopWhenIdle;
        this.capacity = queueCapacity;
        this.pollTimeoutSeconds = pollTimeoutSeconds;
        queue = new ArrayBlockingQueue<>(capacity);
    }

    protected abstract void process(AppContext context, T entry);

    /**
     * Returns false for null data, for a queue already released by run, for a full queue after the
     * wait, or for an interrupted wait. In each of these cases the item is dropped.
     */
    public boolean enqueue(T data) {
        if (data == null) {
            return false;
        }

        BlockingQueue<T> queue = this.queue;
        if (queue == null) {
            return false;
        }

        try {
            // An empty queue shows the backlog has cleared, so the full 2 ms wait is restored.
            if (offerTimeout < 2 && queue.size() == 0) {
                offerTimeout = 2;
            }
            boolean result = queue.offer(data, offerTimeout, TimeUnit.MILLISECONDS);
            if (!result) {
                reportQueueFull();
                // Wait less on the next offers while the queue stays full
                offerTimeout /= 4;
            }
            return result;
        } catch(InterruptedException e) {
            crashLogger.handleException(e);
            return false;
        }
    }

    public void stopProcessing() {
        running = false;
    }

    /**
     * True only while the thread is alive and has not been asked to stop. A thread that has not
     * started yet also reports false.
     */
    public boolean isActive() {
        return isAlive() && running;
    }

    private void reportQueueFull() {
        long currentTime = SystemClock.elapsedRealtime();
        synchronized (this) {
            // Reports at most once per 60000 ms. For example, failures at 10 s and 50 s after the
            // last report are dropped, and one at 61 s is reported.
            if (currentTime - lastQueueFullTime < 60000) {
                return;
            }

            lastQueueFullTime = currentTime;
        }

        crashLogger.handleException(new MessageQueueFullException(this));
    }

    public void run() {
        while (running) {
            T element = null;
            try {
                // Waits up to pollTimeoutSeconds. A timeout or an interrupt leaves element null,
                // which counts as idle below.
                element = queue.poll(pollTimeoutSeconds, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                crashLogger.handleException(e);
            }

            if (element != null) {
                try {
                    process(context, element);
                } catch (Exception e) {
                    crashLogger.handleException(e);
                }
            } else if (stopWhenIdle){
                stopProcessing();
                break;
            }
        }

        // Drops any entries still waiting, so they are never processed. Nulling the field makes
        // later enqueue calls return false.
        queue.clear();
        queue = null;

        logger.info(threadName, "Thread exit");
    }

    @Override
    public synchronized void start() {

        logger.info(threadName, "Thread start");

        super.start();
    }

    /**
     * Carries a JSON message with the thread name and current queue size. The size is 0 if the
     * queue has already been released.
     */
    public static class MessageQueueFullException extends Exception {
        private final String message;

        @Nullable
        @Override
        public String getMessage() {
            return message;
        }

        private MessageQueueFullException(@NonNull QueueProcessorThread<?> thread) {
            JSONObject messageContent = new JSONObject();
            try {
                messageContent.put("name", thread.getName());
                BlockingQueue<?> queue = thread.queue;
                messageContent.put("size", queue != null ? queue.size() : 0);
            } catch (JSONException e) {
                thread.logger.error(thread.threadName, e.getMessage());
            }
            message = messageContent.toString();
        }
    }
}
