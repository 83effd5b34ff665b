package com.bd.android.shared.asyncs

/** Told once when an INotifyingFuture completes. */
interface IFutureListener<V> {
    /** event: 0 = completed with result, 1 = failed or interrupted (result null), 2 = cancelled (result null). */
    fun onResult(result: V?, event: Int)
}
