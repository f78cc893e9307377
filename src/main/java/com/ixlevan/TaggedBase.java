package com.ixlevan;

/**
 * A context-specific tag around a value, explicit (wrapping the value's whole encoding) or
 * implicit (replacing its identifier). A null value makes an empty tag.
 */
public abstract class TaggedBase extends PrimitiveBase {
    final int tagNo;
    final boolean isExplicit;
    final boolean isEmpty;
    final DEREncodable object;

    /**
     * An explicit tag.
     */
    TaggedBase(int tagNo, EncodedValue value) {
        this(true, tagNo, value);
    }

    TaggedBase(boolean explicit, int tagNo, DEREncodable value) {
        this.isExplicit = explicit;
        this.tagNo = tagNo;
        this.object = value;
        this.isEmpty = value == null;
    }
}
