package com.ixlevan;

import java.io.IOException;

public final class T61StringValue extends PrimitiveBase implements StringEncodable {
    private String string;

    public T61StringValue(byte[] bytes) {
        // Each byte maps to a char from 0 to 255, with no charset.
        char[] cs = new char[bytes.length];
        for (int i = 0; i != cs.length; i++) {
            cs[i] = (char) (bytes[i] & 255);
        }
        this.string = new String(cs);
    }

    public final String getValue() {
        return this.string;
    }

    public final String toString() {
        return this.string;
    }

    final void writeTo(DERWriter out) throws IOException {
        // Keeps only the low 8 bits of each char under tag 20, so chars above 255 lose bits.
        char[] c = this.string.toCharArray();
        byte[] b = new byte[c.length];
        for (int i = 0; i != b.length; i++) {
            b[i] = (byte) c[i];
        }
        out.write(20);
        out.writeLength(b.length);
        out.write(b);
    }

    /**
     * Equal only to another T61StringValue holding the same text.
     */
    final boolean isEqualTo(EncodedValue other) {
        if (other instanceof T61StringValue) {
            return getValue().equals(((T61StringValue) other).getValue());
        }
        return false;
    }

    public final int hashCode() {
        return getValue().hashCode();
    }
}
