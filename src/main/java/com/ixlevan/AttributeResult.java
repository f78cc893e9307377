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

    public void setBlob(byte[] blob) {
        this.blob = blob;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public Throwable getError() {
        return failure;
    }

    public void setError(Failure failure) {
        this.failure = failure;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
