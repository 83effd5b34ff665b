/*
 * Callbacks for connection open and close times and for the app name, each keyed by IP address.
 */
package com.lantavia.webprotectiondns.sdk.commands

interface IOpenCloseTrafficObserver {
  fun connectionOpen(ip: String, timestamp: Long)

  fun connectionClosed(ip: String, timestamp: Long)

  fun runningAppName(ip: String, appName: String)

}
