package com.bd.android.shared.scheduler

import android.content.Context
import android.content.Intent
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.bd.android.shared.BDUtils
import com.bd.android.shared.NotInitializedException
import com.bd.android.shared.getSafeWMInstance
import java.util.concurrent.TimeUnit

/**
 * Runs named tasks through WorkManager. When a task is due, this app receives a broadcast with
 * the task's action and, when given, the string extra "payload". A task is identified by its
 * action: scheduling the same action again replaces (or keeps, see updateCurrent) the earlier one.
 *
 * requiresNetwork holds the task until a network is connected. WorkManager enforces its own
 * minimums (a 15 minute period, a 5 minute flex).
 */
class BDTaskScheduler private constructor(context: Context) {
    private val appContext: Context = context.applicationContext ?: context

    /**
     * Broadcasts action every periodSeconds, within the last flexSeconds of each period. An
     * already scheduled task with this action is kept unless updateCurrent is true.
     */
    fun schedulePeriodicTask(
        requestCode: Int, action: String, payload: String?, periodSeconds: Long, flexSeconds: Long,
        requiresNetwork: Boolean, updateCurrent: Boolean
    ) {
        val request = PeriodicWorkRequest.Builder(
            TaskWorker::class.java, periodSeconds, TimeUnit.SECONDS, flexSeconds, TimeUnit.SECONDS
        )
            .setInputData(inputData(action, payload, requestCode))
            .setConstraints(constraints(requiresNetwork))
            .addTag(TAG)
            .build()
        val policy = if (updateCurrent) ExistingPeriodicWorkPolicy.UPDATE else ExistingPeriodicWorkPolicy.KEEP
        getSafeWMInstance(appContext).enqueueUniquePeriodicWork(periodicName(action), policy, request)
        BDUtils.logDebugDebug(TAG, "periodic task $action every ${periodSeconds}s (flex ${flexSeconds}s) policy=$policy")
    }

    /** Same as schedulePeriodicTask: intervals are never shortened for debug builds here. */
    fun schedulePeriodicTaskRelease(
        requestCode: Int, action: String, payload: String?, periodSeconds: Long, flexSeconds: Long,
        requiresNetwork: Boolean, updateCurrent: Boolean
    ) = schedulePeriodicTask(requestCode, action, payload, periodSeconds, flexSeconds, requiresNetwork, updateCurrent)

    /**
     * Broadcasts action once, delaySeconds from now. A pending one-off task with the same action
     * is replaced (a new schedule wins), unless keepExisting is true.
     */
    fun scheduleOneOffTask(
        requestCode: Int, action: String, payload: String?, delaySeconds: Long,
        requiresNetwork: Boolean, keepExisting: Boolean
    ) {
        val request = OneTimeWorkRequest.Builder(TaskWorker::class.java)
            .setInitialDelay(delaySeconds, TimeUnit.SECONDS)
            .setInputData(inputData(action, payload, requestCode))
            .setConstraints(constraints(requiresNetwork))
            .addTag(TAG)
            .build()
        val policy = if (keepExisting) ExistingWorkPolicy.KEEP else ExistingWorkPolicy.REPLACE
        getSafeWMInstance(appContext).enqueueUniqueWork(oneOffName(action), policy, request)
        BDUtils.logDebugDebug(TAG, "one-off task $action in ${delaySeconds}s policy=$policy")
    }

    fun cancelPeriodicTask(action: String) {
        getSafeWMInstance(appContext).cancelUniqueWork(periodicName(action))
    }

    fun cancelOneOffTask(action: String) {
        getSafeWMInstance(appContext).cancelUniqueWork(oneOffName(action))
    }

    /** True while a periodic or one-off task with this action is scheduled or running. */
    fun hasScheduledTask(action: String): Boolean {
        val wm = getSafeWMInstance(appContext)
        return listOf(periodicName(action), oneOffName(action)).any { name ->
            try {
                wm.getWorkInfosForUniqueWork(name).get().any { !it.state.isFinished }
            } catch (e: Exception) {
                BDUtils.logDebugError(TAG, "hasScheduledTask($action): $e")
                false
            }
        }
    }

    /** Sends the task's broadcast to this app. */
    class TaskWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
        override fun doWork(): Result {
            val action = inputData.getString(KEY_ACTION) ?: return Result.failure()
            val intent = Intent(action).setPackage(applicationContext.packageName)
            inputData.getString(KEY_PAYLOAD)?.let { intent.putExtra(EXTRA_PAYLOAD, it) }
            BDUtils.logDebugDebug(TAG, "task due: $action")
            applicationContext.sendBroadcast(intent)
            return Result.success()
        }
    }

    companion object {
        private const val TAG = "BDTaskScheduler"
        const val EXTRA_PAYLOAD = "payload"
        private const val KEY_ACTION = "action"
        private const val KEY_PAYLOAD = "payload"
        private const val KEY_REQUEST_CODE = "request_code"

        @Volatile
        private var instance: BDTaskScheduler? = null

        /** The scheduler; the first call needs a non-null context. */
        @JvmStatic
        fun getInstance(context: Context?): BDTaskScheduler =
            instance ?: synchronized(this) {
                instance ?: BDTaskScheduler(
                    context ?: throw NotInitializedException("BDTaskScheduler needs a context on first use")
                ).also { instance = it }
            }

        private fun periodicName(action: String) = "$TAG.periodic.$action"
        private fun oneOffName(action: String) = "$TAG.oneoff.$action"

        private fun inputData(action: String, payload: String?, requestCode: Int): Data =
            Data.Builder().putString(KEY_ACTION, action).putString(KEY_PAYLOAD, payload)
                .putInt(KEY_REQUEST_CODE, requestCode).build()

        private fun constraints(requiresNetwork: Boolean): Constraints =
            Constraints.Builder()
                .setRequiredNetworkType(if (requiresNetwork) NetworkType.CONNECTED else NetworkType.NOT_REQUIRED)
                .build()
    }
}
