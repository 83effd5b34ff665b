package com.lantavia.scanner;

/**
 * Licence gate of the scan engine: CanStartSDK answers 200 when a scan may start, else an error
 * code carried in the results.
 */
public interface ILicenseActivator {
    int CanStartSDK();

    boolean moduleOK(int module);
}
