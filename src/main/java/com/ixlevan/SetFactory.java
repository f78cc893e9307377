/*
 * Builds a SetValue from its source's vector without sorting, so elements stay in read order; an
 * IOException becomes EncodingException with the cause kept.
 */
package com.ixlevan;

import java.io.IOException;

public final class SetFactory implements EncodableSupplier {
    private InputStreamSource source;

    SetFactory(InputStreamSource source) {
        this.source = source;
    }

    public final EncodedValue build() throws IOException {
        return new SetValue(this.source.readVector(), false);
    }

    public final EncodedValue toEncodable() {
        try {
            return build();
        } catch (IOException e) {
            throw new EncodingException(e.getMessage(), e);
        }
    }
}
