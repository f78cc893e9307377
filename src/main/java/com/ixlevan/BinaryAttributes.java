/*
 * Declares accessors for a record of byte arrays, strings, a ResponseCode, an int size and an
 * error. Apart from getError and setError, the names pair no getter with a setter, so a getter
 * here does not name the value a nearby setter writes. IntAttributes and StringAttributes extend
 * it.
 */
package com.ixlevan;

public interface BinaryAttributes {
    byte[] getContent();

    void setSalt(byte[] salt);

    byte[] getKeyData();

    void setIv(byte[] iv);

    byte[] getServerKey();

    void setTag(byte[] tag);

    byte[] getWrappingKey();

    void setCipherText(byte[] cipherText);

    ResponseCode getPurpose();

    void setParams(ResponseCode params);

    String getAccountId();

    void setAlgorithm(String algorithm);

    String getStoreSuffix();

    void setProvider(String provider);

    byte[] getTransportKey();

    void setKey(byte[] key);

    String getActivationToken();

    void setHost(String host);

    String getErrorCode();

    void setUser(String user);

    int getSize();

    void setPort(int port);

    void setMac(byte[] mac);

    String getContentTitle();

    String getContentType();

    void setLabel(String label);

    String getNotice();

    void setDescription(String desc);

    byte[] getSessionKey();

    void setPayload(byte[] bytes);

    String getNoticeTitle();

    void setSource(String source);

    byte[] getMacKey();

    void setData(byte[] data);

    /**
     * The getter's declared type is Throwable while the setter takes a Failure, so callers read
     * the error back only as a Throwable.
     */
    Throwable getError();

    void setError(Failure failure);
}
