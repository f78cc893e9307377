/*
 * Inherits the remainingAttempts field and its toString output from AuthenticationFailedException,
 * and adds nothing.
 */
package com.ixlevan.encap.android.client.api.exception;

public class SigningFailedException extends AuthenticationFailedException {

    public SigningFailedException(String msg, Throwable cause, ErrorCode errorCode) {
        super(msg, cause, errorCode);
    }

}
