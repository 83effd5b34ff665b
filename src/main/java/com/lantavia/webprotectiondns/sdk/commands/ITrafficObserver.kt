/*
 * Single callback that receives incoming traffic described as a ConnectionInfo.
 */
package com.lantavia.webprotectiondns.sdk.commands

interface ITrafficObserver {
    fun incomingTraffic(connectionInfo: ConnectionInfo)
}
