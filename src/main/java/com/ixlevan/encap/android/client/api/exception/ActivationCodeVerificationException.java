/*
 * Adds no state of its own; its only constructor hands message, cause and ErrorCode straight to
 * ErrorCodeException.
 */
package com.ixlevan.encap.android.client.api.exception;

public class ActivationCodeVerificationException extends ErrorCodeException {

    public ActivationCodeVerificationException(String msg, Throwable cause, ErrorCode errorCode) {
        super(msg, cause, errorCode);
    }
    
}
