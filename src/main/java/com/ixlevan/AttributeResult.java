package com.ixlevan;

/**
 * A server reply to a session: size 0 is success, then the blob is the response content, the revision its type
 * and the keyword the last-used time; otherwise the error tells what failed.
 */
public final class AttributeResult implements Attributes {
    private int revision;
    private byte[] blob;
    private int size;
    private String keyword;
    private String owner;
    private Failure failure;
    private int status;

    public int getRevision() {
        return revision;
    }

    public void setRevision(int revision) {
        this.revision = revision;
    }

    public byte[] getBlob() {
        return blob;
    }

    public void setBlob(byte[] value) {
        blob = value;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int length) {
        size = length;
    }

    public void setKeyword(String keyId) {
        keyword = keyId;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setOwner(String userId) {
        owner = userId;
    }

    public Throwable getError() {
        return failure;
    }

    public void setCallback(Failure failure) {
        this.failure = failure;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
