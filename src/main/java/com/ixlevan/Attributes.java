package com.ixlevan;

/**
 * Independent of BinaryAttributes, though getError and setCallback have the same signatures.
 */
public interface Attributes {
    int getRevision();

    void setRevision(int revision);

    byte[] getBlob();

    void setBlob(byte[] value);

    int getSize();

    void setSize(int length);

    void setKeyword(String keyId);

    String getKeyword();

    void setOwner(String userId);

    Throwable getError();

    void setCallback(Failure failure);

    int getStatus();

    void setStatus(int status);
}
