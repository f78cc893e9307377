/*
 * Encodes a context-specific tagged value. An empty object writes its tag with zero length, an
 * explicit one wraps the inner object's full DER encoding, and an implicit one swaps the inner tag
 * byte for the context tag.
 */
package com.ixlevan;

import java.io.IOException;

public class TaggedObject extends TaggedBase {
    private static final byte[] EMPTY_VALUE = new byte[0];

    public TaggedObject(int tagNo, EncodedValue value) {
        super(tagNo, value);
    }

    public TaggedObject(boolean explicit, int tagNo, DEREncodable value) {
        super(explicit, tagNo, value);
    }

    void writeTo(DERWriter out) throws IOException {
        if (this.isEmpty) {
            // 160 is the context class with the constructed bit set.
            out.writeTagWithValue(160, this.tagNo, EMPTY_VALUE);
            return;
        }
        byte[] encoding = this.object.toEncodable().encodeAs("DER");
        if (this.isExplicit) {
            out.writeTagWithValue(160, this.tagNo, encoding);
        } else if ((encoding[0] & 32) != 0) {
            out.writeTag(160, this.tagNo);
            out.write(encoding, 1, encoding.length - 1);
        } else {
            out.writeTag(128, this.tagNo);
            out.write(encoding, 1, encoding.length - 1);
        }
    }
}
