package com.ixlevan;

/**
 * Interface for the command receiver class
 */
public interface CommandExecutor {
    /**
     * Function that receives and processes the incoming commands
     *
     * @param data Received commands
     */
    void execute(Command[] data) throws Exception;
}
