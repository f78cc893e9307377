/*
 * Defers reading until the value is needed: build reads the source's vector and wraps it with the
 * tag number in a LimitedInputStream, and toEncodable turns an IOException into an unchecked
 * EncodingException with the cause attached. Each call reads the source again.
 */
package com.ixlevan;

import java.io.IOException;

public class LazyStreamEncodable implements EncodableSource, DEREncodable {
    final int tagNo;
    final InputStreamSource source;

    LazyStreamEncodable(int tagNo, InputStreamSource source) {
        this.tagNo = tagNo;
        this.source = source;
    }

    @Override
    public EncodedValue build() throws IOException {
        return new LimitedInputStream(tagNo, source.readVector());
    }

    @Override
    public EncodedValue toEncodable() {
        try {
            return build();
        } catch (IOException e) {
            throw new EncodingException(e.getMessage(), e);
        }
    }
}
