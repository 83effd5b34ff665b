package com.lantavia.lambada.shared.exception;

/**
 * Checked exception that carries only a message, so callers must catch or declare it.
 */
public class MissingPermissionException extends Exception {
    public MissingPermissionException(String message) {
        super(message);
    }
}
