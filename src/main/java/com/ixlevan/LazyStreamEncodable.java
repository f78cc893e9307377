package com.ixlevan;

import java.io.IOException;

/**
 * Reads nothing until build. Each build call reads the source again.
 */
public class LazyStreamEncodable implements EncodableSource, DEREncodable {
    final int code;
    final InputStreamSource source;

    LazyStreamEncodable(int code, InputStreamSource source) {
        this.code = code;
        this.source = source;
    }

    @Override
    public EncodedValue build() throws IOException {
        return new LimitedInputStream(code, source.readVector());
    }

    @Override
    public EncodedValue toEncodable() {
        try {
            return build();
        } catch (IOException e) {
            // Wraps the checked IOException so that callers of toEncodable need no throws clause.
            throw new EncodingException(e.getMessage(), e);
        }
    }
}
