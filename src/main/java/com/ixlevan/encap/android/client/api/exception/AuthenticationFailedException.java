/*
 * Extends ErrorCodeException with a remainingAttempts count that callers set after construction,
 * and that toString reports after the inherited message, error code and cause.
 */
package com.ixlevan.encap.android.client.api.exception;

public class AuthenticationFailedException extends ErrorCodeException {

    // members
    
    private int remainingAttempts;

    // constructor / toString / etc.

    public AuthenticationFailedException(String msg, Throwable cause, ErrorCode errorCode) {
        super(msg, cause, errorCode);
    }

    /**
     * Returns 0 until setRemainingAttempts is called, since the constructor leaves the field at
     * its default.
     */
    public int getRemainingAttempts() {
        return this.remainingAttempts;
    }

    public void setRemainingAttempts(int remainingAttempts) {
        this.remainingAttempts = remainingAttempts;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append(getClass().getName());
        result.append('[');
        // The inherited toString would call only this class's appendFields override and drop the
        // base fields, so toString is redefined here to call the super version first and then this
        // one.
        super.appendFields(result);
        appendFields(result);
        result.append(']');
        return result.toString();
    }

    @Override
    protected StringBuilder appendFields(StringBuilder result) {
        result.append(", remainingAttempts=").append(this.remainingAttempts);
        return result;
    }

}
