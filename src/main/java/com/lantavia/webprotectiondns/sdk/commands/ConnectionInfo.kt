/*
 * Read-only connection details, except domain, which is mutable and starts null; port and protocol
 * default to 0.
 */
package com.lantavia.webprotectiondns.sdk.commands

data class ConnectionInfo(val appName: String,
                          val packageName: String,
                          val uid: Int,
                          val ipAddress: String,
                          val port: Int = 0,
                          val protocol: Int = 0,
                          var domain: String? = null)
