/*
 * Wraps one raw push message and answers the PushMessage questions from its parsed form. The
 * constructor keeps the raw text and parses it once through ConnectionRouter.parseRequest into an
 * ActivationInfo. The predicates read that object's intermediate flag and status, and the session
 * id comes from its deviceId. toString joins the raw and parsed forms with separators built by
 * decodeString from the blob table.
 */
package com.ixlevan;

import com.ixlevan.encap.android.client.api.PushMessage;

import java.net.URISyntaxException;

public class PushMessageImpl implements PushMessage {

    private final String rawMessage;
    private ActivationInfo message;

    public PushMessageImpl(String rawMessage) throws URISyntaxException {
        this.rawMessage = rawMessage;
        // A URISyntaxException from parsing propagates out of the constructor, so no instance
        // exists for unparsable text.
        message = ConnectionRouter.parseRequest(rawMessage);
    }

    @Override
    public boolean isStartMessage() {
        return !message.intermediate;
    }

    @Override
    public boolean isActivationMessage() {
        // The three type predicates compare status against ResponseCode.ZERO, ONE and TWO. A
        // status equal to none of them makes all three false.
        return ResponseCode.ZERO.equals(message.status);
    }

    @Override
    public boolean isAuthenticationMessage() {
        return ResponseCode.ONE.equals(message.status);
    }

    @Override
    public boolean isSigningMessage() {
        return ResponseCode.TWO.equals(message.status);
    }

    @Override
    public String getPushSessionId() {
        return message.deviceId;
    }

    @Override
    public String toString() {
        return PushMessageImpl.class.getSimpleName() +
                decodeString(23, -9, 0) +
                rawMessage +
                decodeString(-24, 0, 4) +
                message +
                decodeString(25, -13, 0);
    }

    // Builds a string as a running sum over the blob offsets
    private static String decodeString(int first, int length, int from) {
        // The length argument is an offset added to 14, and every step adds blob[index] + 14. A
        // size of s reads s - 1 entries from index from onward.
        int size = length + 14;
        int value = first + 68;
        byte[] bytes = new byte[size];
        int index = from;
        int count = 0;
        while (true) {
            bytes[count] = (byte) value;
            if (++count >= size) {
                return new String(bytes, 0);
            }
            value += blob[index++] + 14;
        }
    }

    /**
     * Its 17 entries are exactly used up by the toString calls, with indices 0 to 3 for the first
     * separator and 4 to 16 for the second.
     */
    private static final byte[] blob = {12, -17, -20, -61, -26, 69, -13, -33, 3, -12, -50, 3, 3, -31, -2, -8, -68};
}
