package com.ixlevan;

/**
 * The result of a session: size 0 is success, any other size carries the error.
 */
public final class TokenResult implements Command {
    public final SecureClient source;
    public final Attributes attributes;
    public final String label;

    public TokenResult(SecureClient source, Attributes attributes, String label) {
        this.source = source;
        this.attributes = attributes;
        this.label = label;
    }
}
