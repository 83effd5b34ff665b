/*
 * Unchecked exception raised when a native model fails to load or returns output that is not valid
 * JSON.
 */
package com.lantavia.dscembedder;

public class DesecratedEmbeddingException extends RuntimeException {
    public DesecratedEmbeddingException(String message) {
        super(message);
    }

    public DesecratedEmbeddingException(String message, Throwable cause) {
        super(message, cause);
    }
}
