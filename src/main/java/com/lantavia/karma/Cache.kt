/*
 * Keeps one compile-time constant, the work name "sync", shared app-wide.
 */
package com.lantavia.karma

object Cache {
    const val uniqueWorkName: String = "sync"
}
