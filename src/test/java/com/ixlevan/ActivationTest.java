/*
 * Drives the controller end to end against a local test server that ControllerTestBase starts
 * afresh for each test, covering config loading, activation and deactivation, cancelling, refused
 * concurrent calls, client-only activation, connection settings and the integrity check of stored
 * data. Each test gets a controller built from a reset process state, so no registration carries
 * over between tests. Within a test, calls run one after another through call, which blocks until
 * the callback has fired.
 */
package com.ixlevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ixlevan.encap.android.client.api.AndroidControllerFactory;
import com.ixlevan.encap.android.client.api.AsyncCallback;
import com.ixlevan.encap.android.client.api.InputType;
import com.ixlevan.encap.android.client.api.LoadConfigResult;
import com.ixlevan.encap.android.client.api.StartActivationResult;
import com.ixlevan.encap.android.client.api.exception.ActivationCodeVerificationException;
import com.ixlevan.encap.android.client.api.exception.ErrorCode;
import com.ixlevan.encap.android.client.api.exception.ErrorCodeException;
import com.ixlevan.encap.android.client.api.exception.InputFormatException;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The controller, its config, activation, deactivation, cancel, connection
 * settings and state, against the stand-in server.
 */
public class ActivationTest extends ControllerTestBase {

    @Test
    public void factoryGivesOneSharedControllerImpl() throws Exception {
        // The set-up cleared the factory's singleton before creating this controller, so a further
        // getInstance on the same application must hand back that very object rather than build
        // another.
        assertTrue(controller instanceof ControllerImpl);
        assertSame(controller, AndroidControllerFactory.getInstance(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void loadConfigGivesActivationCodeLengthAndType() {
        LoadConfigResult config = ControllerTestBase.<LoadConfigResult>call(callback -> controller.loadConfig(callback)).value();
        // The server settings accept CODE as their only activation code, so the reported length is
        // expected to equal its eight characters.
        assertEquals(CODE.length(), config.getActivationCodeLength());
        assertEquals(InputType.NUMERIC, config.getActivationCodeInputType());
    }

    @Test
    public void loadConfigWithoutServerUrlFails() throws Exception {
        // Only the set-up calls setServerUrl, so a controller made here has no server URL and
        // loadConfig must report an ErrorCodeException through its callback instead of throwing.
        controller = newController();
        assertTrue(ControllerTestBase.<LoadConfigResult>call(callback -> controller.loadConfig(callback)).error() instanceof ErrorCodeException);
    }

    @Test
    public void errorFromAHandlerDuringLoadConfigReachesItsCallback() throws Exception {
        // The 300 ms reply delay keeps loadConfig waiting, so the error event below is dispatched
        // while that call is still pending.
        settings.replyDelayMillis = 300;
        Outcome<LoadConfigResult> outcome = new Outcome<>();
        controller.loadConfig(outcome);
        ((ControllerImpl) controller).execute(new Command[]{new ErrorEvent(new CodedException(6, "late"))});
        outcome.await();
        assertEquals(ErrorCode.clientErrorConnectionTimeout, outcome.errorCode());
    }

    @Test
    public void activationStoresRegistrationAndDeactivationWipesIt() {
        assertFalse(controller.isActivated());
        StartActivationResult start = ControllerTestBase.<StartActivationResult>call(callback -> controller.startActivation(CODE, callback)).value();
        assertEquals(PIN.length(), start.getPinCodeLength());
        assertEquals(InputType.NUMERIC, start.getPinCodeType());
        // Between start and finish activation no call is waiting for a reply, and the test expects
        // isOperationInProgress to be false then; it is true only while a reply is pending, as
        // secondCallWhileOneRunsIsRefused shows.
        assertFalse(controller.isOperationInProgress());
        call(callback -> controller.finishActivation(PIN, callback)).value();
        assertTrue(controller.isActivated());
        // Activation is checked on both ends: the controller reports it, and the server knows the
        // registration id the controller holds.
        assertTrue(server.isActivated(controller.getRegistrationId().toString()));

        call(callback -> controller.deactivate(callback)).value();
        assertFalse(controller.isActivated());
        // After deactivation the registration id is not null but prints as an empty string.
        assertEquals("", controller.getRegistrationId().toString());
        // A finished session does not block the next activation.
        settings.codes.add("87654321");
        call(callback -> controller.startActivation("87654321", callback)).value();
    }

    @Test
    public void cancelledActivationStartsAgainWithTheSameCode() {
        call(callback -> controller.startActivation(CODE, callback)).value();
        // cancelSession closes the open activation session, and the server is expected to accept
        // CODE again afterwards and finish the activation with it.
        call(callback -> controller.cancelSession(callback)).value();
        assertFalse(controller.isOperationInProgress());
        call(callback -> controller.startActivation(CODE, callback)).value();
        call(callback -> controller.finishActivation(PIN, callback)).value();
        assertTrue(server.isActivated(controller.getRegistrationId().toString()));
    }

    @Test
    public void activationLeftOnAnActivatedDeviceDoesNotBlockDeactivation() {
        // activate has already finished a registration; the activation started next is left open
        // and deactivate must still succeed and clear the registration.
        activate();
        settings.codes.add("87654321");
        call(callback -> controller.startActivation("87654321", callback)).value();
        call(callback -> controller.deactivate(callback)).value();
        assertFalse(controller.isActivated());
        assertEquals("", controller.getRegistrationId().toString());
        // The code from the abandoned activation still works after deactivation and ends in a new
        // registration.
        call(callback -> controller.startActivation("87654321", callback)).value();
        call(callback -> controller.finishActivation(PIN, callback)).value();
        assertTrue(controller.isActivated());
    }

    @Test
    public void activationMistakes() {
        // An empty code fails as clientErrorUnexpected, while a well-formed code the server does
        // not know comes back as ActivationCodeVerificationException with
        // serverErrorIncorrectActivationCode.
        assertEquals(ErrorCode.clientErrorUnexpected,
                call(callback -> controller.startActivation("", callback)).errorCode());
        Outcome<StartActivationResult> unknown = call(callback -> controller.startActivation("99999999", callback));
        assertTrue(unknown.error() instanceof ActivationCodeVerificationException);
        assertEquals(ErrorCode.serverErrorIncorrectActivationCode, unknown.errorCode());

        call(callback -> controller.startActivation(CODE, callback)).value();
        // A two-character PIN, shorter than the four the server expects, fails with
        // InputFormatException.
        assertTrue(call(callback -> controller.finishActivation("12", callback)).error() instanceof InputFormatException);
        // The session waits for a PIN of the right length.
        call(callback -> controller.finishActivation(PIN, callback)).value();
        assertTrue(controller.isActivated());
    }

    @Test
    public void secondCallWhileOneRunsIsRefused() {
        // The 500 ms reply delay keeps the first start in flight, so isOperationInProgress is true
        // and a second start is refused with clientErrorOperationInProgress.
        settings.replyDelayMillis = 500;
        Outcome<StartActivationResult> first = new Outcome<>();
        controller.startActivation(CODE, first);
        assertTrue(controller.isOperationInProgress());
        assertEquals(ErrorCode.clientErrorOperationInProgress,
                call(callback -> controller.startActivation(CODE, callback)).errorCode());
        // The first call is still awaited and must succeed, showing that the refused second call
        // did not disturb it.
        first.await();
        first.value();
    }

    @Test
    public void clientOnlyActivationNeedsNoCodeAndRefusesOne() {
        // Both the server setting and the controller flag are turned on; in this mode a supplied
        // code is refused and a null code starts activation.
        settings.clientOnlyAllowed = true;
        controller.setClientOnly(true);
        assertEquals(ErrorCode.clientErrorUnexpected,
                call(callback -> controller.startActivation(CODE, callback)).errorCode());
        call(callback -> controller.startActivation(null, callback)).value();
        call(callback -> controller.finishActivation(PIN, callback)).value();
        assertTrue(controller.isActivated());
    }

    @Test
    public void cancelSessionReachesServer() {
        activate();
        assertNotNull(call(callback -> controller.cancelSession(callback)).value());
    }

    @Test
    public void wrongApiKeyWrongApplicationIdAndSlowServerFail() {
        // Each setting is made wrong in turn and then restored, so each failure has one cause: the
        // API key, then the application id, then a 1500 ms server delay against a 300 ms
        // connection timeout.
        settings.apiKey = "right";
        controller.setApiKey("wrong");
        assertEquals(ErrorCode.serverErrorApiKeyVerificationFailed,
                ControllerTestBase.<LoadConfigResult>call(callback -> controller.loadConfig(callback)).errorCode());
        controller.setApiKey("right");
        controller.setApplicationId("com.example.other");
        assertEquals(ErrorCode.serverErrorApplicationIdMismatch,
                ControllerTestBase.<LoadConfigResult>call(callback -> controller.loadConfig(callback)).errorCode());
        controller.setApplicationId(APP_ID);
        settings.replyDelayMillis = 1500;
        controller.setConnectionTimeout(300);
        assertEquals(ErrorCode.clientErrorConnectionTimeout,
                call(callback -> controller.startActivation(CODE, callback)).errorCode());
    }

    @Test
    public void tamperedStoredDataFailsIntegrityCheck() throws Exception {
        activate();
        // Writes into StringStore under APP_ID directly, bypassing the controller, so the stored
        // data no longer matches what the controller wrote.
        StringStore.INSTANCE.setString("forged", "", APP_ID);
        try {
            newController();
            // Reached only if building the next controller accepted the altered storage.
            throw new AssertionError("tampered data accepted");
        } catch (ErrorCodeException expected) {
            assertEquals(ErrorCode.clientErrorIntegrity, expected.getErrorCode());
        }
    }
}
