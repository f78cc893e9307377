package com.ixlevan;

import java.util.Hashtable;
import java.util.logging.Logger;

/**
 * Base of the session handlers: the session's fields, the dispatcher that runs its events, the channel to the
 * controller, timers and the stored-data signature.
 */
public abstract class SecureClient implements BaseHandler, RequestHandler {

    /** Set by {@link MessageDispatcher#addHandler(SecureClient)}. */
    public MessageDispatcher dispatcher;
    protected final Channel channel;
    protected String accountId;
    protected String pushSessionId;
    protected byte[] masterKey;
    protected String activationCode;
    protected String storeSuffix;
    protected String algorithm;
    protected KeyBundle keyBundle;
    protected CryptoConfig cryptoConfig;
    protected int timeout = 20000;
    protected String serverUrl;
    protected ResponseCode purpose;
    /** The thread of the session's server call, aborted when the session times out. */
    protected Thread call;
    protected final ApiClient serviceClient = LicenseManager.getStoreProvider();

    protected SecureClient(CommandExecutor executor) {
        channel = new Channel(executor);
    }

    /**
     * Hands commands on to the controller.
     */
    protected static final class Channel {
        private final CommandExecutor executor;

        Channel(CommandExecutor executor) {
            this.executor = executor;
        }

        public void submit(Command[] commands) throws Exception {
            executor.execute(commands);
        }
    }

    /** Copies the values an event carries into the session's fields. */
    protected abstract void readResponse(Hashtable event);

    /** The event a timer posts when it runs out. */
    protected abstract Hashtable timeoutEvent();

    /** The event that brings a finished or failed session back to idle. */
    protected abstract Hashtable resetEvent();

    /** Starts the named timer with the session's timeout. */
    protected final void startTimer(String timer, int timeout) {
        dispatcher.startTimer(timer, timeout, timeoutEvent());
    }

    /** Aborts the session's server call and tells the controller that the server did not answer in time. */
    protected final void handleTimeout(SecureClient source, String type) throws Exception {
        serviceClient.abort(call);
        channel.submit(new Command[]{new ErrorEvent(new CodedException(6, "Timed out after " + timeout + " ms"))});
    }

    /** Signs the stored data again after a write, so that {@link LicenseManager} verifies it. */
    protected final void signStoredData() throws StorageException {
        try {
            CryptoProvider crypto = LicenseManager.getCryptoProvider();
            String data = StringStore.INSTANCE.dumpStrings() + ByteStore.INSTANCE.dumpBytes() + ConfigStore.instance.dump();
            byte[] sign = crypto.deriveKey(data.getBytes(), crypto.generateSalt());
            LicenseManager.getStorage().storeBytes(LabelHolder.label, sign, LicenseManager.CallbackWrapper.decodedE);
        } catch (CryptoException error) {
            throw new StorageException(error.getMessage());
        }
    }

    /** A message the server sends along with its reply. */
    protected final void showServerMessage(SecureClient source, String title, String message, boolean error) {
        Logger.getLogger(SecureClient.class.getName()).info(title + ": " + message);
    }

    /** The upper snake name of the error code that a transport fault maps to. */
    protected static String errorCodeName(int code) {
        return ErrorMapper.toErrorCodeException(new CodedException(code, "")).getErrorCode().getUpperSnakeCaseName();
    }

    public void requestReset() {
        dispatcher.post(resetEvent());
    }

    public ResponseCode getPurpose() {
        return purpose;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
}
