package com.ixlevan;

import java.util.Hashtable;

/**
 * Runs the events a {@link MessageDispatcher} hands on.
 */
public interface RequestHandler {
    /**
     * @return true when the event was consumed, deferred or deliberately ignored
     */
    boolean handleRequest(Hashtable event) throws Exception;

    /**
     * Called with an event that {@link #handleRequest(Hashtable)} did not match.
     */
    boolean handleFallback(Hashtable event) throws Exception;
}
