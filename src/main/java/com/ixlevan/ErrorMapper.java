/*
 * Converts any Throwable into an ErrorCodeException for the public client API. Server Failures map
 * by their type and CodedExceptions by their numeric code. Several local exception kinds each map
 * to one fixed client error code, and an InputFormatException is returned unchanged. Anything
 * unrecognised becomes an UnexpectedException with clientErrorUnexpected, so a non-null input
 * never yields null.
 */
package com.ixlevan;

import com.ixlevan.encap.android.client.api.exception.ActivationCodeVerificationException;
import com.ixlevan.encap.android.client.api.exception.AuthenticationFailedException;
import com.ixlevan.encap.android.client.api.exception.CommunicationException;
import com.ixlevan.encap.android.client.api.exception.ErrorCode;
import com.ixlevan.encap.android.client.api.exception.ErrorCodeException;
import com.ixlevan.encap.android.client.api.exception.InputFormatException;
import com.ixlevan.encap.android.client.api.exception.LockedException;
import com.ixlevan.encap.android.client.api.exception.PushVerificationException;
import com.ixlevan.encap.android.client.api.exception.SessionException;
import com.ixlevan.encap.android.client.api.exception.UnexpectedException;
import com.ixlevan.encap.android.client.api.exception.UnknownRegistrationException;

public class ErrorMapper {
    @SuppressWarnings("unused")
    private static final String TAG = ErrorMapper.class.getSimpleName();

    /**
     * The instanceof tests run in order and the first match decides, so a Throwable of more than
     * one listed type takes the earliest branch; each new exception copies the original message
     * and keeps the original as its cause. A null argument reaches the final branch and fails on
     * ex.getMessage().
     */
    public static ErrorCodeException toErrorCodeException(Throwable ex) {
        ErrorCodeException errorCodeException;
        // The Failure's type selects both the exception class and the code; notAuthenticated,
        // alreadyActivated, notActivated and notInitiated share serverErrorUnexpected instead of a
        // code of their own.
        if (ex instanceof Failure) {  // server error
            final Failure failure = (Failure) ex;
            final String message = failure.getMessage();
            switch (failure.type) {
                // An unsupported version is reported as an UnexpectedException, not a
                // communication error.
                case versionNotSupported:
                    errorCodeException = new UnexpectedException(message, failure, ErrorCode.serverErrorVersionNotSupported);
                    break;
                // Both session cases use SessionException and differ only in the code.
                case expiredSession:
                    errorCodeException = new SessionException(message, failure, ErrorCode.serverErrorExpiredSession);
                    break;
                case noSession:
                    errorCodeException = new SessionException(message, failure, ErrorCode.serverErrorNoSession);
                    break;
                case notAuthenticated:
                    errorCodeException = new UnexpectedException(message, failure, ErrorCode.serverErrorUnexpected);
                    break;
                case alreadyAuthenticated:
                    errorCodeException = new UnexpectedException(message, failure, ErrorCode.serverErrorAlreadyAuthenticated);
                    break;
                // All three lock causes use LockedException, each with its own code.
                case lockedByAdmin:
                    errorCodeException = new LockedException(message, failure, ErrorCode.serverErrorLockedByAdmin);
                    break;
                case lockedPinVerificationFailed:
                    errorCodeException = new LockedException(message, failure, ErrorCode.serverErrorLockedPinVerificationFailed);
                    break;
                case lockedDeviceVerificationFailed:
                    errorCodeException = new LockedException(message, failure, ErrorCode.serverErrorLockedDeviceVerificationFailed);
                    break;
                // Example: with null details or no count, the result is an
                // AuthenticationFailedException with no count set; with a count of 0 it becomes a
                // LockedException with the same code as lockedPinVerificationFailed; with a count
                // of 2 it is an AuthenticationFailedException carrying 2.
                case authenticationFailed: {
                    ErrorDetails details = failure.details;
                    Integer remainingAttempts = details == null ? null : details.remainingAttempts;
                    // no attempts left means the PIN is locked; a reply without a count leaves it unset
                    if (remainingAttempts != null && remainingAttempts == 0) {
                        errorCodeException = new LockedException(message, failure, ErrorCode.serverErrorLockedPinVerificationFailed);
                        break;
                    }
                    AuthenticationFailedException afe = new AuthenticationFailedException(message, failure, ErrorCode.serverErrorAuthenticationFailed);
                    // setRemainingAttempts is called only when the server sent a count.
                    if (remainingAttempts != null) {
                        afe.setRemainingAttempts(remainingAttempts);
                    }
                    errorCodeException = afe;
                    break;
                }
                // An unknown registration gets its own exception type, so callers can react to it
                // apart from general failures.
                case notRegistered:
                    errorCodeException = new UnknownRegistrationException(message, failure, ErrorCode.serverErrorNotRegistered);
                    break;
                case clientOnlyDisallowed:
                    errorCodeException =  new UnexpectedException(message, failure, ErrorCode.serverErrorClientOnlyDisallowed);
                    break;
                case invalidSignature:
                    errorCodeException =  new UnexpectedException(message, failure, ErrorCode.serverErrorInvalidSignature);
                    break;
                case activationFailed:
                    errorCodeException = new UnexpectedException(message, failure, ErrorCode.serverErrorActivationFailed);
                    break;
                // A wrong activation code gets ActivationCodeVerificationException, while
                // activationFailed above stays an UnexpectedException.
                case incorrectActivationCode:
                    errorCodeException = new ActivationCodeVerificationException(message, failure, ErrorCode.serverErrorIncorrectActivationCode);
                    break;
                case applicationIdMismatch:
                    errorCodeException = new UnexpectedException(message, failure, ErrorCode.serverErrorApplicationIdMismatch);
                    break;
                case apiKeyVerificationFailed:
                    errorCodeException = new UnexpectedException(message, failure, ErrorCode.serverErrorApiKeyVerificationFailed);
                    break;
                case alreadyActivated:
                    errorCodeException = new UnexpectedException(message, failure, ErrorCode.serverErrorUnexpected);
                    break;
                case notActivated:
                    errorCodeException = new UnexpectedException(message, failure, ErrorCode.serverErrorUnexpected);
                    break;
                case incorrectSignature:
                    errorCodeException = new UnexpectedException(message, failure, ErrorCode.serverErrorIncorrectSignature);
                    break;
                case notInitiated:
                    errorCodeException = new UnexpectedException(message, failure, ErrorCode.serverErrorUnexpected);
                    break;
                // A push mismatch is the only type that maps to PushVerificationException.
                case incorrectPush:
                    errorCodeException = new PushVerificationException(message, failure, ErrorCode.serverErrorIncorrectPush);
                    break;
                case pullDisallowed:
                    errorCodeException = new UnexpectedException(message, failure, ErrorCode.serverErrorPullDisallowed);
                    break;
                // Catches every other enum constant, including unexpected, the type
                // ServerResponseParser assigns to names it cannot resolve.
                default:
                    errorCodeException = new UnexpectedException(message, failure, ErrorCode.serverErrorUnexpected);
                    break;
            }
        } else if (ex instanceof CodedException) {  // connection error
            // The int code picks the error code: 1 and 4 share connection failure, 7 maps to the
            // server-side serviceUnavailable code, and any other value gets UnexpectedException
            // with clientErrorUnexpected.
            final CodedException codedException = (CodedException) ex;
            final String message = codedException.getMessage();
            switch (codedException.code) {
                case 8:
                    // The CodedException itself is kept as the cause, so its stack trace survives.
                    errorCodeException = new CommunicationException(message, ex, ErrorCode.clientErrorConfiguration);
                    break;
                case 2:
                    errorCodeException = new CommunicationException(message, ex, ErrorCode.clientErrorSecureConnectionCheckFailed);
                    break;
                case 0:
                    errorCodeException = new CommunicationException(message, ex, ErrorCode.clientErrorInvalidResponse);
                    break;
                case 1:
                case 4:
                    errorCodeException = new CommunicationException(message, ex, ErrorCode.clientErrorConnectionFailure);
                    break;
                case 6:
                    errorCodeException = new CommunicationException(message, ex, ErrorCode.clientErrorConnectionTimeout);
                    break;
                case 7:
                    errorCodeException = new CommunicationException(message, ex, ErrorCode.serverErrorServiceUnavailable);
                    break;
                default:
                    errorCodeException = new UnexpectedException(message, ex, ErrorCode.clientErrorUnexpected);
                    break;
            }
        } else if (ex instanceof InputFormatException) {
            // Returned as-is with its own code and stack, not wrapped.
            errorCodeException = (InputFormatException) ex;
        } else if (ex instanceof CryptoException) {
            // Local failures map by class alone: crypto, validation, storage and illegal-state
            // errors each get one fixed client code.
            errorCodeException = new UnexpectedException(ex.getMessage(), ex, ErrorCode.clientErrorCrypto);
        } else if (ex instanceof ValidationException) {
            errorCodeException = new UnexpectedException(ex.getMessage(), ex, ErrorCode.clientErrorIntegrity);
        } else if (ex instanceof StorageException) {
            // A storage failure is reported with the not-activated code.
            errorCodeException = new UnexpectedException(ex.getMessage(), ex, ErrorCode.clientErrorNotActivated);
        } else if (ex instanceof IllegalStateException) {
            errorCodeException = new UnexpectedException(ex.getMessage(), ex, ErrorCode.clientErrorWrongState);
        } else {
            // Covers every other Throwable, Errors included; a null message is passed through
            // unchanged.
            errorCodeException = new UnexpectedException(ex.getMessage(), ex, ErrorCode.clientErrorUnexpected);
        }
        return errorCodeException;
    }

}
