package com.ixlevan.encap.android.client.util;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class ByteUtil {

    /**
     * Empty input returns an empty array. The returned array is never wiped, so the caller owns
     * clearing it.
     */
    public static byte[] getBytesUtf8Secure(CharSequence password) {
        int len = password.length();

        // Each UTF-16 unit needs at most 3 bytes, so 4 per unit always fits. Above roughly 536
        // million chars this product overflows int.
        final byte buffer[] = new byte[len * 4]; // upper bound for the UTF-8 size of the input
        int actualLength = UTF16toUTF8(password, 0, len, buffer, 0);

        // Copy only the converted bytes out of the oversized buffer
        final byte resultToNotClear[] = new byte[actualLength];
        System.arraycopy(buffer, 0, resultToNotClear, 0, actualLength);

        // Secure our buffer by reseting it to random bytes
        try {
            // If SHA1PRNG is unavailable, the call fails with a RuntimeException and the copied
            // bytes are discarded.
            SecureRandom rnd = SecureRandom.getInstance("SHA1PRNG");
            rnd.nextBytes(buffer);
        } catch (NoSuchAlgorithmException ex) {
            throw new RuntimeException(ex);
        }

        return resultToNotClear;
    }

    /**
     * <p>This method converts a UTF-16 CharSequence to UTF-8.</p>
     *
     * @param sequence    input sequence in UTF-16
     * @param offset      start offset into sequence
     * @param length      number of UTF-16 code units to include
     * @param buffer      array that receives UTF-8 encoded characters
     * @param bufferIndex start index into buffer
     * @return number of bytes written to buffer
     */
    public static int UTF16toUTF8(final CharSequence sequence, final int offset, final int length, final byte[] buffer, final int bufferIndex) {
        int end = offset + length;
        int byteIndex = bufferIndex;

        for (int i = offset; i < end; i++) {
            char singleCodePoint = sequence.charAt(i);
            if (singleCodePoint < 0x80) {
                // one byte encoding
                buffer[byteIndex++] = (byte) singleCodePoint;
            } else if (singleCodePoint < 0x800) {
                // two byte encoding
                buffer[byteIndex++] = (byte) (0xC0 | (singleCodePoint >> 6));
                // For example, U+00E9 becomes C3 A9.
                buffer[byteIndex++] = (byte) (0x80 | (singleCodePoint & 0x3F));
            } else if (singleCodePoint >= Character.MIN_SURROGATE && singleCodePoint <= Character.MAX_SURROGATE) {
                // assume surrogate pair
                char highSurrogate = singleCodePoint;
                char lowSurrogate;
                // A pair is accepted only as a high surrogate followed by a low one inside the
                // range.
                if (singleCodePoint < 0xdc00 && i < end - 1 && (lowSurrogate = sequence.charAt(i + 1)) >= 0xdc00 && lowSurrogate <= 0xdfff) {
                    // surrogate pair encountered
                    // 1. transform surrogate pair into UTF-32 code unit
                    int codePoint = 0x10000 + (highSurrogate - 0xd800 << 10) + (lowSurrogate & 0x3ff);
                    // 2. UTF-32 mapped to four byte UTF-8 encoding
                    buffer[byteIndex++] = (byte) (0xF0 | (codePoint >> 18));
                    buffer[byteIndex++] = (byte) (0x80 | ((codePoint >> 12) & 0x3F));
                    buffer[byteIndex++] = (byte) (0x80 | ((codePoint >> 6) & 0x3F));
                    // U+1F600 encodes as F0 9F 98 80.
                    buffer[byteIndex++] = (byte) (0x80 | (codePoint & 0x3F));
                    // skip low surrogate
                    i++;
                } else {
                    // missing low surrogate after high surrogate or
                    // standalone low surrogate: use replacement char (U+FFFD) enc-in UTF8
                    buffer[byteIndex++] = (byte) 0xEF;
                    buffer[byteIndex++] = (byte) 0xBF;
                    buffer[byteIndex++] = (byte) 0xBD;
                }
            } else {
                // three byte encoding
                buffer[byteIndex++] = (byte) (0xE0 | (singleCodePoint >> 12));
                // For example, U+20AC becomes E2 82 AC.
                buffer[byteIndex++] = (byte) (0x80 | ((singleCodePoint >> 6) & 0x3F));
                buffer[byteIndex++] = (byte) (0x80 | (singleCodePoint & 0x3F));
            }
        }
        // This is the count written from bufferIndex, not the end position.
        return byteIndex - bufferIndex;
    }
}
