package com.lantavia.evrovio.scan.internal.model

import com.lantavia.scanner.ResultInfo

/**
 * What an on-demand scan reports on the scan callbacks channel: its progress, then once its end
 * with every item's verdict (errorCode 0 when the scan ran, else the scanner's code).
 */
sealed class ScanResult {
    data class ScanProgress(val progress: Int, val current: String?) : ScanResult()

    data class ScanFinished(val results: List<ResultInfo>, val threats: List<ResultInfo>, val errorCode: Int) : ScanResult()
}
