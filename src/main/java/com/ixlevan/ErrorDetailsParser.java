/*
 * Builds an ErrorDetails from a JSON object. The fatal flag is required, and a second integer
 * field, whose key is produced at run time by decodeString, is read only when it is present.
 */
package com.ixlevan;

import org.json.JSONException;
import org.json.JSONObject;

public final class ErrorDetailsParser {
    private static final byte[] ENCODED = new byte[]{-19, 2, -18, 2, -1, -11, -1, -13, -44, 45, -6, -21, 2, -3, -2, -7};

    /**
     * getBoolean throws JSONException when "fatal" is missing or not a boolean; the optional key
     * is decoded twice, once for the has check and once for the read.
     */
    public static ErrorDetails parseDetails(final JSONObject jsonObject) throws JSONException {
        final boolean fatal = jsonObject.getBoolean("fatal");
        if (jsonObject.has(decodeString(0, 0, 0))) {
            return new ErrorDetails(fatal, jsonObject.getInt(decodeString(0, 0, 0)));
        }
        return new ErrorDetails(fatal);
    }

    /**
     * Builds a 17-byte string: the first byte is value + 114, and each later byte is the previous
     * byte plus the next ENCODED entry plus 6, reading from index onward; the first parameter is
     * not read.
     */
    private static String decodeString(final int ignored, int value, int index) {
        value += 114;
        final byte[] encoded = ErrorDetailsParser.ENCODED;
        int position = 0;
        final byte[] result = new byte[17];
        int previous = 0;
        byte delta = 0;
        int emit;
        // encoded is never null, so emit starts at 1 and the loop writes the seed byte first.
        if (encoded == null) {
            previous = 17;
            delta = 0;
            emit = 0;
        } else {
            emit = 1;
        }
        while (true) {
            if (emit != 0) {
                result[position] = (byte) value;
                if (++position >= 17) {
                    // Each byte becomes one char with a zero high byte, through the deprecated
                    // hibyte String constructor.
                    return new String(result, 0);
                }
                previous = value;
                delta = encoded[index];
                emit = 0;
            } else {
                ++index;
                value = previous + delta + 6;
                emit = 1;
            }
        }
    }
}
