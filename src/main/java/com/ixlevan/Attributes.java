package com.ixlevan;

/**
 * Independent of BinaryAttributes, though getError and setError have the same signatures.
 */
public interface Attributes {
    int getRevision();

    void setRevision(int revision);

    byte[] getBlob();

    void setBlob(byte[] blob);

    int getSize();

    void setSize(int size);

    void setKeyword(String keyword);

    String getKeyword();

    void setOwner(String owner);

    Throwable getError();

    void setError(Failure failure);

    int getStatus();

    void setStatus(int status);
}
