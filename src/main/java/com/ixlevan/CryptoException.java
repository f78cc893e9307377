package com.ixlevan;

/**
 * Exception thrown on failures on operations with {@link CryptoProvider}.
 */
public final class CryptoException extends Exception {
    /**
     * Constructs the exception with no message.
     */
    public CryptoException() {
    }

    /**
     * Constructs the exception with the given message.
     *
     * @param message message
     */
    public CryptoException(String message) {
        // getMessage() returns this text. The no-argument form leaves it null.
        super(message);
    }
}
