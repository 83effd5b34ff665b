/*
 * Single-method contract for a module's init hook; lambdas can implement it.
 */
package com.lantavia.evrovio.sdk.core

fun interface Module {
    fun init()
}
