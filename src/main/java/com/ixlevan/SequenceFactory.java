/*
 * Builds a SequenceValue from the vector read from its source on each build call; toEncodable
 * rethrows an IOException as IllegalStateException carrying only the message.
 */
package com.ixlevan;

import java.io.IOException;

public final class SequenceFactory implements EncodableSupplier {
    private InputStreamSource source;

    SequenceFactory(InputStreamSource source) {
        this.source = source;
    }

    public final EncodedValue build() throws IOException {
        return new SequenceValue(this.source.readVector());
    }

    public final EncodedValue toEncodable() {
        try {
            return build();
        } catch (IOException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }
}
