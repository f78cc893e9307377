package com.ixlevan;

import com.ixlevan.encap.android.client.api.Purpose;

import java.net.URISyntaxException;
import java.util.Locale;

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
     * Reads a pushed URL of the form {@code scheme://host/start/authentication?session=ID}: "start" or
     * "intermediate", then the purpose (activation, authentication or signing), then the push session id.
     */
    public static ActivationInfo parseRequest(String url) throws URISyntaxException {
        try {
            ParsedUrl parsed = new ParsedUrl(url);
            String[] parts = parsed.path.split("/");
            Purpose purpose = Purpose.valueOf(parts[2].toUpperCase(Locale.ROOT));
            ActivationInfo info = new ActivationInfo(ResponseCode.fromCode(purpose.ordinal()));
            info.intermediate = "intermediate".equals(parts[1]);
            if (parsed.query != null && parsed.query.startsWith("session=")) {
                info.deviceId = parsed.query.substring("session=".length());
            }
            return info;
        } catch (RuntimeException error) {
            throw new URISyntaxException(url, String.valueOf(error.getMessage()));
        }
    }

    public Object getClient() {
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
            primary.requestReset();
            primary.notifyInfo(info);
        } else {
            getSecondary().handleInfo(info);
        }
    }

    /**
     * Wipes the stored activation, and returns once the wipe has run (unless a running session defers it).
     */
    public void deactivate(ActivationInfo info) {
        SessionHandler primary = getPrimary();
        primary.requestReset();
        primary.notifyInfoChanged(info);
        primary.dispatcher.flush();
    }

    public void writePrimary(byte[] pin) {
        getPrimary().notifyBytes(pin);
    }

    public void writeAuthenticationPin(byte[] pin, String data) {
        getSecondary().handleEncoded(pin, data);
    }

    public void writeSigningPin(byte[] pin, String data) {
        getSecondary().handleEncoded(pin, data);
    }

    public void sendPrimary(String sessionId) {
        getPrimary().setMessage(sessionId);
    }

    public void sendSecondary(String sessionId) {
        getSecondary().setMessage(sessionId);
    }
}
