/*
 * Enumerates the three outcomes a scan result can carry: CLEAN, INFECTED or PUA.
 */
package com.lantavia.evrovio.pelridor.internal.model

enum class OPPelriDorScanResultStatus {
    CLEAN,
    INFECTED,
    PUA
}
