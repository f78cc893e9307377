/*
 * Turns a server JSON reply into a ServerResult. A status and a boolean flag are always read.
 * Statuses -2 and -1 are error replies whose type name, argument array, message and optional
 * details are parsed into a Failure. Any other status throws UnsupportedOperationException. The
 * JSON keys are decoded once in the static block into static fields shared by all instances.
 */
package com.ixlevan;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ServerResponseParser {
    private static String statusKey;
    private static String flagKey;
    private ErrorDetailsParser detailsParser;
    private static String errorTypeKey;
    private static String detailsArrayKey;
    private static String messageKey;
    private static String detailsKey;
    private static final byte[] ENCODED = new byte[]{-20, -7, 0, 1, -10, -11, -7, 6, -45, 28, 9, -21, 10, -14, 2, -1, -16, 1, -6, 1, -6, -21, -8, 14, -20, -6, -19, 8, -1, -22, 8, -73, 50, 8, -5, -8, -2, -73, 54, 0, -16, 7, -2, -5, -18, -7, 12, -39, 14, 9, -8, -6, -6, 0, -19, -71, 74, -18, 3, -17, 3, 0, -10, 0, -12, -19, 8, -1, -22, 8, -73, 50, 8, -5, -8, -2, -73, 54, 0, -16, 7, -2, -5, -18, -7, 12, -39, 14, 9, -8, -6, -6, 0, -19, -7, -19, 8, -51, 28, 9, -21, 10, -14, 2, -1, -16, 1, -6, -50, 44, -16, 9, -13, -13, 4, 1, -6, 7, -16, -4, -18, 9, -3, -14, 3, -7, -19, 8, -51, 28, 9, -21, 10, -14, 2, -1, -16, 1, -6, -19, 8, -1, -22, 8, -73, 50, 8, -5, -8, -2, -73};

    public ServerResponseParser(final ErrorDetailsParser errorDetailsParser) {
        this.detailsParser = errorDetailsParser;
    }

    /**
     * Example: status -1 with a type name, an empty argument array, a message and no details key
     * gives ServerResult(-1, flag, Failure with null details). Missing required keys throw
     * JSONException, and status 0 throws only after status and flag have been read.
     */
    public final ServerResult parseResponse(final JSONObject jsonObject) throws JSONException {
        final int status = jsonObject.getInt(ServerResponseParser.statusKey);
        final boolean flag = jsonObject.getBoolean(ServerResponseParser.flagKey);
        switch (status) {
            case -2:
            case -1: {
                final String typeName = jsonObject.getString(ServerResponseParser.errorTypeKey);
                final JSONArray jsonArray = jsonObject.getJSONArray(ServerResponseParser.detailsArrayKey);
                // Elements such as strings, numbers and booleans are Serializable; other element
                // types fail the cast with ClassCastException.
                final Serializable[] arguments = new Serializable[jsonArray.length()];
                for (int i = 0; i < jsonArray.length(); ++i) {
                    arguments[i] = (Serializable) jsonArray.get(i);
                }
                final String message = jsonObject.getString(ServerResponseParser.messageKey);
                ErrorDetails details = null;
                // Details are optional; when absent they stay null, which ErrorMapper treats as a
                // reply with no attempt count.
                if (jsonObject.has(ServerResponseParser.detailsKey)) {
                    details = ErrorDetailsParser.parseDetails(jsonObject.getJSONObject(ServerResponseParser.detailsKey));
                }
                return new ServerResult(status, flag, new Failure(details, message, parseErrorType(typeName), arguments));
            }
            default: {
                throw new UnsupportedOperationException("Not implemented");
            }
        }
    }

    private static Failure.ServerErrorType parseErrorType(final String name) {
        // Two names are matched directly and the rest go through fromName; any exception from it
        // yields unexpected, so an unknown name never makes parsing fail.
        if (decodeString(7, -10, 65).equals(name)) {
            return Failure.ServerErrorType.activationFailed;
        }
        if (decodeString(7, 0, 26).equals(name)) {
            return Failure.ServerErrorType.authenticationFailed;
        }
        try {
            return Failure.ServerErrorType.fromName(name, decodeString(7, -27, 139));
        } catch (final Exception ex) {
            return Failure.ServerErrorType.unexpected;
        }
    }

    static {
        // ENCODED is declared above this block and is initialised first; if it were moved below,
        // it would still be null when these calls run.
        ServerResponseParser.statusKey = decodeString(-9, -36, 117);
        ServerResponseParser.flagKey = decodeString(3, -32, 19);
        decodeString(6, -34, 120);
        ServerResponseParser.messageKey = decodeString(8, -20, 0);
        ServerResponseParser.errorTypeKey = decodeString(9, -25, 125);
        ServerResponseParser.detailsArrayKey = decodeString(9, -16, 94);
        ServerResponseParser.detailsKey = decodeString(6, -34, 120);
    }

    /**
     * Builds length + 40 bytes: the first is value + 108, and each later byte is the previous one
     * plus ENCODED[index] plus 5, with index moving forward.
     */
    private static String decodeString(int value, int length, int index) {
        value += 108;
        length += 40;
        final byte[] encoded = ServerResponseParser.ENCODED;
        int position = 0;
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
                value = previous + delta + 5;
                emit = 1;
            }
        }
    }
}
