package com.ixlevan.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixlevan.encap.android.client.api.AndroidControllerFactory;
import com.ixlevan.encap.android.client.api.AsyncCallback;
import com.ixlevan.encap.android.client.api.Controller;
import com.ixlevan.stub.StandInServer;

import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An app's use of the library, step by step, against the stand-in server: load config, activation,
 * authentication, signing and deactivation. Run it with the command in the README; it prints each result.
 */
@RunWith(RobolectricTestRunner.class)
public class ControllerExample {

    @Test
    public void run() throws Exception {
        // The code registered with the server here is the same one passed to startActivation
        // below.
        StandInServer.Settings settings = new StandInServer.Settings().codes("12345678");
        StandInServer server = StandInServer.start(settings);
        try {
            Controller controller = AndroidControllerFactory.getInstance(RuntimeEnvironment.getApplication());
            controller.setServerUrl(server.url());
            controller.setApplicationId("com.example.app");
            controller.setSigningEnabled(true);
            step("loadConfig", callback -> controller.loadConfig(callback));
            step("startActivation", callback -> controller.startActivation("12345678", callback));
            step("finishActivation", callback -> controller.finishActivation("1234", callback));
            System.out.println("isActivated: " + controller.isActivated() + ", registration id: "
                    + controller.getRegistrationId());
            step("startAuthentication", callback -> controller.startAuthentication("Log in to the bank", callback));
            step("finishAuthentication", callback -> controller.finishAuthentication("1234", callback));
            step("startSigning", callback -> controller.startSigning("Pay 100 EUR to Alice", callback));
            step("finishSigning", callback -> controller.finishSigning("1234", callback));
            step("deactivate", callback -> controller.deactivate(callback));
            System.out.println("isActivated: " + controller.isActivated());
        } finally {
            server.stop();
        }
    }

    /** Calls the controller and prints what its callback gets, waiting on the main looper as an app's UI would. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static void step(String name, Consumer<AsyncCallback> call) throws InterruptedException {
        // A one-element array lets the anonymous callback store its result; null means no callback
        // has arrived yet.
        Object[] outcome = new Object[1];
        call.accept(new AsyncCallback() {
            public void onSuccess(Object result) {
                outcome[0] = "OK " + result;
            }

            public void onFailure(Throwable caught) {
                outcome[0] = "FAILED " + caught;
            }
        });
        // Waits up to 2000 rounds of 5 ms each, about 10 seconds plus idling time; if no callback
        // comes, outcome stays null and the step prints "null".
        for (int i = 0; i < 2000 && outcome[0] == null; i++) {
            // Runs whatever has been posted to the main looper, so callbacks delivered on the main
            // thread get to run while this thread waits.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        System.out.println(name + ": " + outcome[0]);
    }
}
