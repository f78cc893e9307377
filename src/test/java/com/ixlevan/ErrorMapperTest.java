/*
 * Checks that ErrorMapper turns server Failures and client-side exceptions into
 * ErrorCodeExceptions. Server failures are told apart by their ServerErrorType and
 * remaining-attempt count, and client failures by numeric code or by exception class. Each test
 * builds the input, maps it, and asserts the resulting error code and exception subclass.
 */
package com.ixlevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixlevan.encap.android.client.api.exception.AuthenticationFailedException;
import com.ixlevan.encap.android.client.api.exception.CommunicationException;
import com.ixlevan.encap.android.client.api.exception.ErrorCode;
import com.ixlevan.encap.android.client.api.exception.ErrorCodeException;
import com.ixlevan.encap.android.client.api.exception.LockedException;
import com.ixlevan.encap.android.client.api.exception.UnexpectedException;

import java.io.Serializable;

import org.junit.Test;

public class ErrorMapperTest {

    /**
     * Builds a Failure of the given type and maps it. The ErrorDetails take false as the first
     * argument and the given remaining-attempts count as the second, where null means no count was
     * sent. The Failure also gets an empty argument array.
     */
    private static ErrorCodeException serverError(Failure.ServerErrorType type, Integer remainingAttempts) {
        return ErrorMapper.toErrorCodeException(
                new Failure(new ErrorDetails(false, remainingAttempts), "msg", type, new Serializable[0]));
    }

    @Test
    public void serverFailuresMapByType() {
        ErrorCodeException wrongPin = serverError(Failure.ServerErrorType.authenticationFailed, 2);
        assertEquals(ErrorCode.serverErrorAuthenticationFailed, wrongPin.getErrorCode());
        // The cast only succeeds because a wrong PIN with attempts left is expected to map to
        // AuthenticationFailedException. That exception carries the count of 2 from the details.
        assertEquals(2, ((AuthenticationFailedException) wrongPin).getRemainingAttempts());
        // no attempts left: locked
        ErrorCodeException locked = serverError(Failure.ServerErrorType.authenticationFailed, 0);
        assertTrue(locked instanceof LockedException);
        assertEquals(ErrorCode.serverErrorLockedPinVerificationFailed, locked.getErrorCode());
        // a reply without a count is a wrong PIN, not a lock
        assertEquals(ErrorCode.serverErrorAuthenticationFailed,
                serverError(Failure.ServerErrorType.authenticationFailed, null).getErrorCode());
        assertEquals(ErrorCode.serverErrorUnexpected, serverError(Failure.ServerErrorType.unexpected, null).getErrorCode());
    }

    @Test
    public void clientFailuresMapByCodeAndClass() {
        // The test expects code 6 to map to a connection timeout, raised as
        // CommunicationException. An unrecognised code such as 99 falls back to the generic
        // unexpected client error.
        ErrorCodeException timeout = ErrorMapper.toErrorCodeException(new CodedException(6, "slow"));
        assertTrue(timeout instanceof CommunicationException);
        assertEquals(ErrorCode.clientErrorConnectionTimeout, timeout.getErrorCode());
        ErrorCodeException unknown = ErrorMapper.toErrorCodeException(new CodedException(99, "?"));
        assertTrue(unknown instanceof UnexpectedException);
        assertEquals(ErrorCode.clientErrorUnexpected, unknown.getErrorCode());
        assertEquals(ErrorCode.clientErrorIntegrity,
                ErrorMapper.toErrorCodeException(new ValidationException("bad signature")).getErrorCode());
    }
}
