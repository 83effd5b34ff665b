package com.bd.android.shared.asyncs

import java.util.concurrent.Callable
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.RunnableFuture
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * A thread pool whose submit() returns NotifyingFutures. Threads are created on demand, up to
 * maxThreads, and end after 30 s idle.
 */
class BdExecutorService @JvmOverloads constructor(maxThreads: Int = Runtime.getRuntime().availableProcessors().coerceAtLeast(2)) :
    ThreadPoolExecutor(maxThreads, maxThreads, 30L, TimeUnit.SECONDS, LinkedBlockingQueue()),
    INotifyingExecutorService {

    init {
        allowCoreThreadTimeOut(true)
    }

    override fun <T> newTaskFor(runnable: Runnable, value: T): RunnableFuture<T> = NotifyingFuture(runnable, value)

    override fun <T> newTaskFor(callable: Callable<T>): RunnableFuture<T> = NotifyingFuture(callable)

    override fun <T> submit(task: Runnable, result: T): INotifyingFuture<T> =
        NotifyingFuture(task, result).also { execute(it) }

    override fun <T> submit(task: Callable<T>): INotifyingFuture<T> =
        NotifyingFuture(task).also { execute(it) }

    override fun submit(task: Runnable): INotifyingFuture<Void> =
        NotifyingFuture<Void>(task, null).also { execute(it) }
}
