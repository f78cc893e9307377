/*
 * Groups a title, content bytes, a content type, an IV and a status in public mutable fields, and
 * at class load decodes two static labels from encodedText through its own public decode method.
 */
package com.ixlevan;

/**
 * A holder for key material and its status.
 */
public class KeyBundle {

    public String title;
    public byte[] content;
    public String contentType;
    public byte[] iv;
    /**
     * The status code associated with this bundle.
     *
     * @see ResponseCode
     */
    public ResponseCode status;

    /**
     * Must stay above the static block: static initializers run in textual order, so below it the
     * table would still be null when decode runs.
     */
    public static final byte[] encodedText = {-7, -26, -26, 23, -7, -9, -17, -30, 25, -13, -16, 8, -42, 23, 9, -5, -8, -3, -3,
            -15, -7, -9, -17, 42, -22, 3, -20, -30, -7, -26, -7, -26, -7};
    public static String primaryLabel;
    public static String secondaryLabel;


    static {
        primaryLabel = decode(30, 8, -18);
        decode(20, 4, -10);
        secondaryLabel = decode(0, 8, 0);
    }

    /**
     * Keeps the given arrays themselves, not copies, so later changes made by the caller show
     * through.
     */
    public KeyBundle(String title, byte[] content, String contentType, byte[] iv, ResponseCode status) {
        this.title = title;
        this.content = content;
        this.contentType = contentType;
        this.iv = iv;
        this.status = status;
    }

    public static String decode(int index, int value, int length) {
        length += 21;
        byte[] s = encodedText;
        value += 74;
        int taken = 0;
        byte[] ret = new byte[length];
        int prev = 0;
        int delta = 0;
        boolean emit;
        if (s == null) {
            prev = length;
            delta = index;
            emit = false;
        } else {
            emit = true;
        }

        while (true) {
            if (emit) {
                ret[taken] = (byte) value;
                if (++taken >= length) {
                    return new String(ret, 0);
                } else {
                    prev = value;
                    delta = s[index];
                    emit = false;
                }
            } else {
                index++;
                // Each later byte is the previous byte plus the table entry plus 8, and the first
                // byte is value plus 74.
                value = prev + delta + 8;
                emit = true;
            }
        }
    }
}
