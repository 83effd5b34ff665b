package com.lantavia.scanner.server;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One scan request from ScanController to the scan service. scanType is the controller's action
 * (1 package, 2/7 file, 3 installed, 4/5 storage, 6 packages); targets are package names or paths.
 */
public class ScanRequestParams {
    private static final AtomicInteger nextRequestId = new AtomicInteger(1);

    public final int scanType;
    public final int scanFlags;
    public final ArrayList<String> targets;
    public final String telemetryMetadata;
    public final boolean isDebug;
    public final int requestId;

    public ScanRequestParams(int action, int mode, ArrayList<String> targets, String telemetryMetadata, boolean isDebug) {
        this.scanType = action;
        this.scanFlags = mode;
        this.targets = targets;
        this.telemetryMetadata = telemetryMetadata;
        this.isDebug = isDebug;
        this.requestId = nextRequestId.getAndIncrement();
    }
}
