/*
 * Lists the only alert codes, PUA and MALWARE, that the handler processes.
 */
package com.lantavia.evrovio.pelridor.bridge.event_handler

import com.lantavia.pelridor.sdk.commands.AlertStatusCode

internal val pelriDorThreatScanResultStatusesToBeProcessed = listOf(
    AlertStatusCode.PUA,
    AlertStatusCode.MALWARE
)
