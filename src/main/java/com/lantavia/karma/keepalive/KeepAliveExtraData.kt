/*
 * Key-value pairs that the keep-alive handler copies as strings into each keep-alive event it
 * tracks.
 */
package com.lantavia.karma.keepalive

interface KeepAliveExtraData {
    val extraData: Map<String, Any>
}
