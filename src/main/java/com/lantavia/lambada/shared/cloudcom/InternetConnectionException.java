package com.lantavia.lambada.shared.cloudcom;

/**
 * Thrown by the cloud clients when the device has no usable network, so the request was not sent.
 */
public class InternetConnectionException extends Exception {
    public InternetConnectionException() {
        super("No internet connection");
    }
}
