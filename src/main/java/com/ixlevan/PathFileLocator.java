/*
 * Reports whether a file with a given name exists in any directory of a colon-separated list. The
 * list comes from an environment variable whose name is produced by decodeString and read once in
 * the constructor.
 */
package com.ixlevan;

import java.io.File;

@SuppressWarnings("SameParameterValue")
public final class PathFileLocator {
    private final boolean searchEnabled;
    private String pathValue;

    public PathFileLocator() {
        this.searchEnabled = false;
        // getenv returns null when the variable is unset; existsOnPath then checks the name
        // against the working directory only.
        this.pathValue = System.getenv(decodeString(0, -17, 0));
    }

    public final boolean existsOnPath(final String name) {
        if (this.pathValue != null) {
            // A limit of -1 keeps empty entries, so "a::b" gives "a", "", "b"; an empty entry
            // becomes a null parent, and File resolves the name against the working directory.
            final String[] entries = this.pathValue.split(":", -1);
            for (int length = entries.length, i = 0; i < length; ++i) {
                final String directory = entries[i];
                if (new File((directory.length() == 0) ? null : directory, name).exists()) {
                    return true;
                }
            }
        } else {
            // A null parent makes this the same as new File(name).
            if (new File((String) null, name).exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds length + 4 bytes: the first is value + 97, and each later byte is the previous one
     * plus encoded[index] plus 2; the constructor's call yields 4 bytes and reads entries 0 to 2.
     */
    public static String decodeString(int length, int value, int index) {
        length += 4;
        final byte[] encoded = PathFileLocator.ENCODED;
        int position = 0;
        value += 97;
        final byte[] result = new byte[length];
        int previous = 0;
        int delta = 0;
        int emit;
        if (encoded == null) {
            previous = length;
            delta = index;
            emit = 0;
        } else {
            emit = 1;
        }
        while (true) {
            if (emit != 0) {
                result[position] = (byte) value;
                if (++position >= length) {
                    return new String(result, 0);
                }
                previous = value;
                delta = encoded[index];
                emit = 0;
            } else {
                ++index;
                value = previous + delta + 2;
                emit = 1;
            }
        }
    }

    /**
     * Set during class initialisation, so it is ready before any constructor calls decodeString,
     * even though it is declared last.
     */
    private static final byte[] ENCODED = new byte[]{-17, 17, -14, 0};
}
