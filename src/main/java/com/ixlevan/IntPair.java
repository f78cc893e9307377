/*
 * Holds two ints, where first can be changed and second is fixed at construction, and builds its
 * text from the class name, both values and fragments that decode rebuilds from encodedText on
 * each call.
 */
package com.ixlevan;

/**
 * A simple bean-like class to house a pair of integers.
 */
public final class IntPair {
    /**
     * First integer in the pair.
     */
    public int first;

    /**
     * Second integer in the pair.
     */
    private final int second;


    public IntPair(int first, int second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public String toString() {
        // The three fragments have 19, 16 and 1 bytes; the last, with length 1, is only the seed
        // byte and reads no table entry.
        return getClass().getName() + decode(0, 0, 23) + first
                + decode(-3, 18, -24) + second + decode(-18, 18, 25);
    }

    /**
     * Same scheme as the other decode methods, but the parameters come in the order length, index,
     * value, with 19 added to length and 68 to value, and each step adds 15.
     */
    private static String decode(int length, int index, int value) {
        length += 19;
        value += 68;
        int taken = 0;
        byte[] s = IntPair.encodedText;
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
                value = prev + delta + 15;
                emit = true;
            }
        }
    }


    /**
     * A helper string used for toString
     */
    private static final byte[] encodedText = {8, -28, -7, -27, -7, -10, -20, -10, -22, -53, 36, -15, -30, -7, -12, -11, -16,
            -69, -27, 69, -20, -10, -34, -4, -58, 36, -15, -30, -7, -12, -11, -16, -69};
}
