/*
 * Passes push JSON from producers to a single consumer callback through a shared flow with no
 * replay and a ten-item buffer. emitData suspends only when that buffer is full. While nothing
 * collects, emitted items are dropped, so data sent before startCollecting is lost.
 */
package push

import com.bd.android.shared.BDUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

internal object PushDataChannel {

    private val mutableData = MutableSharedFlow<JSONObject>(0, extraBufferCapacity = 10)
    val sharedData = mutableData.asSharedFlow()

    private var collecting = false

    suspend fun emitData(data: JSONObject) {
        BDUtils.logDebugDebug("PushDataChannel", "Emitting push data: $data")
        mutableData.emit(data)
    }

    fun startCollecting(onData: (JSONObject) -> Unit) {
        // After the first call the flag makes later calls no-ops, so only the first callback ever
        // gets data; the collection is never cancelled.
        if (collecting) {
            BDUtils.logDebugInfo(
                "PushDataChannel", "Already collecting push data. Will skip this startCollecting call.."
            )
        } else {
            CoroutineScope(Dispatchers.Default).launch {
                sharedData.collect {
                    onData(it)
                }
            }
            collecting = true
        }
    }
}
