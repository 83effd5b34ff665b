package com.lantavia.lambada.shared.exception;

/**
 * The node count is appended to the message, e.g. ("limit", 500) gives "limit: 500".
 */
public class TooManyAccessibilityNodesException extends Exception {
    public TooManyAccessibilityNodesException(String message, int numberOfNodes) {
        super(message + ": " + numberOfNodes);
    }

    public TooManyAccessibilityNodesException(String message, int numberOfNodes, Throwable cause) {
        super(message + ": " + numberOfNodes, cause);
    }
}
