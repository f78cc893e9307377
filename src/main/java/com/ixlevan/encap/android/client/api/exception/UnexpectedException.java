/*
 * Passes through to ErrorCodeException; the no-argument and message-only constructors leave the
 * error code null until setErrorCode is called.
 */
package com.ixlevan.encap.android.client.api.exception;

public class UnexpectedException extends ErrorCodeException {

    public UnexpectedException() {
        super();
    }

    public UnexpectedException(String msg) {
        super(msg);
    }

    public UnexpectedException(String msg, Throwable cause, ErrorCode errorCode) {
        super(msg, cause, errorCode);
    }

}
