package com.ixlevan;

/**
 * Symbolic codes with the values 0, 1 and 2.
 */
public final class ResponseCode {

    public static final ResponseCode ZERO;

    public static final ResponseCode ONE;

    public static final ResponseCode TWO;
    /**
     * Unique id of the response
     */
    public final int code;

    private static final byte[] encodedLabels = {-16, -8, 1, -11, -1, -13, -4, 11, -17, 7, -27, 13, -17, 0, -7, 14, -7, -18, -9, 3,
            0, -17, -12, -8, 13, -17, 0, -7, 31, 2, -27, 5, -9, -11, -74, 74, -1, -9, -8, -7, -2, -20, -49, -32};

    static {
        // Runs at class load after encodedLabels is set. Each blank final constant is assigned
        // here exactly once.
        ZERO = new ResponseCode(0, decode(6, -9, -7));
        ONE = new ResponseCode(1, decode(15, -9, -3));
        TWO = new ResponseCode(2, decode(0, 9, -10));
    }

    /**
     * Builds length + 17 bytes: value + 74, then each next byte adds encodedLabels[index++] plus
     * 6. decode(28, -1, 0) reads entries 28 to 43, the end of the table.
     */
    private static String decode(int index, int value, int length) {
        int taken = 0;
        value += 74;
        byte[] s = encodedLabels;
        length += 17;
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
                }
                prev = value;
                delta = s[index];
                emit = false;
            } else {
                index++;
                value = prev + delta + 6;
                emit = true;
            }
        }
    }

    private final String label;
    /**
     * Constructs this ResponseCode object
     *
     * @param code  code of the ResponseCode
     * @param label label of the ResponseCode
     */
    private ResponseCode(int code, String label) {
        this.code = code;
        this.label = label;
    }

    /**
     * Convenience factory method to return the ResponseCode object that matches the given int {@code code}.
     *
     * @param code a code. Should match one of the {@link #code} static ResponseCode objects
     * @return the preconstructed ResponseCode object
     */
    public static ResponseCode fromCode(int code) {
        // Returns the shared constants. Since equals is not overridden, codes compare by identity,
        // which holds because the constructor is private.
        return switch (code) {
            case 0 -> ZERO;
            case 1 -> ONE;
            case 2 -> TWO;
            default -> throw new IllegalArgumentException(decode(28, -1, 0) + code);
        };
    }

    @Override
    public String toString() {
        return label;
    }

}
