/*
 * Carries an ErrorCode with message and cause; it has no behavior of its own.
 */
package com.ixlevan.encap.android.client.api.exception;

public class InputFormatException extends ErrorCodeException {

    public InputFormatException(String msg, Throwable cause, ErrorCode errorCode) {
        super(msg, cause, errorCode);
    }

}
