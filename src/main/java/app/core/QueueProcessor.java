/*
 * Feeds elements to a background worker thread that is started on demand and calls the subclass's
 * process method for each element. offer starts the worker on first use, or again after it stops,
 * and then enqueues. stopWorker stops the worker and drops it under the write lock, so it can't
 * run while an offer holds the read lock.
 */
package app.core;

import androidx.annotation.NonNull;

import com.lantavia.lambada.shared.util.QueueProcessorThread;

import java.util.Objects;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import app.context.AppContext;

abstract public class QueueProcessor<T> {
    final public AppContext context;

    public ProcessorThread worker;
    final public ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
    final public ReentrantLock lock = new ReentrantLock();
    public final String threadName;
    public final boolean daemon;
    public final int capacity;
    public final int batchSize;

    public QueueProcessor(final AppContext context, @NonNull final String threadName, boolean daemon) {
        // Defaults to a capacity of 1000 and a batch size of 10.
        this(context, threadName, daemon, 1000, 10);
    }

    public QueueProcessor(final AppContext context, @NonNull final String threadName, boolean daemon, int capacity, int batchSize) {
        Objects.requireNonNull(threadName);
        this.context = context;
        this.threadName = threadName;
        this.daemon = daemon;
        this.capacity = capacity;
        this.batchSize = batchSize;
    }

    public boolean offer(@NonNull T element) {

        boolean offered;
        rwLock.readLock().lock();
        try {
            // Double-checked under the separate lock, so threads that offer at the same time start
            // only one worker. Re-entering the read lock in isWorkerAlive is allowed because the
            // lock is reentrant.
            if (!isWorkerAlive()) {
                lock.lock();
                try {
                    if (!isWorkerAlive())
                        startWorker();
                } finally {
                    lock.unlock();
                }
            }

            // Returns whatever the worker's enqueue reports, for example when the queue can't take
            // the element.
            offered = worker.enqueue(element);
        } finally {
            rwLock.readLock().unlock();
        }

        return offered;
    }

    public final void startWorker() {
        worker = new ProcessorThread(context, daemon, capacity, batchSize);
        worker.setName(this.threadName);
        worker.start();
    }

    public boolean isWorkerAlive(){
        rwLock.readLock().lock();
        try {
            return (worker != null && worker.isActive());
        } finally {
            rwLock.readLock().unlock();
        }
    }

    public void stopWorker() {
        rwLock.writeLock().lock();
        try {
            if (worker != null) {
                worker.stopProcessing();
                worker = null;
            }
        } finally {
            rwLock.writeLock().unlock();
        }
    }

    public abstract void process(final AppContext context, final T element);


    /**
     * Each element the thread processes goes to the enclosing QueueProcessor's process method.
     */
    public class ProcessorThread extends QueueProcessorThread<T> {

        public ProcessorThread(final AppContext context, boolean daemon, int queueMaxSize, int batchSize) {
            super(QueueProcessor.this, context, !daemon, queueMaxSize, batchSize);
        }

        @Override
        public void process(final AppContext context, final T element) {
            QueueProcessor.this.process(context, element);
        }
    }
}
