/*
 * Tunnel states, including the transitional STARTING and STOPPING, and PAUSED.
 */
package com.lantavia.webprotectiondns.sdk.commands

enum class TunnelStatus {
    ON,
    OFF,
    STARTING,
    STOPPING,
    PAUSED;
}
