package com.lantavia.scanner

/**
 * Intermediary class holding listener to pass back from the background scan list of malware
 * to the user of the scan engine.
 */
object BackgroundScans {
    private var scanFinishedListeners: MutableList<IBackgroundScanFinished> =
        ArrayList()

    fun clearListeners() {
        scanFinishedListeners = ArrayList()
    }

    fun registerListener(listener: IBackgroundScanFinished) {
        // Listeners already registered are skipped, so each one is notified once per finished
        // scan.
        if (!scanFinishedListeners.contains(listener)) {
            scanFinishedListeners.add(listener)
        }
    }

    fun notifyListeners(resultScan: ArrayList<ResultInfo>) {
        for (listener in scanFinishedListeners) listener.reportMalware(resultScan)
    }

    interface IBackgroundScanFinished {
        /**
         * The default does nothing, so implementers only override it when they need the results.
         */
        fun reportMalware(resultScan: ArrayList<ResultInfo>) {}
    }
}
