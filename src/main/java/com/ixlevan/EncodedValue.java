package com.ixlevan;

import java.io.IOException;

/**
 * An ASN.1 value that writes its own tag, length and contents.
 */
public abstract class EncodedValue extends EncodableBase {
    /**
     * An encoded value is its own primitive form.
     */
    public EncodedValue buildPrimitive() {
        return this;
    }

    /**
     * Redeclared so that each value defines them; the inherited forms would call themselves
     * through buildPrimitive.
     */
    public abstract int hashCode();

    public abstract boolean equals(Object o);

    abstract void writeTo(DERWriter out) throws IOException;
}
