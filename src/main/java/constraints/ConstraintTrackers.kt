/*
 * Bundles four trackers for battery charging, battery level, network state and storage; each
 * defaults to a new instance built from the application context and the task executor, and callers
 * can substitute any of them.
 */
package constraints

import android.content.Context
import network.NetworkState
import taskexecutor.TaskExecutor

internal class ConstraintTrackers @JvmOverloads constructor(
    val context: Context,
    taskExecutor: TaskExecutor,
    val batteryChargingTracker: Tracker<Boolean> = BatteryChargingTracker(context.applicationContext, taskExecutor),
    val batteryNotLowTracker: BatteryNotLowTracker = BatteryNotLowTracker(context.applicationContext, taskExecutor),
    val networkStateTracker: Tracker<NetworkState> =
        NetworkStateTracker.create(context.applicationContext, taskExecutor),
    val storageNotLowTracker: Tracker<Boolean> = StorageNotLowTracker(context.applicationContext, taskExecutor)
)
