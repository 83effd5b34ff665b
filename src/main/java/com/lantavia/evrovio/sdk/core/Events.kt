/*
 * Derives each Events subtype's eventName from the last two parts of its canonical class name,
 * falling back to superclass and simple names when there is no canonical name.
 */
package com.lantavia.evrovio.sdk.core

private fun Events.getNameNew(): String? {
    val name = this::class.java.canonicalName ?: return null
    return name.split(".").takeLast(2).joinToString(".")
}

private fun Events.getNameOld(): String {
    return "${this::class.java.superclass.simpleName}.${this::class.java.simpleName}"
}

open class Events {
    val eventName: String
        get() = getNameNew() ?: getNameOld()
}
