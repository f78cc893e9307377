package com.ixlevan;

/**
 * Exception thrown on failures on operations with {@link StorageProvider}.
 */
public final class StorageException extends Exception {
    /**
     * Constructs the exception with no message.
     */
    public StorageException() {
    }

    /**
     * Constructs the exception with the given message.
     *
     * @param message message
     */
    public StorageException(String message) {
        // getMessage() returns this text. The no-argument form leaves it null.
        super(message);
    }
}
