package com.lantavia.lambada.shared.sms.logic;

/**
 * Thrown when a phone number's country code has no known length.
 */
public class InvalidLengthException extends Exception {
    public InvalidLengthException(String message) {
        super(message);
    }
}
