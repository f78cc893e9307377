package com.ixlevan.stub;

/**
 * One registration the stand-in server issued: what register handed out, and what activate kept for the later
 * authentication and signing. Guarded by its own monitor.
 */
final class Registration {
    final String id, accountId, applicationId, owner, comment, alias2;
    final boolean clientOnly, pinRequired;
    /** Context content and the random keys issued at register; transportKey null when none. */
    final byte[] content, keyData, serverKey, wrappingKey, transportKey, sessionKey, macKey;
    /** The open session: "activation" until activate, then the token of a start; null when none is open. */
    String session = "activation";
    boolean activated;
    /** Kept by activate: the PIN proof, the key hash and the signing public key (null when signing is off). */
    byte[] payload, keyHash, publicKey;
    long lastUsed, counter;
    /** The push session id of a session the server opened (openSession), null when none waits for a start. */
    String pending;
    /** The push session id of the open session (from its start or intermediate push), and the app's push id. */
    String push, pushRegistrationId;
    /** The activation code it registered with, spent when its activation finishes; null when client-only. */
    String code;
    /** Purpose (1 authentication, 2 signing) and context content of the pending or open session. */
    int purpose;
    byte[] context;
    /** Wrong PINs in a row; at the server's maxAttempts the registration is locked. */
    int failures;

    Registration(String id, String accountId, String applicationId, boolean clientOnly, boolean pinRequired,
                 byte[] content, boolean withTransportKey) {
        this.id = id;
        this.accountId = accountId;
        this.applicationId = applicationId;
        this.clientOnly = clientOnly;
        this.pinRequired = pinRequired;
        this.content = content;
        keyData = StandInServer.random(16);
        serverKey = StandInServer.random(32);
        wrappingKey = StandInServer.random(32);
        transportKey = withTransportKey ? StandInServer.random(32) : null;
        sessionKey = StandInServer.random(32);
        macKey = StandInServer.random(32);
        owner = StandInServer.randomText();
        comment = StandInServer.randomText();
        alias2 = StandInServer.randomText();
    }
}
