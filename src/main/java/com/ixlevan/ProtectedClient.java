package com.ixlevan;

import java.util.Hashtable;

/**
 * The second session handler: authentication (ResponseCode.ONE) and signing (ResponseCode.TWO) with the key
 * material that activation stored.
 */
public final class ProtectedClient extends SecureClient implements ActivationDataHandler {

    public ProtectedClient(CommandExecutor executor) {
        super(executor);
    }

    public boolean handleRequest(Hashtable event) throws Exception {
        throw new UnsupportedOperationException("issue 4");
    }

    public boolean handleFallback(Hashtable event) throws Exception {
        throw new UnsupportedOperationException("issue 4");
    }

    protected void readResponse(Hashtable event) {
        throw new UnsupportedOperationException("issue 4");
    }

    protected Hashtable timeoutEvent() {
        throw new UnsupportedOperationException("issue 4");
    }

    protected Hashtable resetEvent() {
        throw new UnsupportedOperationException("issue 4");
    }

    public void handleInfo(ActivationInfo info) {
        throw new UnsupportedOperationException("issue 4");
    }

    public void handleEncoded(byte[] bytes, String source) {
        throw new UnsupportedOperationException("issue 4");
    }

    public void handleData(byte[] response, String format) {
        throw new UnsupportedOperationException("issue 4");
    }

    public void setMessage(String msg) {
        throw new UnsupportedOperationException("issue 4");
    }
}
