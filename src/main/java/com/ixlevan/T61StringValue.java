/*
 * Holds a string made from raw bytes, one char per byte, and writes it as DER tag 20; equality and
 * hashing follow the string.
 */
package com.ixlevan;

import java.io.IOException;

public final class T61StringValue extends PrimitiveBase implements StringEncodable {
    private String string;

    public T61StringValue(byte[] bytes) {
        char[] chars = new char[bytes.length];
        for (int i = 0; i != chars.length; i++) {
            // Masking with 255 maps each byte to a char from 0 to 255, so byte -128 becomes char
            // 128.
            chars[i] = (char) (bytes[i] & 255);
        }
        this.string = new String(chars);
    }

    public final String getValue() {
        return this.string;
    }

    public final String toString() {
        return this.string;
    }

    final void writeTo(DERWriter out) throws IOException {
        // The constructor is the only source of the string, so every char is at most 255 and the
        // byte casts restore the original bytes.
        char[] chars = this.string.toCharArray();
        byte[] bytes = new byte[chars.length];
        for (int i = 0; i != bytes.length; i++) {
            bytes[i] = (byte) chars[i];
        }
        out.write(20);
        out.writeLength(bytes.length);
        out.write(bytes);
    }

    final boolean isEqualTo(EncodedValue other) {
        // A PrintableStringValue with the same text is not equal, since only another
        // T61StringValue matches.
        if (other instanceof T61StringValue) {
            return getValue().equals(((T61StringValue) other).getValue());
        }
        return false;
    }

    public final int hashCode() {
        return getValue().hashCode();
    }
}
