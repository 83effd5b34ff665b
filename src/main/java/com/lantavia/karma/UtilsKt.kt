/*
 * Runs blocks on one cached thread pool shared by the module, and converts between stored Event
 * rows and KarmaEvent requests with Gson. The pool is guarded by the EventsRepo class lock.
 * ioThread gets the pool through getExecutor, which creates it on first use. cancelIoExecutor
 * shuts the pool down and clears it, so the next ioThread builds a fresh one. After each block
 * finishes, doneNotifier runs if it is set.
 */
package com.lantavia.karma

import time.Clock
import com.lantavia.karma.cache.Event
import com.lantavia.karma.http.request.KarmaEvent
import com.google.gson.GsonBuilder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal fun <T> T.cancelIoExecutor() {
    synchronized(EventsRepo::class.java) {
        IO_EXECUTOR?.shutdownNow()
        IO_EXECUTOR = null
    }
}

internal fun currentTimeMillis(): Long = Clock.now()

/**
 * Returns the receiver right after submitting the task, so calls can chain while the block runs
 * later on a pool thread.
 */
internal fun <T> T.ioThread(block: T.() -> Unit): T {
    synchronized(EventsRepo::class.java) {
        getExecutor().execute {
            // The interrupt flag is read but does not stop the block from running
            Thread.currentThread().isInterrupted
            block(this)
            doneNotifier?.invoke()
        }
    }
    return this
}

internal fun serializeMap(map: Map<String, Any>?) = map?.run {
    GsonBuilder().serializeNulls().create().toJson(this)
}

internal inline fun <reified T> deserializeMap(serializedMap: String?): T =
    GsonBuilder().serializeNulls().create().fromJson(serializedMap, T::class.java)

internal fun buildKarmaEvent(event: Event): KarmaEvent =
    event.run { KarmaEvent(name, time, deserializeMap(extra)) }

/**
 * With a null extra, the event is built from the name alone.
 */
internal fun buildKarmaEvent(name: String, extra: Map<String, Any>?): KarmaEvent =
    extra?.run { KarmaEvent(name, additionalParams = this) } ?: KarmaEvent(name)

@Volatile
private var IO_EXECUTOR: ExecutorService? = null

@Volatile
var doneNotifier: (() -> Unit)? = null

/**
 * The volatile read skips the lock once a pool exists. The second check inside the lock stops two
 * callers from each building a pool.
 */
private fun getExecutor(): ExecutorService {
    return IO_EXECUTOR ?: run {
        synchronized(EventsRepo::class.java) {
            IO_EXECUTOR ?: run {
                return Executors.newCachedThreadPool().also { IO_EXECUTOR = it }
            }
        }
    }
}
