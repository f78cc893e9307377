/*
 * Holds a server error's fatal flag and an optional count of remaining attempts, and toString
 * prints both between two one-byte delimiters after the full class name.
 */
package com.ixlevan;

public final class ErrorDetails {
    private final boolean fatal;
    /**
     * Null when the reply carried no count; ErrorMapper reads it to choose between a lock error
     * and an attempts-left error.
     */
    public final Integer remainingAttempts;
    private static final byte[] EMPTY;

    /**
     * Leaves remainingAttempts null, the same as a reply without a count.
     */
    public ErrorDetails(final boolean fatal) {
        this(fatal, null);
    }

    public ErrorDetails(final boolean fatal, final Integer remainingAttempts) {
        this.fatal = fatal;
        this.remainingAttempts = remainingAttempts;
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder().append(getClass().getName());
        // single-character delimiters are built from byte codes
        int openCode = -1;
        openCode += 92;
        // EMPTY is assigned in the static block and is never null, so the branch below is skipped
        // and openCode stays at 91.
        byte[] openMarker = ErrorDetails.EMPTY;
        byte[] open = new byte[1];
        if (openMarker == null) {
            openCode = 1;
        }
        open[0] = (byte) openCode;
        StringBuilder body = builder.append(new String(open, 0)).append("fatal=").append(this.fatal)
                .append(", remainingAttempts=").append(this.remainingAttempts);
        // Same scheme as the opening byte: 1 + 92 leaves closeCode at 93.
        int closeCode = 1;
        closeCode += 92;
        byte[] closeMarker = ErrorDetails.EMPTY;
        byte[] close = new byte[1];
        if (closeMarker == null) {
            closeCode = 1;
        }
        close[0] = (byte) closeCode;
        return body.append(new String(close, 0)).toString();
    }

    static {
        EMPTY = new byte[0];
    }
}
