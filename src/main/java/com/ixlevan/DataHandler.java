package com.ixlevan;

/**
 * Handler that receives data results.
 */
public interface DataHandler extends BaseHandler {

    /**
     * Receives data.
     *
     * @param response The raw response
     * @param format   The format of the response
     */
    void handleData(byte[] response, String format);

}
