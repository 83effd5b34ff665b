package com.lantavia.lambada.shared.exception;

/**
 * Thrown when the observer's shared state (Environment2) is read before it was initialized.
 */
public class LambadaSharedNotInitializedException extends IllegalStateException {
    public LambadaSharedNotInitializedException() {
        super("Lambada shared state not initialized: call Bootstrap.start(context) first");
    }
}
