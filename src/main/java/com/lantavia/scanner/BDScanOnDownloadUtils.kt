/*
 * Tracks APK paths in an insertion-ordered cache and queues WorkManager scans for them.
 * handleCacheOperation is the synchronized entry point. ADD_ELEMENT either caches a new path and
 * queues a scan at once, or compares the file's size with the cached size to decide whether a
 * changed file needs another scan. UPDATE_ELEMENT_STATE lets callers mark an entry as in progress
 * or finished. Each add first evicts stale finished entries, and the map and timing values are
 * mutable top-level state shared across the process.
 */
package com.lantavia.scanner

import android.content.Context
import androidx.work.Data
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import com.bd.android.shared.getSafeWMInstance
import time.Clock
import java.util.Timer
import java.util.TimerTask

/**
 * Cache entries time limit in milliseconds (5 seconds)
 */
var cacheTimeLimit: Long = 5000

/**
 * Delay in milliseconds before a file whose size changed after its scan is scanned again
 */
var rescanTime : Long = 5000

/**
 * Relevant FileEventTypes list
 */
val eventsToBeScanned: List<Int> = listOf(500, 700)

/**
 * Keyed by file path; in this file it is changed only from handleCacheOperation, which holds the
 * lock for the file's top-level class.
 */
val onDownloadScanCache = LinkedHashMap<String, ApkMetadata>()

private fun cacheCleanup() {
    val iterator = onDownloadScanCache.entries.iterator()
    while (iterator.hasNext()) {
        val entry = iterator.next()
        // Evicts only entries that are both finished and stale; with the 5000 ms limit, a finished
        // entry last touched at 10000 goes at any time of 15000 or later, while entries in other
        // states stay however old they are.
        if (Clock.now() - entry.value.lastEventTimestamp >= cacheTimeLimit) {
            if (entry.value.state == CacheElementState.SCAN_FINISHED) {
                iterator.remove()
            }
        }
    }
}

private fun getCacheElementByPath(filePath: String): ApkMetadata? {
    return onDownloadScanCache[filePath]
}

private fun createAndAddToCache(filePath: String) {
    val metadata = ApkMetadata(
        filePath = filePath,
        size = getFileSizeForPath(filePath),
        lastEventTimestamp = Clock.now(),
        state = CacheElementState.NEW_EVENT
    )
    onDownloadScanCache[filePath] = (metadata)
}

private fun addElementToCache(
    context: Context,
    filePath: String,
): CacheElementState? {
    cacheCleanup()
    val element = getCacheElementByPath(filePath)
    // First event for a path: the entry is cached with its current size and state NEW_EVENT, and a
    // scan is queued immediately.
    if (element == null) {
        createAndAddToCache(filePath)
        startPathScan(context, filePath)
        return CacheElementState.NEW_EVENT
    }

    val eventSize = getFileSizeForPath(filePath)
    // A repeat event with an unchanged size changes nothing, not even the timestamp, and returns
    // null.
    if (eventSize == element.size) {
        return null
    }

    when (element.state) {
        // No scan has started yet, so only the recorded size changes and no extra scan is queued.
        CacheElementState.NEW_EVENT -> onDownloadScanCache[filePath]?.size = eventSize
        CacheElementState.SCAN_IN_PROGRESS -> {
            // Marking the running scan as outdated means its later SCAN_FINISHED update is
            // ignored, because updateCacheElementState finishes only entries that are
            // SCAN_IN_PROGRESS.
            onDownloadScanCache[filePath]?.state = CacheElementState.NEW_EVENT_DIFFERENT_SIZE
        }

        CacheElementState.SCAN_FINISHED -> {
            // scan the file again after a delay
            onDownloadScanCache[filePath]?.state = CacheElementState.NEW_EVENT_DIFFERENT_SIZE
            startDelayedPathScan(context, filePath)
        }

        CacheElementState.NEW_EVENT_DIFFERENT_SIZE -> {
            // already marked as changed, nothing to update
        }
    }
    // Any size change refreshes the timestamp, which restarts the age that cacheCleanup measures.
    onDownloadScanCache[filePath]?.lastEventTimestamp = Clock.now()
    return onDownloadScanCache[filePath]?.state
}

private fun updateCacheElementState(
    filePath: String,
    newState: CacheElementState?,
): CacheElementState? {
    // A null state or an unknown path is a no-op that leaves the timestamp untouched.
    if (newState == null) {
        return null
    }

    val element = getCacheElementByPath(filePath)
    if (element == null) {
        return null
    }

    onDownloadScanCache[filePath]?.lastEventTimestamp = Clock.now()
    when (newState) {
        CacheElementState.SCAN_IN_PROGRESS -> {
            onDownloadScanCache[filePath]?.apply {
                state = CacheElementState.SCAN_IN_PROGRESS
                // The size read at scan start becomes the baseline that later add events compare
                // against.
                size = getFileSizeForPath(filePath)
            }
        }

        CacheElementState.SCAN_FINISHED -> {
            // only set state to finished if a scan is in progress
            val state = onDownloadScanCache[filePath]?.state
            if (state == CacheElementState.SCAN_IN_PROGRESS) {
                onDownloadScanCache[filePath]?.state = CacheElementState.SCAN_FINISHED
            }
        }
        else -> {
            // other states are ignored
        }
    }
    return onDownloadScanCache[filePath]?.state
}

/**
 * One lock covers both operations, so adds and state updates never interleave on the cache.
 */
@Synchronized
fun handleCacheOperation(
    context: Context,
    filePath: String,
    operation: CacheOperation,
    newState: CacheElementState? = null
): CacheElementState? = when (operation) {
    CacheOperation.ADD_ELEMENT -> {
        addElementToCache(context, filePath)
    }

    CacheOperation.UPDATE_ELEMENT_STATE -> {
        updateCacheElementState(filePath, newState)
    }
}

fun startPathScan(
    context: Context,
    filePath: String,
) {

    // The worker receives the path under the key "filePath".
    val data = Data.Builder()
        .putString("filePath", filePath)
        .build()

    val request = OneTimeWorkRequestBuilder<BDScanOnDownloadWorker>()
        .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
        .setInputData(data)
        .build()


    getSafeWMInstance(context).enqueue(request)
}

fun startDelayedPathScan(
    context: Context,
    filePath: String,
) {
    // Each delayed scan gets its own Timer, cancelled in finally after its single run, even if
    // enqueueing throws.
    val timer = Timer()
    timer.schedule(object : TimerTask() {
        override fun run() {
            try {
                startPathScan(context, filePath)
            } finally {
                timer.cancel()
            }
        }
    }, rescanTime)
}
