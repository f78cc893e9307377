/*
 * Encodes bytes as standard Base64 text and decodes such text back to bytes. encode packs each
 * three input bytes into a 24-bit word and emits four alphabet characters. It breaks lines with
 * CRLF every 60 characters and pads a short tail with '='. decode passes the text to decodeInto,
 * which skips whitespace between groups and maps each character back through decodeChar. It writes
 * the resulting bytes into a ByteArrayOutputStream until the text ends or a padded group is
 * reached.
 */
package com.ixlevan;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class Base64 {
    /**
     * Indexed by a 6-bit value from 0 to 63; decodeChar computes the reverse mapping by character
     * ranges instead of searching this array.
     */
    private static char[] alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    public static String encode(byte[] bytes) {
        int offset = 0;
        int length = bytes.length;
        StringBuffer result = new StringBuffer(bytes.length * 3 / 2);
        // Last index at which a full three-byte group still fits. For empty input it is -3, so the
        // loop is skipped, neither tail branch matches, and the result is "".
        int endForThrees = offset + length - 3;
        int lineWidth = 0;
        int i = offset;
        while (i <= endForThrees) {
            int thisWord = (bytes[i] & 255) << 16 | (bytes[i + 1] & 255) << 8 | bytes[i + 2] & 255;
            result.append(alphabet[(thisWord >> 18) & 63]);
            result.append(alphabet[(thisWord >> 12) & 63]);
            result.append(alphabet[(thisWord >> 6) & 63]);
            result.append(alphabet[thisWord & 63]);
            i += 3;
            // Break the line after every 15 groups of four characters
            if (lineWidth++ >= 14) {
                lineWidth = 0;
                result.append("\r\n");
            }
        }
        // Exactly two bytes remain: their 16 bits fill three characters, with the low two bits of
        // the third always zero, followed by one '='.
        if (i == offset + length - 2) {
            int thisWord = (bytes[i] & 255) << 16 | (bytes[i + 1] & 255) << 8;
            result.append(alphabet[(thisWord >> 18) & 63]);
            result.append(alphabet[(thisWord >> 12) & 63]);
            result.append(alphabet[(thisWord >> 6) & 63]);
            result.append("=");
        } else if (i == offset + length - 1) {
            // Exactly one byte remains: two characters carry its 8 bits plus four zero bits,
            // followed by "==".
            int thisWord = (bytes[i] & 255) << 16;
            result.append(alphabet[(thisWord >> 18) & 63]);
            result.append(alphabet[(thisWord >> 12) & 63]);
            result.append("==");
        }
        return result.toString();
    }

    private static int decodeChar(char c) {
        if (c >= 'A' && c <= 'Z') {
            return c - 'A';
        }
        if (c >= 'a' && c <= 'z') {
            return (c - 'a') + 26;
        }
        if (c >= '0' && c <= '9') {
            return (c - '0') + 26 + 26;
        }
        switch (c) {
            case '+':
                return 62;
            case '/':
                return 63;
            case '=':
                // Padding counts as zero so that a padded group still forms a 24-bit word;
                // decodeInto returns at the padding before writing the zero bytes.
                return 0;
            default:
                throw new RuntimeException(new StringBuilder().append("unexpected code: ").append(c).toString());
        }
    }

    public static byte[] decode(String s) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            decodeInto(s, bos);
        } catch (IOException e) {
            // The checked IOException from decodeInto is rethrown as an unchecked RuntimeException
            // with no message and no cause.
            throw new RuntimeException();
        }
        return bos.toByteArray();
    }

    private static void decodeInto(String base64, ByteArrayOutputStream bos) throws IOException {
        int pos = 0;
        int len = base64.length();
        while (pos < len) {
            char c = base64.charAt(pos);
            // Characters at or below the space (space, tab, CR, LF) are skipped only between
            // groups. The four characters of a group are read back to back, so whitespace inside a
            // group reaches decodeChar and throws. A group cut short by the end of the string
            // makes charAt throw StringIndexOutOfBoundsException.
            if (c > ' ') {
                int word = (decodeChar(base64.charAt(pos)) << 18) + (decodeChar(base64.charAt(pos + 1)) << 12) + (decodeChar(base64.charAt(pos + 2)) << 6) + decodeChar(base64.charAt(pos + 3));
                bos.write((word >> 16) & 255);
                // Padding ends all decoding, not just this group. For "QQ==" the word is 16<<18 +
                // 16<<12; the code writes (word>>16)&255 = 65 and returns, ignoring any later
                // text.
                if (base64.charAt(pos + 2) == '=') {
                    return;
                }
                bos.write((word >> 8) & 255);
                if (base64.charAt(pos + 3) == '=') {
                    return;
                }
                bos.write(word & 255);
                pos += 4;
            } else {
                pos++;
            }
        }
    }
}
