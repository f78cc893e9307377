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

    void requestToken();

    /**
     * @return the response code of this handler
     */
    ResponseCode getToken();

    /**
     * The timeout unit is left to each implementation.
     */
    void setTimeout(int timeout);
}
