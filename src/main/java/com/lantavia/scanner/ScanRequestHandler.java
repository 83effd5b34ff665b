package com.lantavia.scanner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lantavia.scanner.server.BDFalxService;

import java.util.ArrayList;

import ipc.ScanClient;

/**
 * Routes what the scan service reports for one request to its listener and to the controller:
 * progress and results are delivered on the main thread, verdicts to upload are queued, and the
 * controller is told when the scan is over.
 */
public class ScanRequestHandler implements ScanClient.ResponseHandler {
    private final Context context;
    private final ScanController controller;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ScanRequestHandler(Context context, ScanController controller) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.controller = controller;
    }

    @Override
    public BDFalxService.IFalxScanAccess responseFor(final IResponseScan listener) {
        return new BDFalxService.IFalxScanAccess() {
            @Override
            public void ResponseScanFinished(final ArrayList<ResultInfo> results) {
                mainHandler.post(() -> {
                    controller.onScanFinished(listener);
                    if (listener != null) listener.ResponseScanFinished(results);
                });
            }

            @Override
            public void ResponseScanInProgress(final int current, final int total) {
                controller.setProgressCounts(current, total);
            }

            @Override
            public void ResponseScanInProgress(final int current, final String scannedPath, final int total) {
                controller.setScanName(scannedPath);
                // Timed scans report through their progress timer; the others straight away.
                if (listener != null && !controller.getProgressTimers().containsKey(listener)) {
                    mainHandler.post(() -> listener.ResponseScanInProgress(current, scannedPath, total));
                }
            }

            @Override
            public void startUpload() {
                controller.startUploadTask();
            }

            @Override
            public void addUploadRecord(ResultInfo info) {
                controller.queuePackageInfo(info);
            }

            @Override
            public void revertScanner(Throwable throwable, String lastFileMd5, ArrayList<String> packages, int scanType) {
            }

            @Override
            public void legacyScan(ArrayList<String> packages) {
            }
        };
    }
}
