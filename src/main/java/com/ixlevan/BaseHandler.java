package com.ixlevan;

/**
 * Base interface of the handler interfaces.
 */
public interface BaseHandler {

    /**
     * Sets the message.
     *
     * @param msg message
     */
    void setMessage(String msg);

    void requestReset();

    /**
     * @return the purpose of this handler's session
     */
    ResponseCode getPurpose();

    /**
     * The timeout unit is left to each implementation.
     */
    void setTimeout(int timeout);
}
