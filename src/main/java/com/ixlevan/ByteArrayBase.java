package com.ixlevan;

import java.io.IOException;

/**
 * An OCTET STRING (tag 4) holding the given bytes.
 */
public abstract class ByteArrayBase extends PrimitiveBase {
    final byte[] value;

    ByteArrayBase(byte[] value) {
        this.value = value;
    }

    void writeTo(DERWriter out) throws IOException {
        out.writeTagged(4, this.value);
    }
}
