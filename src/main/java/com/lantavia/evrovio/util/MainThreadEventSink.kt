/*
 * Wraps a Flutter EventChannel sink so that success, error and end-of-stream calls made on any
 * thread are logged and then posted to the main looper before they reach the wrapped sink.
 */
package com.lantavia.evrovio.util

import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.EventChannel

class MainThreadEventSink(
    private val eventSink: EventChannel.EventSink,
) : EventChannel.EventSink {
    /**
     * Created on first use; if no main looper is available the handler is null and every call is
     * dropped by the safe calls below.
     */
    private val handler by lazy {
        Looper.getMainLooper()?.let { Handler(it) }
    }

    override fun endOfStream() {
        DebugLogger.i(PLUGIN_TAG, "MainThreadEventSink - endOfStream: $eventSink")
        handler?.post {
            eventSink.endOfStream()
        }
    }

    override fun error(
        errorCode: String,
        errorMessage: String,
        errorDetails: Any,
    ) {
        DebugLogger.i(PLUGIN_TAG, "MainThreadEventSink - error: $eventSink")
        handler?.post {
            eventSink.error(errorCode, errorMessage, errorDetails)
        }
    }

    override fun success(event: Any) {
        DebugLogger.i(PLUGIN_TAG, "MainThreadEventSink - success: $eventSink")
        handler?.post {
            eventSink.success(event)
        }
    }
}
