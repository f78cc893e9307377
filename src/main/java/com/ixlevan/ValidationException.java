package com.ixlevan;

/**
 * Exception is thrown upon a validation failure.
 */
public final class ValidationException extends Exception {
    /**
     * Default constructor
     *
     * @param msg error message to report
     */
    public ValidationException(String msg) {
        // The message is passed unchanged to Exception.
        super(msg);
    }
}
