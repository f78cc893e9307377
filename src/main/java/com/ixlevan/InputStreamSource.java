package com.ixlevan;

import java.io.IOException;

/**
 * Supplies the members of a constructed value read from a stream.
 */
public interface InputStreamSource {
    VectorHolder readVector() throws IOException;
}
