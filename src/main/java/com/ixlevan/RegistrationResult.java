package com.ixlevan;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's reply to a registration: size 0 is success, then the getters give what the server issued;
 * size 3 is a server error, then the error code and the error tell what failed.
 */
public final class RegistrationResult implements StringAttributes {
    private String accountId;
    private String storeSuffix;
    private String activationToken;
    private String errorCode;
    private String contentTitle;
    private String contentType;
    private String notice;
    private String noticeTitle;
    private String title;
    private String note;
    private String owner;
    private String comment;
    private String alias2;
    private byte[] content;
    private byte[] keyData;
    private byte[] serverKey;
    private byte[] wrappingKey;
    private byte[] transportKey;
    private byte[] sessionKey;
    private byte[] macKey;
    private ResponseCode purpose;
    private int size;
    private Failure failure;
    /**
     * Kept by the setters that have no getter.
     */
    private byte[] salt, iv, tag, cipherText, key, mac, payload, data;
    private String algorithm, provider, host, user, label, description, source;
    private ResponseCode params;
    private int port;

    /**
     * Reads a success reply (failure null) or keeps a server error (size 3). A required field missing from a
     * success reply throws JSONException; byte arrays come as standard Base64.
     */
    public RegistrationResult(JSONObject reply, Failure failure) throws JSONException {
        if (failure != null) {
            size = 3;
            errorCode = ErrorMapper.toErrorCodeException(failure).getErrorCode().getUpperSnakeCaseName();
            this.failure = failure;
            return;
        }
        accountId = reply.getString("accountId");
        storeSuffix = reply.getString("storeSuffix");
        activationToken = reply.getString("activationToken");
        title = reply.getString("title");
        contentTitle = reply.getString("contentTitle");
        content = bytes(reply, "content");
        contentType = reply.getString("contentType");
        keyData = bytes(reply, "keyData");
        purpose = ResponseCode.fromCode(reply.getInt("purpose"));
        serverKey = bytes(reply, "serverKey");
        wrappingKey = bytes(reply, "wrappingKey");
        transportKey = reply.has("transportKey") ? bytes(reply, "transportKey") : null;
        sessionKey = bytes(reply, "sessionKey");
        macKey = bytes(reply, "macKey");
        owner = reply.getString("owner");
        comment = reply.getString("comment");
        alias2 = reply.getString("alias2");
        note = reply.optString("note", null);
        notice = reply.optString("notice", null);
        noticeTitle = reply.optString("noticeTitle", null);
        errorCode = reply.optString("errorCode", null);
    }

    private static byte[] bytes(JSONObject reply, String name) throws JSONException {
        return Base64.decode(reply.getString(name), Base64.DEFAULT);
    }

    public byte[] getContent() {
        return content;
    }

    public void setSalt(byte[] salt) {
        this.salt = salt;
    }

    public byte[] getKeyData() {
        return keyData;
    }

    public void setIv(byte[] iv) {
        this.iv = iv;
    }

    public byte[] getServerKey() {
        return serverKey;
    }

    public void setTag(byte[] tag) {
        this.tag = tag;
    }

    public byte[] getWrappingKey() {
        return wrappingKey;
    }

    public void setCipherText(byte[] cipherText) {
        this.cipherText = cipherText;
    }

    public ResponseCode getPurpose() {
        return purpose;
    }

    public void setParams(ResponseCode params) {
        this.params = params;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    public String getStoreSuffix() {
        return storeSuffix;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public byte[] getTransportKey() {
        return transportKey;
    }

    public void setKey(byte[] key) {
        this.key = key;
    }

    public String getActivationToken() {
        return activationToken;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public int getSize() {
        return size;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setMac(byte[] mac) {
        this.mac = mac;
    }

    public String getContentTitle() {
        return contentTitle;
    }

    public String getContentType() {
        return contentType;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getNotice() {
        return notice;
    }

    public void setDescription(String desc) {
        description = desc;
    }

    public byte[] getSessionKey() {
        return sessionKey;
    }

    public void setPayload(byte[] bytes) {
        payload = bytes;
    }

    public String getNoticeTitle() {
        return noticeTitle;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public byte[] getMacKey() {
        return macKey;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public Throwable getError() {
        return failure;
    }

    public void setError(Failure failure) {
        this.failure = failure;
    }

    public void setTitle(String value) {
        title = value;
    }

    public String getTitle() {
        return title;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String value) {
        note = value;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getAlias2() {
        return alias2;
    }

    public void setAlias(String alias) {
        alias2 = alias;
    }
}
