/*
 * Base checked exception that pairs the usual message and cause with an optional ErrorCode. Its
 * toString builds the text through the overridable appendFields, which subclasses extend by
 * calling super first. Constructors without an ErrorCode argument leave it null until setErrorCode
 * is called, and it then prints as "null".
 */
package com.ixlevan.encap.android.client.api.exception;

public class ErrorCodeException extends Exception {

    // Members

    private ErrorCode errorCode;
    
    // exception constructors

    public ErrorCodeException() {
    }

    public ErrorCodeException(String msg) {
        super(msg);
    }

    public ErrorCodeException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public ErrorCodeException(Throwable cause) {
        super(cause);
    }

    public ErrorCodeException(Throwable cause, ErrorCode errorCode) {
        super(cause);
        this.errorCode = errorCode;
    }

    public ErrorCodeException(String msg, Throwable cause, ErrorCode errorCode) {
        super(msg, cause);
        this.errorCode = errorCode;
    }

    // accessors

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    // others

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append(getClass().getName());
        result.append('[');
        appendFields(result);
        result.append(']');
        return result.toString();
    }

    protected StringBuilder appendFields(StringBuilder result) {
        // The two text pieces around the message come from decryptString over adjacent ranges of
        // the byte table, and ", cause=" is literal; subclasses add their fields after the cause.
        result.append(decryptString(0, -4, 33));
        result.append(getLocalizedMessage());
        result.append(decryptString(7, 0, -32));
        result.append(this.errorCode);
        result.append(", cause=");
        result.append(getCause());
        return result;
    }
    
    /**
     * decryptString reads entries 0 to 6 for its 8-byte call and 7 to 17 for its 12-byte call, so
     * the two calls use all 18 entries with no overlap.
     */
    private static final byte encryptedStrings[] = { -19, 3, -11, -29, -5, -13, -51, -23, 58, 2, -11, -14, -8, -58, 33, -22, -10, -51 };
    
    // Each output byte is the previous one plus the next stored delta plus 11
    private static String decryptString(int offset, int b, int k) {
        k += 76;
        byte stringBytes[] = encryptedStrings;
        // The output length is b + 12, so b = -4 gives 8 bytes and b = 0 gives 12; after each byte
        // except the last, one table entry starting at offset is read.
        byte result[] = new byte[b + 12];
        boolean needInit = true;
        int i = 0;
        int t = 0;
        do {
            if (needInit) {
                result[i++] = (byte) k;
                if (i >= result.length) {
                    break;
                }
                b = k;
                t = stringBytes[offset];
                needInit = false;
            } else {
                offset++;
                // k stays an int here and is only narrowed when stored, but the low eight bits
                // match byte arithmetic, so the wrap-around result is the same.
                k = b + t + 11;
                needInit = true;
            }
        } while (true);
        // This deprecated hibyte constructor maps each byte to one char whose high byte is 0, so
        // no charset decoding takes place.
        return new String(result, 0);
    }

}
