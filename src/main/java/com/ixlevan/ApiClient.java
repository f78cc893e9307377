package com.ixlevan;

import org.json.JSONObject;

/**
 * The HTTPS JSON client that talks to the authentication server.
 */
public class ApiClient {

    public JSONObject fetchConfig(CharSequence applicationId, StringBuffer url) throws Exception {
        throw new UnsupportedOperationException("issue 3");
    }

    public void reportEvent(CharSequence registrationId, CharSequence applicationId, StringBuffer url) throws Exception {
        throw new UnsupportedOperationException("issue 3");
    }

    public StringAttributes sendRegistration(String url, String activationCode, String accountId, String storeSuffix,
                                             String pushSessionId) throws Exception {
        throw new UnsupportedOperationException("issue 3");
    }

    public Attributes sendSecureData(String activationToken, String activationCode, String pushSessionId,
                                     byte[] transportPayload, byte[] paddedPayload, byte[] publicKey, byte[] signature,
                                     byte[] keyHash) throws Exception {
        throw new UnsupportedOperationException("issue 3");
    }

    public void checkInput(String url, boolean checkCipherSuite, boolean checkProtocol) throws Exception {
        throw new UnsupportedOperationException("issue 3");
    }

    public void setTestMode(boolean clientOnly) {
        throw new UnsupportedOperationException("issue 3");
    }

    public void setOptOut(boolean pinRequired) {
        throw new UnsupportedOperationException("issue 3");
    }

    public void setSessionId(String clientData) {
        throw new UnsupportedOperationException("issue 3");
    }

    public void setCustomerId(CharSequence apiKey) {
        throw new UnsupportedOperationException("issue 3");
    }

    public void setTimeout(int timeoutMillis) {
        throw new UnsupportedOperationException("issue 3");
    }

    public void setCertificates(String[] publicKeyHashes) throws CodedException {
        throw new UnsupportedOperationException("issue 3");
    }

    public void setReferrer(String pushRegistrationId) {
        throw new UnsupportedOperationException("issue 3");
    }
}
