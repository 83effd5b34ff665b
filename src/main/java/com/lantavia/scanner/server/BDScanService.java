package com.lantavia.scanner.server;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import ipc.ScanClient;

/**
 * Bound service that runs the scans ScanClient sends; each request goes to BDFalxService.
 */
public class BDScanService extends Service implements ScanClient.ScanServer {
    private BDFalxService falxService;
    private final IBinder binder = new ScanClient.ServerBinder(this);

    @Override
    public void onCreate() {
        super.onCreate();
        falxService = new BDFalxService(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void startScan(ScanRequestParams params, BDFalxService.IFalxScanAccess callback) {
        falxService.startScan(params, callback);
    }

    @Override
    public void cancelScan(int requestId) {
        falxService.cancelScan(requestId);
    }
}
