/*
 * Wraps a LayoutInfoTracker, passing layoutInfo straight through and adding a listener style on
 * top. addWindowLayoutListener hands the activity's layout flow to the CallbackFlowAdapter, which
 * feeds the consumer on the given executor. removeWindowLayoutListener disconnects by that same
 * consumer object, so callers must keep the instance they registered.
 */
package windowlayout

import android.app.Activity
import callback.ValueConsumer
import app.eltano.CallbackFlowAdapter
import kotlinx.coroutines.flow.Flow
import windowinfo.LayoutInfo
import windowinfo.LayoutInfoTracker
import java.util.concurrent.Executor

internal class ActivityLayoutTracker(
    private val tracker: LayoutInfoTracker,
    private val callbackAdapter: CallbackFlowAdapter
) : LayoutInfoTracker {
    constructor(tracker: LayoutInfoTracker) : this(tracker, CallbackFlowAdapter())

    override fun layoutInfo(activity: Activity): Flow<LayoutInfo> = tracker.layoutInfo(activity)

    fun addWindowLayoutListener(
        activity: Activity,
        executor: Executor,
        consumer: ValueConsumer<LayoutInfo>
    ) = callbackAdapter.connect(
        executor,
        consumer,
        tracker.layoutInfo(activity)
    )

    fun removeWindowLayoutListener(
        consumer: ValueConsumer<LayoutInfo>
    ) = callbackAdapter.disconnect(consumer)
}
