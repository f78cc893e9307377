/*
 * Lists the client (1xx) and server (2xx) error constants, each with a number, and turns a
 * constant name into text forms. create and createFromLocalizationKey look a constant up by its
 * exact name, and toString returns that same name so the two round-trip.
 */
package com.ixlevan.encap.android.client.api.exception;

import com.ixlevan.encap.android.client.util.StringUtil;

public enum ErrorCode {

    // Client errors
    clientErrorOperationInProgress(100),
    clientErrorConnectionFailure(101),
    clientErrorInvalidResponse(102),
    clientErrorInvalidInputFormat(105),
    clientErrorNotActivated(106),
    clientErrorUnexpected(109),
    clientErrorWrongState(110),
    clientErrorConfiguration(111),
    clientErrorConnectionTimeout(120),
    clientErrorSecureConnectionCheckFailed(122),
    clientErrorCrypto(170),
    clientErrorIntegrity(171),
    clientErrorStorage(172),
    
    // Server errors
    serverErrorIncorrectActivationCode(200),
    serverErrorUnexpected(201),
    serverErrorNotRegistered(202),
    serverErrorAlreadyAuthenticated(207),
    serverErrorNoSession(208),
    serverErrorExpiredSession(209),
    serverErrorIncorrectPush(210),
    serverErrorClientOnlyDisallowed(211),
    serverErrorPullDisallowed(212),
    serverErrorActivationFailed(213),
    serverErrorAuthenticationFailed(214),
    serverErrorIncorrectSignature(216),
    serverErrorInvalidSignature(217),
    serverErrorVersionNotSupported(218),
    serverErrorApplicationIdMismatch(219),
    serverErrorApiKeyVerificationFailed(220),
    serverErrorServiceUnavailable(221),
    serverErrorLockedPinVerificationFailed(222),
    serverErrorLockedDeviceVerificationFailed(223),
    serverErrorLockedByAdmin(224);

    /**
     * Enum constants are single shared instances, so setErrorNumber changes the number for every
     * holder of that constant for the rest of the process.
     */
    private int errorNumber;
    
    private ErrorCode(int errorNumber) {
        this.errorNumber = errorNumber;
    }
    
    @Override
    public final String toString() {
        return name();
    }
    
    /**
     * Strips the prefix from the key and looks up the error code by the remaining name.
     */
    public static ErrorCode createFromLocalizationKey(String key, String errorCodePrefix) {
        // The key must start with a prefix of the given length; a key shorter than the prefix
        // makes substring throw StringIndexOutOfBoundsException before any lookup.
        return create(key.substring(errorCodePrefix.length()));
    }
    
    public static ErrorCode create(String errorCodeString) {
        // Linear, case-sensitive scan of all constants; an unmatched name throws
        // IllegalArgumentException instead of returning null.
        for (ErrorCode errorCode : ErrorCode.values()) {
            if (errorCode.name().equals(errorCodeString)) {
                return errorCode;
            }
        }
        throw new IllegalArgumentException("No known error for key: " + errorCodeString);
    }

    public final int getErrorNumber() {
        return errorNumber;
    }

    public final void setErrorNumber(int errorNumber) {
        this.errorNumber = errorNumber;
    }

    public final String getLocalizationKey() {
        String name = name();
        assert name.startsWith("clientError") || name.startsWith("serverError");
        // For serverErrorNoSession the first 11 chars become "server.error", then '.' and
        // "noSession" follow, giving "server.error.noSession".
        return StringUtil.toLowerSnakeAndCamelCase(name(), '.', 11); // 11 is the number of characters in clientError/serverError
    }
    
    public final String getUpperSnakeCaseName() {
        // clientErrorCrypto becomes CLIENT_ERROR_CRYPTO, with an underscore inserted before each
        // uppercase letter.
        return StringUtil.toUpperSnakeCase(name(), '_');
    }

}
