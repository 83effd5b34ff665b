/*
 * Passes the scanner server whatever telemetry metadata string ConnectHelper returns, which may be
 * null.
 */
package app.ids

import com.lantavia.scanner.server.TelemetryMetadataInterface
import connect.login.ConnectHelper

object TelemetryMetadataProvider : TelemetryMetadataInterface {
    override fun getTelemetryMetadata(): String? {
        return ConnectHelper.getTelemetryMetadata()
    }
}
