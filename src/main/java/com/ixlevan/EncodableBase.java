/*
 * Base for values that build an EncodedValue through buildPrimitive and serialize it with
 * DERWriter. Encoding, hashing and equality all go through buildPrimitive, so two objects are
 * equal when their built forms are equal, even across different DEREncodable types.
 */
package com.ixlevan;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public abstract class EncodableBase implements DEREncodable {
    public byte[] encodeToBytes() throws IOException {
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        (new DERWriter(bOut)).writeObject(this);
        return bOut.toByteArray();
    }

    public final byte[] encodeAs(String encoding) throws IOException {
        // Only the name DER is matched; any other name falls to encodeToBytes, which subclasses
        // may override.
        if (encoding.equals("DER")) {
            ByteArrayOutputStream bOut = new ByteArrayOutputStream();
            (new DERWriter(bOut)).writeObject(this);
            return bOut.toByteArray();
        }
        return encodeToBytes();
    }

    public final byte[] encodeDer() {
        try {
            return encodeAs("DER");
        } catch (IOException e) {
            // An IOException yields null, so callers of encodeDer must check for it.
            return null;
        }
    }

    public int hashCode() {
        // Each call builds the primitive anew, so hashing costs a full build.
        return buildPrimitive().hashCode();
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DEREncodable)) {
            return false;
        }
        return buildPrimitive().equals(((DEREncodable) o).toEncodable());
    }

    public abstract EncodedValue buildPrimitive();

    @Override
    public final EncodedValue toEncodable() {
        return buildPrimitive();
    }
}
