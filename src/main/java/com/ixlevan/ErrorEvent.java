package com.ixlevan;

/**
 * A fault that ends the running operation.
 */
public final class ErrorEvent implements Command {
    public final Throwable error;

    public ErrorEvent(Throwable error) {
        this.error = error;
    }
}
