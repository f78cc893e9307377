/*
 * Sets up each controller test with a fresh local test server whose settings accept CODE, a PIN of
 * PIN's length and APP_ID. It then gets a controller built as on a new process start and points it
 * at that server. newController clears static singletons by reflection and then points three
 * storage holders at LicenseManager's storage, which works only after getInstance has created it.
 * call and Outcome turn the controller's asynchronous callbacks into blocking calls by pumping the
 * Robolectric main looper until a callback arrives.
 */
package com.ixlevan;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixlevan.encap.android.client.api.AndroidControllerFactory;
import com.ixlevan.encap.android.client.api.AsyncCallback;
import com.ixlevan.encap.android.client.api.Controller;
import com.ixlevan.encap.android.client.api.exception.ErrorCode;
import com.ixlevan.encap.android.client.api.exception.ErrorCodeException;
import com.ixlevan.stub.StandInServer;

import java.lang.reflect.Field;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the stand-in server and gets the controller the way an app does, from a fresh process state.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ControllerTestBase {
    protected static final String APP_ID = "com.example.app";
    protected static final String CODE = "12345678";
    protected static final String PIN = "1234";
    protected StandInServer server;
    protected StandInServer.Settings settings;
    protected Controller controller;

    /**
     * Builds the server settings before the server starts; tests can still change the object later
     * through the settings field.
     */
    protected StandInServer.Settings settings() {
        StandInServer.Settings settings = new StandInServer.Settings();
        settings.codes.add(CODE);
        settings.pinLength = PIN.length();
        settings.applicationId = APP_ID;
        return settings;
    }

    @Before
    public void startServerAndController() throws Exception {
        settings = settings();
        server = StandInServer.start(settings);
        controller = newController();
        // Only the set-up sets the server URL and application id, so a controller from a later
        // newController call has neither.
        controller.setServerUrl(server.url());
        controller.setApplicationId(APP_ID);
    }

    /** The controller of a new process: the singletons of the last one hold its storage. */
    protected static Controller newController() throws Exception {
        // The factory's instance and the three LicenseManager statics are cleared so that the next
        // getInstance builds everything anew; each name must match a declared field exactly, or
        // getDeclaredField throws NoSuchFieldException.
        setStatic(AndroidControllerFactory.class, "instance", null);
        setStatic(LicenseManager.class, "manager", null);
        setStatic(LicenseManager.class, "primaryInstance", null);
        setStatic(LicenseManager.class, "secondaryInstance", null);
        Controller controller = AndroidControllerFactory.getInstance(RuntimeEnvironment.getApplication());
        // These holders are pointed at the storage LicenseManager holds now; otherwise they would
        // keep the storage of the controller built before.
        KeyHolder.instance.session = LicenseManager.getStorage();
        DecryptionHelper.instance.session = LicenseManager.getStorage();
        PrivateKeyStore.INSTANCE.storage = LicenseManager.getStorage();
        return controller;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * setAccessible lets the test write private static fields, and the null target passed to
     * Field.set is what makes this a static write.
     */
    private static void setStatic(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the call and waits until its callback has been called. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected static <T> Outcome<T> call(Consumer<AsyncCallback> action) {
        // The action receives the outcome as its callback, and await then blocks until onSuccess
        // or onFailure has run.
        Outcome<T> outcome = new Outcome<>();
        action.accept(outcome);
        outcome.await();
        return outcome;
    }

    /** Activates with the known code and PIN. */
    protected void activate() {
        call(callback -> controller.startActivation(CODE, callback)).value();
        call(callback -> controller.finishActivation(PIN, callback)).value();
    }

    protected static final class Outcome<T> implements AsyncCallback<T> {
        /**
         * The fields are volatile because a callback may run on another thread than the one
         * polling in await.
         */
        private volatile boolean done;
        private volatile T result;
        private volatile Throwable error;

        public void onSuccess(T result) {
            this.result = result;
            done = true;
        }

        public void onFailure(Throwable caught) {
            error = caught;
            done = true;
        }

        void await() {
            // Polls for up to 20 seconds, idling the main looper so that callbacks posted to it
            // run and sleeping 5 ms between checks; on a timeout the assertion fails with the
            // message no callback.
            long end = System.currentTimeMillis() + 20000;
            while (!done && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
            assertTrue("no callback", done);
        }

        T value() {
            // Fails with the error's text as its message if the call failed, so value is read only
            // where success is expected.
            assertNull(String.valueOf(error), error);
            return result;
        }

        ErrorCode errorCode() {
            // Fails unless the error is an ErrorCodeException, and then returns its code.
            assertTrue(String.valueOf(error), error instanceof ErrorCodeException);
            return ((ErrorCodeException) error).getErrorCode();
        }

        /**
         * Returns null after a success.
         */
        Throwable error() {
            return error;
        }
    }
}
