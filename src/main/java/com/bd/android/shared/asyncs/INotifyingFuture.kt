package com.bd.android.shared.asyncs

import android.os.Looper
import java.util.concurrent.RunnableFuture

/** A future that calls a listener when it completes (at once if it already has). */
interface INotifyingFuture<V> : RunnableFuture<V> {
    fun setListener(listener: IFutureListener<V>)

    /** Like setListener(listener), with the callback posted to looper's thread. */
    fun setListener(listener: IFutureListener<V>, looper: Looper)
}
