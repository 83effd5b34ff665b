package com.lantavia.android.common.scanner.workers

import android.os.AsyncTask
import scandb.MalwareListSQL

/**
 * AsyncTask used to store the scan results to SQL
 */
class ScanDetailsTask
/**
 * Creates a [ScanDetailsTask] using a [MalwareListSQL] and a [ScanBackgroundWorker]
 * @param database - the database used to store the details to
 * @param worker - the worker that controls the details
 */
(private val database: MalwareListSQL, private val worker: ScanBackgroundWorker, private val count: Int) : AsyncTask<Void, Void?, Void>() {

    override fun doInBackground(vararg voids: Void?): Void? {
        // Inserts the worker's current scanDetails, which processResults fills before starting
        // this task.
        database.insertDetails(worker.scanDetails)
        return null
    }

    override fun onPostExecute(aVoid: Void?) {
        super.onPostExecute(aVoid)
        // when done storing to SQL, we notify the listeners that the scan has finished with threats found
        worker.broadcastResultInfo(
                false, false, 0, false, count)
    }


}
