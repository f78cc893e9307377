/*
 * Drives the controller from ControllerTestBase against its server in four flows. The logging
 * controller must keep secrets out of its log, push URLs must parse into PushMessages, and a
 * server-opened push session must be joined by startAuthentication. Public key pinning must accept
 * the server's own pin and reject a pin for any other key. Results come back through the base
 * class's call helper, where value() yields the result and errorCode() yields the failure code.
 */
package com.ixlevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixlevan.encap.android.client.api.AndroidLoggingControllerFactory;
import com.ixlevan.encap.android.client.api.Controller;
import com.ixlevan.encap.android.client.api.LoadConfigResult;
import com.ixlevan.encap.android.client.api.PushMessage;
import com.ixlevan.encap.android.client.api.PushMessageFactory;
import com.ixlevan.encap.android.client.api.StartActivationResult;
import com.ixlevan.encap.android.client.api.StartAuthenticationResult;
import com.ixlevan.encap.android.client.api.exception.CommunicationException;
import com.ixlevan.encap.android.client.api.exception.ErrorCode;
import com.ixlevan.stub.StandInServer;

import java.lang.reflect.Field;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The logging controller, push messages and public key pinning.
 */
public class PushAndPinningTest extends ControllerTestBase {

    @Test
    public void loggingControllerLogsSecretsOnlyByLengthAndPassesResultsOn() throws Exception {
        // The factory keeps its controller in a static field named instance. Clearing it by
        // reflection makes getInstance build a new logging controller for this test's application
        // instead of reusing one from an earlier test.
        Field instance = AndroidLoggingControllerFactory.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Controller logging = AndroidLoggingControllerFactory.getInstance(RuntimeEnvironment.getApplication());
        List<String> lines = new ArrayList<>();
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                lines.add(record.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        };
        // The handler is attached before any call so it captures what the logging controller
        // writes. The finally block removes it so later tests do not keep adding to this list.
        Logger.getLogger("Encap").addHandler(handler);
        try {
            logging.setApiKey("not-checked");
            StartActivationResult start = ControllerTestBase.<StartActivationResult>call(
                    callback -> logging.startActivation(CODE, callback)).value();
            assertEquals(PIN.length(), start.getPinCodeLength());
            call(callback -> logging.finishActivation(PIN, callback)).value();
            assertTrue(logging.isActivated());
        } finally {
            Logger.getLogger("Encap").removeHandler(handler);
        }
        String log = String.join("\n", lines);
        // Secrets may appear only as lengths. The API key "not-checked" has 11 characters and the
        // PIN has 4, and a third value must be logged as .length=8.
        assertTrue(log, log.contains("apiKey.length=11") && log.contains("pin.length=4") && log.contains(".length=8"));
        // The PIN is searched for as "(" + PIN because the bare four digits could match by chance
        // inside other logged text.
        assertFalse(log.contains(CODE) || log.contains("not-checked") || log.contains("(" + PIN));
    }

    @Test
    public void pushUrlsAreRead() throws Exception {
        // The path gives the message kind (start or intermediate) and the purpose (signing,
        // authentication or activation). The session query parameter gives the push session id.
        PushMessage start = PushMessageFactory.createFromUrl("https://push.example/start/signing?session=abc");
        assertTrue(start.isStartMessage() && start.isSigningMessage() && !start.isAuthenticationMessage());
        assertEquals("abc", start.getPushSessionId());
        PushMessage intermediate = PushMessageFactory.createFromUrl("https://push.example/intermediate/activation?session=x");
        assertTrue(!intermediate.isStartMessage() && intermediate.isActivationMessage());
        assertEquals("push.example", new ParsedUrl("https://push.example").host);
        try {
            PushMessageFactory.createFromUrl("push.example/start/signing?session=abc");
            fail("a URL without :// was read");
        } catch (URISyntaxException expected) {
        }
    }

    @Test
    public void pushedSessionIsJoinedAndPushIdsReachTheServer() throws Exception {
        // The push id is set before activation so that registration sends it. The server then
        // returns it for the new registration id.
        controller.setPushRegistrationId("device-token");
        activate();
        String registration = controller.getRegistrationId().toString();
        assertEquals("device-token", server.pushRegistrationId(registration));
        // An id the server never issued is refused with serverErrorIncorrectPush, which shows that
        // startAuthentication forwards the id.
        controller.setPushSessionId("unknown");
        assertEquals(ErrorCode.serverErrorIncorrectPush, ControllerTestBase.<StartAuthenticationResult>call(
                callback -> controller.startAuthentication(callback)).errorCode());

        // openSession leaves a pending authentication (purpose 1) with the context "Log in" and
        // returns its start URL. Passing that session id makes the next start join it and return
        // its context.
        PushMessage push = PushMessageFactory.createFromUrl(server.openSession(registration, 1, "Log in"));
        controller.setPushSessionId(push.getPushSessionId());
        StartAuthenticationResult start = ControllerTestBase.<StartAuthenticationResult>call(
                callback -> controller.startAuthentication(callback)).value();
        assertEquals("Log in", new String(start.getContextContent(), StandardCharsets.UTF_8));
        PushMessage intermediate = PushMessageFactory.createFromUrl(server.pushIntermediate(registration));
        assertFalse(intermediate.isStartMessage());
        // The intermediate push carries a new id for the open session, and finish checks any id it
        // is sent against this one.
        controller.setIntermediatePushSessionId(intermediate.getPushSessionId());
        call(callback -> controller.finishAuthentication(PIN, callback)).value();
    }

    @Test
    public void publicKeyPinning() throws Exception {
        // pin() hashes the server certificate's own public key, so loadConfig succeeds. A
        // well-formed pin for a different key fails with clientErrorSecureConnectionCheckFailed.
        controller.setPublicKeyHashes(new String[]{StandInServer.pin()});
        ControllerTestBase.<LoadConfigResult>call(callback -> controller.loadConfig(callback)).value();
        controller.setPublicKeyHashes(new String[]{"sha256/AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA="});
        assertEquals(ErrorCode.clientErrorSecureConnectionCheckFailed,
                ControllerTestBase.<LoadConfigResult>call(callback -> controller.loadConfig(callback)).errorCode());
        try {
            // A pin without an algorithm prefix is refused as a configuration error when it is
            // set, not when a connection is made.
            controller.setPublicKeyHashes(new String[]{"no-algorithm"});
            fail("a malformed pin was taken");
        } catch (CommunicationException expected) {
            assertEquals(ErrorCode.clientErrorConfiguration, expected.getErrorCode());
        }
    }
}
