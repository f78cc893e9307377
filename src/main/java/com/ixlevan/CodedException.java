package com.ixlevan;

/**
 * Exception that contains a code that describes the exception.
 */
public final class CodedException extends Exception {
    /**
     * An arbitrary, context specific, error code.
     */
    public int code;

    /**
     * Constructs the coded exception.
     *
     * @param errorCode code of the error
     * @param message   error message
     */
    public CodedException(int errorCode, String message) {
        super(message);
        code = errorCode;
    }

    /**
     * Constructs the coded exception.
     *
     * @param errorCode code of the error
     * @param message   error message
     * @param cause     cause of the exception
     */
    public CodedException(int errorCode, String message, Exception cause) {
        // The message is kept as given and is not derived from cause.
        super(message, cause);
        code = errorCode;
    }

    /**
     * Constructs the coded exception. The code is always set to 8.
     *
     * @param errorCode ignored
     * @param cause     cause of the exception
     */
    public CodedException(int errorCode, Exception cause) {
        // super(cause) sets the message to cause.toString(), or to null when cause is null.
        super(cause);
        code = 8;
    }
}
