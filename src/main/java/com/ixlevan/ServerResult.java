/*
 * Holds a reply's status code, flag and parsed error. toString lists all three between two
 * one-byte delimiters after the simple class name.
 */
package com.ixlevan;

public final class ServerResult {
    private int code;
    private boolean flag;
    /**
     * Declared as Object though the constructor accepts only a Failure, so readers must cast it.
     */
    public Object error;
    private static final byte[] EMPTY = new byte[0];

    public ServerResult(int code, boolean flag, Failure error) {
        this.code = code;
        this.flag = flag;
        this.error = error;
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder().append(getClass().getSimpleName());
        // single-character delimiters are built from byte codes
        int openCode = -1;
        openCode += 92;
        // As in ErrorDetails, EMPTY is never null, so the opening byte stays 91 and the closing
        // byte 93.
        byte[] openMarker = ServerResult.EMPTY;
        byte[] open = new byte[1];
        if (openMarker == null) {
            openCode = 1;
        }
        open[0] = (byte) openCode;
        StringBuilder body = builder.append(new String(open, 0)).append(code).append(", ").append(flag).append(", ")
                .append(error);
        int closeCode = 1;
        closeCode += 92;
        byte[] closeMarker = ServerResult.EMPTY;
        byte[] close = new byte[1];
        if (closeMarker == null) {
            closeCode = 1;
        }
        close[0] = (byte) closeCode;
        return body.append(new String(close, 0)).toString();
    }
}
