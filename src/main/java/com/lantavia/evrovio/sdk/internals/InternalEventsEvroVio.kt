/*
 * Internal event classes for sent logs, a sent report of a given Report type, and received push
 * data.
 */
package com.lantavia.evrovio.sdk.internals

import app.holder.ValueHolder
import com.lantavia.evrovio.sdk.core.Events

internal class InternalEventsEvroVio {
    class EVT_LOGS_SENT : Events()
    class EVT_REPORT_SENT(val reportType: Report) : Events()
    class EVT_PUSH_RECEIVED(val data: ValueHolder) : Events()
}
