/*
 * Holds a string made from raw bytes, one char per byte, and writes it back as DER tag 19 with a
 * definite length. Equality and hashing use the string value.
 */
package com.ixlevan;

import java.io.IOException;

public final class PrintableStringValue extends PrimitiveBase implements StringEncodable {
    private String string;

    public PrintableStringValue(byte[] data) {
        char[] chars = new char[data.length];
        for (int i = 0; i != chars.length; i++) {
            // Masking with 255 stops sign extension, so negative bytes become chars 128 to 255;
            // byte -1 becomes char 255.
            chars[i] = (char) (data[i] & 255);
        }
        this.string = new String(chars);
    }

    public final String getValue() {
        return this.string;
    }

    final void writeTo(DERWriter out) throws IOException {
        // Casting each char to byte drops its high byte; the string only comes from the
        // constructor, so every char is at most 255 and the original bytes come back.
        char[] chars = this.string.toCharArray();
        byte[] bytes = new byte[chars.length];
        for (int i = 0; i != bytes.length; i++) {
            bytes[i] = (byte) chars[i];
        }
        out.write(19);
        out.writeLength(bytes.length);
        out.write(bytes);
    }

    public final int hashCode() {
        return getValue().hashCode();
    }

    final boolean isEqualTo(EncodedValue other) {
        if (!(other instanceof PrintableStringValue)) {
            return false;
        }
        return getValue().equals(((PrintableStringValue) other).getValue());
    }

    public final String toString() {
        return this.string;
    }
}
