package com.ixlevan;

import java.io.IOException;

/**
 * Builds its value on demand.
 */
public interface EncodableSource extends DEREncodable {
    EncodedValue build() throws IOException;
}
