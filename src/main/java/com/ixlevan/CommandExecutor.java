package com.ixlevan;

/**
 * Interface for the command receiver class
 */
public interface CommandExecutor {
    /**
     * Function that receives and processes the incoming commands
     *
     * @param commands Received commands
     */
    void execute(Command[] commands) throws Exception;
}
