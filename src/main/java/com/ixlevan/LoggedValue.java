package com.ixlevan;

/**
 * Progress of a handler; the controller ignores it.
 */
public final class LoggedValue implements Command {
    public final SecureClient source;

    public LoggedValue(SecureClient source) {
        this.source = source;
    }
}
