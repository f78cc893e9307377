package com.ixlevan;

/**
 * Marker interface for commands passed to a {@link CommandExecutor}.
 */
public interface Command {
}
