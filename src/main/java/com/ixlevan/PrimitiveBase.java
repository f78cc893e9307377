package com.ixlevan;

import java.util.Arrays;

/**
 * Compares values through isEqualTo. By default two values are equal when their DER encodings
 * are, since DER gives each value a single encoding.
 */
public abstract class PrimitiveBase extends EncodedValue {
    public final boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof DEREncodable)) {
            return false;
        }
        return isEqualTo(((DEREncodable) o).toEncodable());
    }

    public int hashCode() {
        return Arrays.hashCode(encodeDer());
    }

    boolean isEqualTo(EncodedValue other) {
        return Arrays.equals(encodeDer(), other.encodeDer());
    }
}
