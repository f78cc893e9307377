/*
 * Checks authentication and signing on an activated controller against the local test server. It
 * covers the context and response from a start and a finish, and wrong PINs counting down the
 * remaining attempts until a lockout. It also covers signing, which must be enabled with a key
 * size before activation, and startAuthenticationOrSigning, which takes its purpose from a session
 * the server has opened. Each test activates through ControllerTestBase.activate with its CODE and
 * PIN.
 */
package com.ixlevan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ixlevan.encap.android.client.api.FinishAuthenticationResult;
import com.ixlevan.encap.android.client.api.InputType;
import com.ixlevan.encap.android.client.api.Purpose;
import com.ixlevan.encap.android.client.api.Result.ResponseType;
import com.ixlevan.encap.android.client.api.StartAuthenticationResult;
import com.ixlevan.encap.android.client.api.StartSigningResult;
import com.ixlevan.encap.android.client.api.exception.AuthenticationFailedException;
import com.ixlevan.encap.android.client.api.exception.ErrorCode;
import com.ixlevan.encap.android.client.api.exception.LockedException;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * Authentication, signing, and authentication or signing as the server's session says.
 */
public class AuthenticationTest extends ControllerTestBase {

    @Test
    public void authenticationGivesContextAndServerResponse() {
        activate();
        // The message given to startAuthentication comes back as the context's data in UTF-8, with
        // the title Authentication and the type text/plain.
        Outcome<StartAuthenticationResult> start = call(callback -> controller.startAuthentication("Log in", callback));
        assertEquals(PIN.length(), start.value().getPinCodeLength());
        assertEquals(InputType.NUMERIC, start.value().getPinCodeType());
        assertEquals(Purpose.AUTHENTICATION, start.value().getPurpose());
        assertEquals("Authentication", start.value().getContent().getTitle());
        assertEquals("text/plain", start.value().getContent().getType());
        assertArrayEquals(utf8("Log in"), start.value().getContent().getData());
        Outcome<FinishAuthenticationResult> finish = call(callback -> controller.finishAuthentication(PIN, callback));
        assertEquals(ResponseType.OTP, finish.value().getResponseType());
        // An OTP response is expected to be exactly six digits, and lastUsed must not lie in the
        // future.
        assertTrue(finish.value().getResponseContent().toString().matches("\\d{6}"));
        assertTrue(finish.value().getLastUsed().getTime() <= System.currentTimeMillis());

        // Changing the server's responseType setting makes the next finish return
        // ResponseType.SAML_TOKEN, whose content is expected to include the registration id.
        settings.responseType = 3;
        call(callback -> controller.startAuthentication(callback)).value();
        // This finish passes an extra data string along with the PIN.
        finish = call(callback -> controller.finishAuthentication(PIN, "data", callback));
        assertEquals(ResponseType.SAML_TOKEN, finish.value().getResponseType());
        assertTrue(finish.value().getResponseContent().toString().contains(controller.getRegistrationId()));
    }

    @Test
    public void authenticationMistakes() {
        // Before any activation, authentication is refused with clientErrorNotActivated.
        assertEquals(ErrorCode.clientErrorNotActivated,
                call(callback -> controller.startAuthentication(callback)).errorCode());
        activate();
        // Signing was not enabled before activate, so startSigning fails with
        // clientErrorConfiguration; compare signingIsVerifiedByServer, which enables it first.
        assertEquals(ErrorCode.clientErrorConfiguration,
                call(callback -> controller.startSigning("Pay", callback)).errorCode());

        call(callback -> controller.startAuthentication(callback)).value();
        Throwable wrong = call(callback -> controller.finishAuthentication("9999", callback)).error();
        // A wrong PIN leaves two remaining attempts, and the same session stays open for another
        // try.
        assertEquals(2, ((AuthenticationFailedException) wrong).getRemainingAttempts());
        // The same session takes the right PIN, and a success gives all attempts back.
        call(callback -> controller.finishAuthentication(PIN, callback)).value();
        // With maxAttempts at 1, a single wrong PIN locks the registration, and even starting a
        // new authentication then fails with LockedException.
        settings.maxAttempts = 1;
        call(callback -> controller.startAuthentication(callback)).value();
        assertTrue(call(callback -> controller.finishAuthentication("9999", callback)).error() instanceof LockedException);
        assertTrue(call(callback -> controller.startAuthentication(callback)).error() instanceof LockedException);
    }

    @Test
    public void signingIsVerifiedByServer() {
        // Signing and its 1024-bit key size are set before activate, so the activation includes
        // signing.
        controller.setSigningEnabled(true);
        controller.setSigningKeySize(1024);
        activate();
        Outcome<StartSigningResult> start = call(callback -> controller.startSigning("Pay 10 EUR", callback));
        assertEquals(Purpose.SIGNING, start.value().getPurpose());
        assertArrayEquals(utf8("Pay 10 EUR"), start.value().getContent().getData());
        // finishSigning takes the PIN and an extra string; the test passes only if the server
        // accepts the signature.
        call(callback -> controller.finishSigning(PIN, "to Alice", callback)).value();
    }

    @Test
    public void authenticationOrSigningFollowsServerSession() {
        controller.setSigningEnabled(true);
        controller.setSigningKeySize(1024);
        activate();
        Outcome<StartAuthenticationResult> start = call(callback -> controller.startAuthenticationOrSigning("Log in", callback));
        // When the server has no session open, the combined call falls back to authentication.
        assertEquals(Purpose.AUTHENTICATION, start.value().getPurpose());
        call(callback -> controller.finishAuthentication(PIN, callback)).value();

        // The server opens a session for this registration with the argument 2 and the text to
        // sign, and the combined call then reports SIGNING with that text as its data.
        server.openSession(controller.getRegistrationId().toString(), 2, "Pay 10 EUR");
        start = call(callback -> controller.startAuthenticationOrSigning("Log in", callback));
        assertEquals(Purpose.SIGNING, start.value().getPurpose());
        assertArrayEquals(utf8("Pay 10 EUR"), start.value().getContent().getData());
        call(callback -> controller.finishSigning(PIN, callback)).value();

        // A plain authentication after it takes no signing session.
        server.openSession(controller.getRegistrationId().toString(), 2, "Pay 20 EUR");
        // Only the fact that some error arrives is checked, not its type.
        assertNotNull(call(callback -> controller.startAuthentication("Log in", callback)).error());
    }

    /**
     * Context data is compared as raw bytes, so expected texts are encoded as UTF-8.
     */
    private static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
