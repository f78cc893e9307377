package com.ixlevan;

/**
 * Accessor contract covering byte arrays, strings and numbers. Several properties have only a
 * getter or only a setter, so the readable and writable sets differ.
 */
public interface BinaryAttributes {
    byte[] getDigest();

    void setSalt(byte[] salt);

    byte[] getIv();

    void setIv(byte[] iv);

    byte[] getTag();

    void setTag(byte[] tag);

    byte[] getCipherText();

    void setCipherText(byte[] cipherText);

    ResponseCode getTokenRef();

    void setParams(ResponseCode token);

    String getAlgorithm();

    void setAlgorithm(String algorithm);

    String getProvider();

    void setProvider(String provider);

    byte[] getBuffer();

    void setKey(byte[] key);

    String getHost();

    void setHost(String host);

    String getUser();

    void setUser(String user);

    int getRetryCount();

    void setPort(int port);

    void setMac(byte[] mac);

    String getKeyId();

    String getAlias();

    void setLabel(String label);

    String getLabel();

    void setDescription(String desc);

    byte[] getPayload();

    void setPayload(byte[] bytes);

    String getSource();

    void setSource(String source);

    byte[] getData();

    void setData(byte[] data);

    Throwable getError();

    void setCallback(Failure failure);
}
