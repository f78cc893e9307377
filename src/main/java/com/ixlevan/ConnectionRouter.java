package com.ixlevan;

import java.net.URISyntaxException;

/**
 * What the controller drives: the API client and the two session handlers, which it reaches through
 * {@link LicenseManager} so that the stored-data signature is checked whenever they are built.
 */
public final class ConnectionRouter {
    private final CommandExecutor executor;
    private final ApiClient client;
    private final StorageProvider storage;
    private final CryptoProvider crypto;

    ConnectionRouter(CommandExecutor executor, ApiClient client, StorageProvider storage, CryptoProvider crypto) {
        this.executor = executor;
        this.client = client;
        this.storage = storage;
        this.crypto = crypto;
    }

    /**
     * An opaque tag that names an operation: distinct numbers give distinct tags.
     */
    public static String decodeLiteral(int a, int b, int c) {
        return a + ":" + b + ":" + c;
    }

    /**
     * Reads a pushed URL.
     */
    public static ActivationInfo parseRequest(String url) throws URISyntaxException {
        throw new UnsupportedOperationException("issue 5");
    }

    public Object getSession() {
        return client;
    }

    public SessionHandler getPrimary() {
        try {
            return LicenseManager.getPrimaryInstance(executor, client, storage, crypto);
        } catch (Exception error) {
            throw new IllegalStateException(error.getMessage(), error);
        }
    }

    public ProtectedClient getSecondary() {
        try {
            return LicenseManager.getSecondaryInstance(executor, client, storage, crypto);
        } catch (Exception error) {
            throw new IllegalStateException(error.getMessage(), error);
        }
    }

    /**
     * Starts a session: activation on the primary handler, authentication and signing on the secondary.
     */
    public void route(ActivationInfo info) {
        if (info.status == ResponseCode.ZERO) {
            SessionHandler primary = getPrimary();
            primary.requestToken();
            primary.notifyInfo(info);
        } else {
            getSecondary().handleInfo(info);
        }
    }

    /**
     * Wipes the stored activation, and returns once the wipe has run (unless a running session defers it).
     */
    public void dispatch(ActivationInfo info) {
        SessionHandler primary = getPrimary();
        primary.requestToken();
        primary.notifyInfoChanged(info);
        primary.dispatcher.flush();
    }

    public void writePrimary(byte[] pin) {
        getPrimary().notifyBytes(pin);
    }

    public void writePrimaryKeyed(byte[] pin, String data) {
        getSecondary().handleEncoded(pin, data);
    }

    public void writeSecondaryKeyed(byte[] pin, String data) {
        getSecondary().handleEncoded(pin, data);
    }

    public void sendPrimary(String sessionId) {
        getPrimary().setMessage(sessionId);
    }

    public void sendSecondary(String sessionId) {
        getSecondary().setMessage(sessionId);
    }
}
