package com.lantavia.scanner;

/**
 * Carries a scan's exception together with the MD5 of the last scanned file, stored as given.
 */
public class BDAVRevertScan {

    Throwable exception;
    String lastScannedFileMd5;

    public BDAVRevertScan(Throwable exception, String lastScannedFileMd5) {
        this.exception = exception;
        this.lastScannedFileMd5 = lastScannedFileMd5;
    }

    /**
     * Get the exception if one occurred during scan
     */
    public Throwable getException() {
        return this.exception;
    }

    /**
     * Get the MD5 of the last scanned file
     */
    public String getLastScannedFileMd5() {
        return this.lastScannedFileMd5;
    }
}
