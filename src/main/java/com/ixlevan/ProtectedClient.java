package com.ixlevan;

import com.ixlevan.encap.android.client.api.Purpose;
import com.ixlevan.encap.android.client.api.exception.AuthenticationFailedException;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Hashtable;
import java.util.concurrent.Callable;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * The second session handler: authentication (ResponseCode.ONE) and signing (ResponseCode.TWO) with the key
 * material that activation stored.
 * <p>
 * States: 1 idle, 514 waiting for the server to open the session, 516 waiting for the PIN, 518 waiting for the
 * server to check it. The events run on the dispatcher, the server calls on threads of their own; a call's reply
 * and timer carry its number, so those of a call that has ended are dropped. A start ends any session before it.
 */
public final class ProtectedClient extends SecureClient implements ActivationDataHandler {
    private static final String LABEL = "start";
    /** The number of the current server call. */
    private int calls;
    private StringAttributes serverResponse;
    private PinRequest request;

    public ProtectedClient(CommandExecutor executor) {
        super(executor);
    }

    public boolean handleRequest(Hashtable event) throws Exception {
        Object type = event.get("type");
        if (event.containsKey("call") && !event.get("call").equals(calls)) {
            return true;
        }
        int state = dispatcher.state;
        try {
            if ("reset".equals(type)) {
                idle();
            } else if ("message".equals(type)) {
                readResponse(event);
            } else if ("start".equals(type)) {
                idle();
                readResponse(event);
                cryptoConfig = ConfigStore.instance.load(accountId, storeSuffix);
                String url = serverUrl, appId = storeSuffix, pushSessionId = this.pushSessionId;
                String registrationId = StringStore.INSTANCE.getString(accountId, storeSuffix);
                int purpose = this.purpose.code;
                call(514, () -> serviceClient.startSession(url, registrationId, appId, purpose, pushSessionId));
            } else if ("timeout".equals(type) && (state == 514 || state == 518)) {
                idle();
                handleTimeout(this, (String) type);
            } else if ("reply".equals(type) && state == 514) {
                dispatcher.cancelTimer("t1");
                serverResponse = (StringAttributes) result(event);
                if (serverResponse.getSize() != 0) {
                    throw (Exception) serverResponse.getError();
                }
                StringAttributes response = serverResponse;
                keyBundle = new KeyBundle(response.getContentTitle(), response.getContent(), response.getContentType(), null, response.getPurpose());
                request = new PinRequest(Purpose.values()[keyBundle.status.code]);
                dispatcher.state = 516;
                channel.submit(new Command[]{new ApplyTask(this, LABEL, cryptoConfig, keyBundle, request)});
            } else if ("pin".equals(type) && state == 516) {
                finish((byte[]) event.get("pin"), (String) event.get("data"));
            } else if ("reply".equals(type) && state == 518) {
                dispatcher.cancelTimer("t1");
                Attributes response = (Attributes) result(event);
                Throwable error = response.getError();
                if (response.getSize() == 0) {
                    idle();
                    channel.submit(new Command[]{new TokenResult(this, response, LABEL)});
                } else if (ErrorMapper.toErrorCodeException(error) instanceof AuthenticationFailedException) {
                    // A wrong PIN with attempts left: the session waits for the PIN again.
                    dispatcher.state = 516;
                    channel.submit(new Command[]{
                            new FailedResultBase(this, LABEL, cryptoConfig, keyBundle, request, error)});
                } else {
                    throw (Exception) error;
                }
            } else {
                return false;
            }
        } catch (Exception error) {
            idle();
            channel.submit(new Command[]{new ErrorEvent(error)});
        }
        return true;
    }

    /**
     * Events that no state expects are dropped.
     */
    public boolean handleFallback(Hashtable event) throws Exception {
        return false;
    }

    /**
     * Proves the PIN without sending it: the random key that activation wrapped, unwrapped with the session's
     * wrapping key, enters the same payload activation sent. Signing adds a signature over the context content and
     * the data.
     */
    private void finish(byte[] pin, String data) throws Exception {
        CryptoProvider crypto = LicenseManager.getCryptoProvider();
        byte[] randomKey = null;
        byte[] proof;
        byte[] signature;
        try {
            randomKey = crypto.decryptBlock(ByteStore.INSTANCE.getBytes(accountId, storeSuffix),
                    serverResponse.getWrappingKey(), false);
            proof = crypto.encryptPayload(pin, crypto.getDeviceId().getBytes(), randomKey, accountId.getBytes(),
                    cryptoConfig.digestAlgorithm);
            signature = keyBundle.status == ResponseCode.TWO ? sign(data) : null;
        } finally {
            DecryptionHelper.fillRandom(pin);
            DecryptionHelper.fillRandom(randomKey);
        }
        String url = serverUrl, session = serverResponse.getActivationToken(), pushSessionId = this.pushSessionId;
        call(518, () -> {
            try {
                return serviceClient.finishSession(url, session, proof, signature, data, pushSessionId);
            } finally {
                DecryptionHelper.fillRandom(proof);
            }
        });
    }

    /**
     * SHA256withRSA with the private key stored at activation over the context content, then UTF-8(data).
     */
    private byte[] sign(String data) throws Exception {
        byte[] key = DecryptionHelper.instance.decrypt(serverResponse.getOwner(), accountId, storeSuffix);
        try {
            Signature signer = Signature.getInstance("SHA256withRSA", BouncyCastleProvider.PROVIDER_NAME);
            signer.initSign(KeyFactory.getInstance("RSA", BouncyCastleProvider.PROVIDER_NAME)
                    .generatePrivate(new PKCS8EncodedKeySpec(key)));
            signer.update(keyBundle.content);
            if (data != null) {
                signer.update(data.getBytes(StandardCharsets.UTF_8));
            }
            return signer.sign();
        } finally {
            DecryptionHelper.fillRandom(key);
        }
    }

    /** Runs the server call on a thread of its own and posts its reply, or its fault, as a "reply" event. */
    private void call(int state, Callable<Object> serverCall) {
        Integer callNumber = ++calls;
        dispatcher.state = state;
        startTimer("t1", timeout);
        (this.call = new Thread(() -> {
            Hashtable reply = new Hashtable();
            reply.put("type", "reply");
            reply.put("call", callNumber);
            try {
                reply.put("result", serverCall.call());
            } catch (Exception error) {
                reply.put("result", error);
            }
            dispatcher.post(reply);
        })).start();
    }

    private static Object result(Hashtable reply) throws Exception {
        Object result = reply.get("result");
        if (result instanceof Exception) {
            throw (Exception) result;
        }
        return result;
    }

    /** Back to idle: timers cancelled, a call still running disowned. */
    private void idle() {
        dispatcher.reset();
        dispatcher.state = 1;
        calls++;
    }

    protected void readResponse(Hashtable event) {
        ActivationInfo info = (ActivationInfo) event.get("info");
        if (info != null) {
            purpose = info.status;
            accountId = info.userName;
            storeSuffix = info.applicationId;
            serverUrl = info.serverUrl;
            pushSessionId = info.pushSessionId;
        }
        if (event.get("message") != null) {
            pushSessionId = (String) event.get("message");
        }
    }

    protected Hashtable timeoutEvent() {
        Hashtable event = new Hashtable();
        event.put("type", "timeout");
        event.put("call", calls);
        return event;
    }

    protected Hashtable resetEvent() {
        Hashtable event = new Hashtable();
        event.put("type", "reset");
        return event;
    }

    public void handleInfo(ActivationInfo info) {
        Hashtable event = new Hashtable();
        event.put("type", "start");
        event.put("info", info);
        dispatcher.post(event);
    }

    public void handleEncoded(byte[] pin, String data) {
        Hashtable event = new Hashtable();
        event.put("type", "pin");
        event.put("pin", pin);
        if (data != null) {
            event.put("data", data);
        }
        dispatcher.post(event);
    }

    /**
     * Nothing hands this handler raw data: the PIN and the data come through {@link #handleEncoded}.
     */
    public void handleData(byte[] response, String format) {
    }

    public void setMessage(String pushSessionId) {
        Hashtable event = new Hashtable();
        event.put("type", "message");
        event.put("message", pushSessionId);
        dispatcher.post(event);
    }
}
