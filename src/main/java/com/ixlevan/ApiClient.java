package com.ixlevan;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The HTTPS JSON client that talks to the authentication server.
 */
public class ApiClient {
    private boolean clientOnly;
    private boolean pinRequired;
    /**
     * The app's client data for authentication.
     */
    private String clientData;
    private String apiKey;
    private int timeoutMillis;
    /**
     * Null until setPublicKeyHashes; until then each connection gets one without pins.
     */
    private PinningTrustManager trustManager;
    private String pushRegistrationId;
    /** The connection each thread has open, and the threads whose call is aborted. */
    private final Map<Thread, HttpsURLConnection> open = new ConcurrentHashMap<>();
    private final Set<Thread> aborted = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    public JSONObject fetchConfig(CharSequence applicationId, StringBuffer url) throws Exception {
        return (JSONObject) post(url, "config", new JSONObject().put("applicationId", applicationId));
    }

    public void cancelSession(CharSequence registrationId, CharSequence applicationId, StringBuffer url) throws Exception {
        post(url, "cancel", new JSONObject().put("registrationId", registrationId).put("applicationId", applicationId));
    }

    public StringAttributes sendRegistration(String activationCode, String pushSessionId, String accountId,
                                             String applicationId, String url) throws Exception {
        return (StringAttributes) post(url, "register", new JSONObject().put("activationCode", activationCode)
                .put("pushSessionId", pushSessionId).put("accountId", accountId).put("applicationId", applicationId)
                .put("clientOnly", clientOnly).put("pinRequired", pinRequired));
    }

    public Attributes sendSecureData(String activationToken, String pushSessionId, String url,
                                     byte[] transportPayload, byte[] paddedPayload, byte[] publicKey, byte[] signature,
                                     byte[] keyHash) throws Exception {
        byte[][] values = {transportPayload, paddedPayload, publicKey, signature, keyHash};
        String[] names = {"transportPayload", "paddedPayload", "publicKey", "signature", "keyHash"};
        JSONObject body = new JSONObject().put("activationToken", activationToken).put("pushSessionId", pushSessionId);
        for (int i = 0; i < values.length; i++) {
            body.put(names[i], values[i] == null ? null : Base64.encodeToString(values[i], Base64.NO_WRAP));
        }
        return (Attributes) post(url, "activate", body);
    }

    /**
     * Opens an authentication (purpose 1) or signing (2) session for the registration; the reply says which
     * purpose the session has and carries its context, like a registration's.
     */
    public StringAttributes startSession(String url, String registrationId, String applicationId, int purpose,
                                         String pushSessionId) throws Exception {
        return (StringAttributes) post(url, "start", new JSONObject().put("registrationId", registrationId)
                .put("applicationId", applicationId).put("purpose", purpose).put("clientData", clientData)
                .put("pushSessionId", pushSessionId));
    }

    /**
     * Sends the PIN proof (and the signature when signing) of the session; the reply is the server's response.
     */
    public Attributes finishSession(String url, String sessionToken, byte[] proof, byte[] signature, String data,
                                    String pushSessionId) throws Exception {
        JSONObject body = new JSONObject().put("activationToken", sessionToken).put("data", data)
                .put("pushSessionId", pushSessionId).put("proof", Base64.encodeToString(proof, Base64.NO_WRAP));
        if (signature != null) {
            body.put("signature", Base64.encodeToString(signature, Base64.NO_WRAP));
        }
        return (Attributes) post(url, "finish", body);
    }

    /**
     * Checks the TLS cipher suite the server at url negotiates; a refused check is code 2.
     */
    public void verifyCipherSuite(String url, boolean checkCipherSuite, boolean checkProtocol) throws Exception {
        try {
            ConnectionVerifier.verifyCipherSuite(url, checkCipherSuite, checkProtocol);
        } catch (PinningException e) {
            throw new CodedException(2, e.getMessage(), e);
        } catch (IOException e) {
            throw transportFault(e);
        }
    }

    /** A transport fault as the code ErrorMapper maps: 6 timeout, 2 TLS refused, 1 any other. */
    private static CodedException transportFault(IOException e) {
        int code = e instanceof SocketTimeoutException ? 6 : e instanceof SSLException ? 2 : 1;
        return new CodedException(code, e.toString(), e);
    }

    /** Aborts the call that thread has in flight, or makes next: it ends with code 5. */
    public void abort(Thread thread) {
        aborted.add(thread);
        HttpsURLConnection connection = open.get(thread);
        if (connection != null) {
            connection.disconnect();
        }
    }

    public void setClientOnly(boolean clientOnly) {
        this.clientOnly = clientOnly;
    }

    public void setPinRequired(boolean pinRequired) {
        this.pinRequired = pinRequired;
    }

    public void setClientData(String clientData) {
        this.clientData = clientData;
    }

    public void setApiKey(CharSequence apiKey) {
        this.apiKey = apiKey == null ? null : apiKey.toString();
    }

    public void setTimeout(int timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    /**
     * Pins the server's public key to the given hashes ("algorithm/base64"); a malformed entry is code 8 and
     * keeps the pins set before.
     */
    public void setPublicKeyHashes(String[] publicKeyHashes) throws CodedException {
        try {
            trustManager = new PinningTrustManager(publicKeyHashes, false);
        } catch (Exception e) {
            throw new CodedException(8, e.toString(), e);
        }
    }

    public void setPushRegistrationId(String pushRegistrationId) {
        this.pushRegistrationId = pushRegistrationId;
    }

    /**
     * POSTs body to url + op and reads the reply: the JSON object, or for "register" and "start" a
     * RegistrationResult and for "activate" and "finish" an AttributeResult (size 3 on a server error). Other
     * server errors throw the Failure, transport faults and unreadable replies a CodedException.
     */
    private Object post(CharSequence url, String op, JSONObject body) throws Exception {
        StringBuilder address = new StringBuilder(url);
        if (address.length() == 0 || address.charAt(address.length() - 1) != '/') {
            address.append('/');
        }
        HttpsURLConnection connection = null;
        try {
            connection = (HttpsURLConnection) new URL(address.append(op).toString()).openConnection();
            open.put(Thread.currentThread(), connection);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[]{trustManager != null ? trustManager
                    : new PinningTrustManager(null, false)}, null);
            connection.setSSLSocketFactory(context.getSocketFactory());
            connection.setConnectTimeout(timeoutMillis);
            connection.setReadTimeout(timeoutMillis);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            if (apiKey != null) {
                connection.setRequestProperty("X-Api-Key", apiKey);
            }
            OutputStream out = connection.getOutputStream();
            out.write(body.put("pushRegistrationId", pushRegistrationId).toString().getBytes("UTF-8"));
            out.close();
            int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_UNAVAILABLE) {
                throw new CodedException(7, "Service unavailable", null);
            }
            InputStream in = status == HttpURLConnection.HTTP_OK ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                text.write(buffer, 0, n);
            }
            if (aborted.contains(Thread.currentThread())) {
                throw new CodedException(5, "Aborted", null);
            }
            JSONObject reply = new JSONObject(text.toString("UTF-8"));
            Failure failure = status == HttpURLConnection.HTTP_OK ? null
                    : (Failure) new ServerResponseParser(new ErrorDetailsParser()).parseResponse(reply).error;
            if (op.equals("register") || op.equals("start")) {
                return new RegistrationResult(reply, failure);
            }
            if (op.equals("activate") || op.equals("finish")) {
                AttributeResult result = new AttributeResult();
                if (failure != null) {
                    // The keyword carries the error code name, as the registration's errorCode does.
                    result.setSize(3);
                    result.setKeyword(ErrorMapper.toErrorCodeException(failure).getErrorCode().getUpperSnakeCaseName());
                    result.setError(failure);
                } else {
                    result.setBlob(Base64.decode(reply.getString("blob"), Base64.DEFAULT));
                    result.setRevision(reply.getInt("revision"));
                    result.setKeyword(reply.getString("keyword"));
                }
                return result;
            }
            if (failure != null) {
                throw failure;
            }
            return reply;
        } catch (JSONException | IllegalArgumentException | UnsupportedOperationException e) {
            throw new CodedException(0, e.toString(), e);
        } catch (IOException e) {
            throw aborted.contains(Thread.currentThread()) ? new CodedException(5, e.toString(), e) : transportFault(e);
        } finally {
            open.remove(Thread.currentThread());
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
