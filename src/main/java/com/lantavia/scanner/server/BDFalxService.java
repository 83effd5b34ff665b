package com.lantavia.scanner.server;

import android.content.Context;

import com.bd.android.shared.SharedUtils;
import com.bd.android.shared.crash.ICrashReporter;
import com.lantavia.scanner.IResponseScan;
import com.lantavia.scanner.ResultInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs the scan requests of the scan service, one FalxScanTask per request, and hands each task's
 * results back to the requester's callback.
 */
public class BDFalxService {

    /** What a running FalxScanTask reports back to its requester. */
    public interface IFalxScanAccess extends IResponseScan {
        /** Called after every finished or cancelled scan. */
        void startUpload();

        /** A verdict whose file may be queued for upload. */
        void addUploadRecord(ResultInfo info);

        /** The engine failed: the collected packages are answered without a verdict. */
        void revertScanner(Throwable throwable, String lastFileMd5, ArrayList<String> packages, int scanType);

        /** Packages the engine leaves to the legacy scanner. */
        void legacyScan(ArrayList<String> packages);
    }

    public static ICrashReporter getReporter() {
        return SharedUtils.getCrashReporter();
    }

    private final Context context;
    private final Map<Integer, FalxScanTask> tasks = new HashMap<>();

    public BDFalxService(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** Starts the request's scan; its targets are handed to the task as its paths. */
    public synchronized void startScan(ScanRequestParams params, IFalxScanAccess callback) {
        final int requestId = params.requestId;
        FalxScanTask task = new FalxScanTask(context, params, new Forwarder(callback) {
            @Override
            public void ResponseScanFinished(ArrayList<ResultInfo> results) {
                synchronized (BDFalxService.this) {
                    tasks.remove(requestId);
                }
                super.ResponseScanFinished(results);
            }
        });
        tasks.put(requestId, task);
        String[] targets = params.targets != null ? params.targets.toArray(new String[0]) : new String[0];
        task.execute(targets);
    }

    public synchronized void cancelScan(int requestId) {
        FalxScanTask task = tasks.remove(requestId);
        if (task != null) {
            task.cancel(true);
        }
    }

    /**
     * Forwards to the requester. With no legacy scanner in this build, packages left to it are
     * answered at once without a verdict (-315), and a reverted scan finishes with every package
     * marked -315.
     */
    private class Forwarder implements IFalxScanAccess {
        private final IFalxScanAccess target;

        Forwarder(IFalxScanAccess target) {
            this.target = target;
        }

        @Override
        public void ResponseScanFinished(ArrayList<ResultInfo> results) {
            target.ResponseScanFinished(results);
        }

        @Override
        public void ResponseScanInProgress(int current, int total) {
            target.ResponseScanInProgress(current, total);
        }

        @Override
        public void ResponseScanInProgress(int current, String scannedPath, int total) {
            target.ResponseScanInProgress(current, scannedPath, total);
        }

        @Override
        public void startUpload() {
            target.startUpload();
        }

        @Override
        public void addUploadRecord(ResultInfo info) {
            target.addUploadRecord(info);
        }

        @Override
        public void revertScanner(Throwable throwable, String lastFileMd5, ArrayList<String> packages, int scanType) {
            ArrayList<ResultInfo> results = new ArrayList<>();
            for (String pkg : packages) {
                ResultInfo info = new ResultInfo();
                info.sPackage = pkg;
                info.result = -315;
                info.sThreatName = "not scanned or bad result, so, NO VERDICT";
                results.add(info);
            }
            ResponseScanFinished(results);
            target.startUpload();
        }

        @Override
        public void legacyScan(ArrayList<String> packages) {
            FalxScanTask owner = taskFor(this);
            for (String pkg : packages) {
                ResultInfo info = new ResultInfo();
                info.sPackage = pkg;
                info.result = -315;
                info.sThreatName = "not scanned or bad result, so, NO VERDICT";
                if (owner != null) owner.queueLegacyResult(info);
            }
        }
    }

    private synchronized FalxScanTask taskFor(IFalxScanAccess access) {
        for (FalxScanTask task : tasks.values()) {
            if (task.callback == access) return task;
        }
        return null;
    }
}
