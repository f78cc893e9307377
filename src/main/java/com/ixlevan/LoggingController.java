/*
 * Wraps another Controller and logs every call at INFO to the shared "Encap" logger before
 * forwarding it unchanged. The asynchronous operations pass the delegate a fresh anonymous
 * AsyncCallback. That callback logs the result or failure, prints any failure's stack trace, and
 * then hands the same value to the caller's callback. Getters call the delegate first and log what
 * it returned. PIN, API key and activation code go through describeArgument, so only their length
 * reaches the log. Other strings such as customData, signingData and push ids are logged as given.
 */
package com.ixlevan;

import com.ixlevan.encap.android.client.api.AsyncCallback;
import com.ixlevan.encap.android.client.api.CancelSessionResult;
import com.ixlevan.encap.android.client.api.Controller;
import com.ixlevan.encap.android.client.api.DeactivateResult;
import com.ixlevan.encap.android.client.api.FinishActivationResult;
import com.ixlevan.encap.android.client.api.FinishAuthenticationResult;
import com.ixlevan.encap.android.client.api.FinishSigningResult;
import com.ixlevan.encap.android.client.api.LoadConfigResult;
import com.ixlevan.encap.android.client.api.StartActivationResult;
import com.ixlevan.encap.android.client.api.StartAuthenticationResult;
import com.ixlevan.encap.android.client.api.StartSigningResult;
import com.ixlevan.encap.android.client.api.exception.CommunicationException;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class LoggingController implements Controller {
    /**
     * A single static logger is shared by this class and every wrapped callback, so all of its
     * output appears under one logger name at INFO level.
     */
    static final Logger logger = Logger.getLogger("Encap");
    /**
     * The delegate receives every call, and its own callbacks are always wrappers created here,
     * never the caller's originals.
     */
    private final Controller delegate;
    
	/**
	 * The delegate's toString is logged before the field is assigned; the constructor does not
	 * check the delegate for null.
	 */
	public LoggingController(Controller delegate) {
		String description = new StringBuilder("LoggingControllerImpl(").append(delegate).append(")").toString();
        logger.log(Level.INFO, description);
		this.delegate = delegate;
	}

	public final void setClientOnly(final boolean clientOnly) {
        String description = new StringBuilder("setClientOnly(").append(clientOnly).append(")").toString();
        logger.log(Level.INFO, description);
        delegate.setClientOnly(clientOnly);
    }

    public final void setServerUrl(CharSequence serverUrl) {
        // The cast selects append(Object), so the whole value's toString is logged; a null URL
        // appears as "null".
        String description = new StringBuilder("setServerUrl(").append((Object) serverUrl).append(")").toString();
        logger.log(Level.INFO, description);
        delegate.setServerUrl(serverUrl);
    }

    public final void setApplicationId(CharSequence applicationId) {
        String description = new StringBuilder("setApplicationId(").append((Object) applicationId).append(")").toString();
        logger.log(Level.INFO, description);
        delegate.setApplicationId(applicationId);
    }

    /**
     * Every asynchronous method follows this pattern: log the call with the caller's callback,
     * then pass the delegate a wrapper that logs the outcome before forwarding it to that
     * callback.
     */
    public final void cancelSession(final AsyncCallback<CancelSessionResult> callback) {
        String description = new StringBuilder("cancelSession(").append(callback).append(")").toString();
        logger.log(Level.INFO, description);
        delegate.cancelSession(new AsyncCallback<CancelSessionResult>() {
            public final void onFailure(Throwable e) {
                // Writes "(null)" for a missing callback instead of StringBuilder's "null", with
                // the result or exception appended through its toString.
                String description = (callback == null ? "(null)" : callback) + ".onFailure(" + e + ")";
                logger.log(Level.INFO, description);
                // The stack trace goes to standard error through printStackTrace, in addition to
                // the INFO line above, so failures show in both places.
                e.printStackTrace();
                callback.onFailure(e);
            }

            public final void onSuccess(CancelSessionResult cancelSessionResult) {
                String description = (callback == null ? "(null)" : callback) + ".onSuccess(" + cancelSessionResult + ")";
                logger.log(Level.INFO, description);
                callback.onSuccess(cancelSessionResult);
            }
        });
    }

    public final void loadConfig(final AsyncCallback<LoadConfigResult> callback) {
        String description = new StringBuilder("loadConfig(").append(callback).append(")").toString();
        logger.log(Level.INFO, description);
        delegate.loadConfig(new AsyncCallback<LoadConfigResult>() {
            public final void onFailure(Throwable e) {
                String description = (callback == null ? "(null)" : callback) + ".onFailure(" + e + ")";
                logger.log(Level.INFO, description);
                e.printStackTrace();
                callback.onFailure(e);
            }

            public final void onSuccess(LoadConfigResult loadConfigResult) {
                String description = (callback == null ? "(null)" : callback) + ".onSuccess(" + loadConfigResult + ")";
                logger.log(Level.INFO, description);
                callback.onSuccess(loadConfigResult);
            }
        });
    }

    public final void startActivation(CharSequence activationCode, final AsyncCallback<StartActivationResult> callback) {
        // The activation code is passed through describeArgument under a name built by
        // decodeString. Only its length is logged, for example "<name>.length=8".
        String description = new StringBuilder("startActivation(").append(describeArgument(decodeString(0, 0, 0), activationCode)).append(", ").append(callback).append(")").toString();
        logger.log(Level.INFO, description);
        delegate.startActivation(activationCode, new AsyncCallback<StartActivationResult>() {
            public final void onFailure(Throwable e) {
                String description = (callback == null ? "(null)" : callback) + ".onFailure(" + e + ")";
                logger.log(Level.INFO, description);
                e.printStackTrace();
                callback.onFailure(e);
            }

            public final void onSuccess(StartActivationResult startActivationResult) {
                String description = (callback == null ? "(null)" : callback) + ".onSuccess(" + startActivationResult + ")";
                logger.log(Level.INFO, description);
                callback.onSuccess(startActivationResult);
            }
        });
    }

    public final void finishActivation(final CharSequence pin, final AsyncCallback<FinishActivationResult> callback) {
        // The PIN is reduced to its length: "1234" logs as "finishActivation(pin.length=4,
        // <callback>)", and a null PIN logs as "pin(null)".
        String description = new StringBuilder("finishActivation(").append(describeArgument("pin", pin)).append(", ").append(callback).append(")").toString();
        logger.log(Level.INFO, description);
        delegate.finishActivation(pin, new AsyncCallback<FinishActivationResult>() {
            public final void onFailure(Throwable e) {
                String description = (callback == null ? "(null)" : callback) + ".onFailure(" + e + ")";
                logger.log(Level.INFO, description);
                e.printStackTrace();
                callback.onFailure(e);
            }

            public final void onSuccess(FinishActivationResult finishActivationResult) {
                String description = (callback == null ? "(null)" : callback) + ".onSuccess(" + finishActivationResult + ")";
                logger.log(Level.INFO, description);
                callback.onSuccess(finishActivationResult);
            }
        });
    }

    public final void deactivate(final AsyncCallback<DeactivateResult> callback) {
        // The log text uses "deActivate(" although the method is deactivate, so a search of the
        // log must use that spelling.
        String description = new StringBuilder("deActivate(").append(callback).append(")").toString();
        logger.log(Level.INFO, description);
        delegate.deactivate(new AsyncCallback<DeactivateResult>() {
            public final void onFailure(Throwable e) {
                String description = (callback == null ? "(null)" : callback) + ".onFailure(" + e + ")";
                logger.log(Level.INFO, description);
                e.printStackTrace();
                callback.onFailure(e);
            }

            public final void onSuccess(DeactivateResult deActivateResult) {
                String description = (callback == null ? "(null)" : callback) + ".onSuccess(" + deActivateResult + ")";
                logger.log(Level.INFO, description);
                callback.onSuccess(deActivateResult);
            }
        });
    }

    public final void startAuthentication(AsyncCallback<StartAuthenticationResult> callback) {
        // Routes through the two-argument form with null customData. The call is logged once, as
        // "startAuthentication(null, ...)", and the delegate always receives the two-argument
        // variant.
        startAuthentication(null, callback);
    }

    public final void startAuthentication(String customData, final AsyncCallback<StartAuthenticationResult> callback) {
        String description = new StringBuilder("startAuthentication(").append(customData).append(", ").append(callback).append(")").toString();
        logger.log(Level.INFO, description);
        delegate.startAuthentication(customData, new AsyncCallback<StartAuthenticationResult>() {
            public final void onFailure(Throwable e) {
                String description = (callback == null ? "(null)" : callback) + ".onFailure(" + e + ")";
                logger.log(Level.INFO, description);
                e.printStackTrace();
                callback.onFailure(e);
            }

            public final void onSuccess(StartAuthenticationResult startAuthenticationResult) {
                String description = (callback == null ? "(null)" : callback) + ".onSuccess(" + startAuthenticationResult + ")";
                logger.log(Level.INFO, description);
                callback.onSuccess(startAuthenticationResult);
            }
        });
    }

    public final void finishAuthentication(CharSequence pin, final AsyncCallback<FinishAuthenticationResult> callback) {
        // Forwards with null behavioData; because the longer form omits that argument from the log
        // when it is null, the log shows only the PIN length and callback.
        finishAuthentication(pin, null, callback);
    }

    public final void finishAuthentication(final CharSequence pin, String behavioData, final AsyncCallback<FinishAuthenticationResult> callback) {
        // The ", behavioData" segment is added only when it is non-null, and the value is logged
        // verbatim, unlike the PIN.
        String description = new StringBuilder("finishAuthentication(").append(describeArgument("pin", pin)).append(behavioData != null ? new StringBuilder(", ").append(behavioData).toString() : "").append(", ").append(callback).append(")").toString();
        logger.log(Level.INFO, description);
        delegate.finishAuthentication(pin, behavioData, new AsyncCallback<FinishAuthenticationResult>() {
            public final void onFailure(Throwable e) {
                String description = (callback == null ? "(null)" : callback) + ".onFailure(" + e + ")";
                logger.log(Level.INFO, description);
                e.printStackTrace();
                callback.onFailure(e);
            }

            public final void onSuccess(FinishAuthenticationResult finishAuthenticationResult) {
                String description = (callback == null ? "(null)" : callback) + ".onSuccess(" + finishAuthenticationResult + ")";
                logger.log(Level.INFO, description);
                callback.onSuccess(finishAuthenticationResult);
            }
        });
    }

    public final void startSigning(String signingData, final AsyncCallback<StartSigningResult> callback) {
        // signingData is logged in full, so the log holds the complete data that was passed for
        // signing.
        String description = new StringBuilder("startSigning(").append(signingData).append(", ").append(callback).append(")").toString();
        logger.log(Level.INFO, description);
        delegate.startSigning(signingData, new AsyncCallback<StartSigningResult>() {
            public final void onFailure(Throwable e) {
                String description = (callback == null ? "(null)" : callback) + ".onFailure(" + e + ")";
                logger.log(Level.INFO, description);
                e.printStackTrace();
                callback.onFailure(e);
            }

            public final void onSuccess(StartSigningResult startSigningResult) {
                String description = (callback == null ? "(null)" : callback) + ".onSuccess(" + startSigningResult + ")";
                logger.log(Level.INFO, description);
                callback.onSuccess(startSigningResult);
            }
        });
    }

    public final void finishSigning(CharSequence pinCode, final AsyncCallback<FinishSigningResult> callback) {
        // Same routing as finishAuthentication: null behavioData, one log line from the
        // three-argument form.
        finishSigning(pinCode, null, callback);
    }

    public final void finishSigning(final CharSequence pin, String behavioData, final AsyncCallback<FinishSigningResult> callback) {
        String description = new StringBuilder("finishSigning(").append(describeArgument("pin", pin)).append(behavioData != null ? new StringBuilder(", ").append(behavioData).toString() : "").append(", ").append(callback).append(")").toString();
        logger.log(Level.INFO, description);
        delegate.finishSigning(pin, behavioData, new AsyncCallback<FinishSigningResult>() {
            public final void onFailure(Throwable e) {
                String description = (callback == null ? "(null)" : callback) + ".onFailure(" + e + ")";
                logger.log(Level.INFO, description);
                e.printStackTrace();
                callback.onFailure(e);
            }

            public final void onSuccess(FinishSigningResult finishSigningResult) {
                String description = (callback == null ? "(null)" : callback) + ".onSuccess(" + finishSigningResult + ")";
                logger.log(Level.INFO, description);
                callback.onSuccess(finishSigningResult);
            }
        });
    }

    public final void startAuthenticationOrSigning(String customData, final AsyncCallback<StartAuthenticationResult> callback) {
        String description = new StringBuilder("startAuthenticationOrSigning(").append(customData).append(", ").append(callback).append(")").toString();
        logger.log(Level.INFO, description);
        // Reuses the StartAuthenticationResult callback type, so the wrapper logs and forwards the
        // same kind of result as startAuthentication.
        delegate.startAuthenticationOrSigning(customData, new AsyncCallback<StartAuthenticationResult>() {
            public final void onFailure(Throwable e) {
                String description = (callback == null ? "(null)" : callback) + ".onFailure(" + e + ")";
                logger.log(Level.INFO, description);
                e.printStackTrace();
                callback.onFailure(e);
            }

            public final void onSuccess(StartAuthenticationResult startAuthenticationResult) {
                String description = (callback == null ? "(null)" : callback) + ".onSuccess(" + startAuthenticationResult + ")";
                logger.log(Level.INFO, description);
                callback.onSuccess(startAuthenticationResult);
            }
        });
    }

    public final CharSequence getRegistrationId() {
        // The delegate is queried before logging, so the line records the value actually returned.
        // If the delegate throws, nothing is logged.
        CharSequence result = delegate.getRegistrationId();
        String description = new StringBuilder("getRegistrationId(): ").append((Object) result).toString();
        logger.log(Level.INFO, description);
        return result;
    }

    public final boolean isOperationInProgress() {
        boolean result = delegate.isOperationInProgress();
        String description = new StringBuilder("isOperationInProgress(): ").append(result).toString();
        logger.log(Level.INFO, description);
        return result;
    }

    public final boolean isActivated() {
        boolean result = delegate.isActivated();
        String description = new StringBuilder("isActivated(): ").append(result).toString();
        logger.log(Level.INFO, description);
        return result;
    }

    public final void setApiKey(CharSequence apiKey) {
        // The API key is masked like the PIN: a 32-character key logs as
        // "setApiKey(apiKey.length=32)".
        String description = new StringBuilder("setApiKey(").append(describeArgument("apiKey", apiKey)).append(")").toString();
        logger.log(Level.INFO, description);
        delegate.setApiKey(apiKey);
    }

    public final void setPublicKeyHashes(String[] publicKeys) throws CommunicationException {
        // Arrays.toString lists every hash and prints "null" for a null array. A
        // CommunicationException from the delegate propagates after this line has already been
        // logged.
        String description = new StringBuilder("setPublicKeyHashes(").append(Arrays.toString(publicKeys)).append(")").toString();
        logger.log(Level.INFO, description);
        delegate.setPublicKeyHashes(publicKeys);
    }

    public final void setPushRegistrationId(String pushRegistrationId) {
        String description = new StringBuilder("setPushRegistrationId(").append(pushRegistrationId).append(")").toString();
        logger.log(Level.INFO, description);
        delegate.setPushRegistrationId(pushRegistrationId);
    }

    public final void setPushSessionId(String pushSessionId) {
        String description = new StringBuilder("setPushSessionId(").append(pushSessionId).append(")").toString();
        logger.log(Level.INFO, description);
        delegate.setPushSessionId(pushSessionId);
    }

    public final void setIntermediatePushSessionId(String pushSessionId) {
        String description = new StringBuilder("setIntermediatePushSessionId(").append(pushSessionId).append(")").toString();
        logger.log(Level.INFO, description);
        delegate.setIntermediatePushSessionId(pushSessionId);
    }

    public final void setConnectionTimeout(int connectionTimeout) {
        // Logged under the label "setTimeout(", not the method name.
        String description = new StringBuilder("setTimeout(").append(connectionTimeout).append(")").toString();
        logger.log(Level.INFO, description);
        delegate.setConnectionTimeout(connectionTimeout);
    }

    public final void setSigningKeySize(int signingKeySize) {
        String description = new StringBuilder("setSigningKeySize(").append(signingKeySize).append(")").toString();
        logger.log(Level.INFO, description);
        delegate.setSigningKeySize(signingKeySize);
    }

    public final void setSigningEnabled(boolean signingEnabled) {
        String description = new StringBuilder("setSigningEnabled(").append(signingEnabled).append(")").toString();
        logger.log(Level.INFO, description);
        delegate.setSigningEnabled(signingEnabled);
    }
    
    // Logs only the length of a sensitive value, never its content
    private static String describeArgument(String name, CharSequence value) {
        // The name always comes first, then either "(null)" or ".length=" and the count. A null
        // name prints as "(null)", so a null name and a null value give "(null)(null)".
        StringBuffer sb = new StringBuffer();
        sb.append(name == null ? "(null)" : name);
        if (value == null) {
            sb.append("(null)");
        }
        else {
            sb.append(".length=");
            sb.append(value.length());
        }
        return sb.toString();
    }

    // Builds a 14-character string as a running sum over the payload offsets
    private static String decodeString(int unused, int first, int from) {
        // Fills a fixed 14-byte array. Byte 0 is first + 97, and each later byte adds the next
        // payload entry to the running value, starting at index from. The (byte) cast keeps only
        // the low eight bits of each sum.
        byte[] bytes = new byte[14];
        int value = first + 97;
        int index = from;
        int count = 0;
        while (true) {
            bytes[count] = (byte) value;
            if (++count >= 14) {
                // The hibyte constructor turns each byte straight into the char (byte & 0xff) with
                // no charset, so the 14 bytes give exactly 14 characters.
                return new String(bytes, 0);
            }
            value += payload[index++];
        }
    }

    /**
     * Holds the 13 increments that decodeString adds after the first byte. Starting from index 0,
     * they are used up exactly when the 14th byte is written.
     */
    private static final byte[] payload = {2, 17, -11, 13, -21, 19, -11, 6, -1, -43, 44, -11, 1};
}
