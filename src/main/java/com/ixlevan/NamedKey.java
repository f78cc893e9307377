package com.ixlevan;

/**
 * Tells which account a session runs for; the controller ignores it.
 */
public final class NamedKey implements Command {
    public final SecureClient source;
    public final String name;

    public NamedKey(SecureClient source, String name) {
        this.source = source;
        this.name = name;
    }
}
