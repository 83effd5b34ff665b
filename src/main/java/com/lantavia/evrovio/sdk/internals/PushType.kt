/*
 * Selects event or notification registration for a push destination.
 */
package com.lantavia.evrovio.sdk.internals

enum class PushType {
    NOTIFICATION, EVENT
}
