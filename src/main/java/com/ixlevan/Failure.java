package com.ixlevan;

import java.io.Serializable;

/**
 * An error reply from the server: its error type, the server's message, the optional details
 * and the arguments the reply listed.
 */
public final class Failure extends Exception {
    /**
     * The error types a server reply can name. unexpected stands for any name not known here.
     */
    public enum ServerErrorType {
        versionNotSupported,
        expiredSession,
        noSession,
        notAuthenticated,
        alreadyAuthenticated,
        lockedByAdmin,
        lockedPinVerificationFailed,
        lockedDeviceVerificationFailed,
        authenticationFailed,
        notRegistered,
        clientOnlyDisallowed,
        invalidSignature,
        activationFailed,
        incorrectActivationCode,
        applicationIdMismatch,
        apiKeyVerificationFailed,
        alreadyActivated,
        notActivated,
        incorrectSignature,
        notInitiated,
        incorrectPush,
        pullDisallowed,
        unexpected;

        /**
         * Strips the prefix from the name and looks up the type by the remaining name, as
         * ErrorCode.createFromLocalizationKey does. An unknown name throws
         * IllegalArgumentException, a name shorter than the prefix StringIndexOutOfBoundsException.
         */
        public static ServerErrorType fromName(String name, String prefix) {
            return valueOf(name.substring(prefix.length()));
        }
    }

    /**
     * Null when the reply carried no details object.
     */
    public final ErrorDetails details;
    public final ServerErrorType type;
    private final Serializable[] arguments;

    public Failure(ErrorDetails details, String message, ServerErrorType type, Serializable[] arguments) {
        super(message);
        this.details = details;
        this.type = type;
        this.arguments = arguments;
    }
}
