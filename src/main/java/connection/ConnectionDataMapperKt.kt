/*
 * Copies an SDK ConnectionInfo into a ConnectionData field by field, with ipAddress becoming ip
 * and timestamp left at 0.
 */
package connection

import com.lantavia.webprotectiondns.sdk.commands.ConnectionInfo

fun ConnectionInfo.toConnectionData(): ConnectionData {
    return ConnectionData(
        this.ipAddress,
        this.packageName,
        this.appName,
        this.port,
        this.protocol,
        this.domain
    )
}
