/*
 * Receives scan results and progress; the progress variant without a path defaults to doing
 * nothing.
 */
package com.lantavia.scanner;

import java.util.ArrayList;

public interface IResponseScan {
    void ResponseScanFinished(ArrayList<ResultInfo> results);

    default void ResponseScanInProgress(int current, int total) {
    }

    void ResponseScanInProgress(int current, String scannedPath, int total);
}
