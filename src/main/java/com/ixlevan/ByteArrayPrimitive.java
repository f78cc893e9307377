/*
 * Final byte-array value that only hands its array to ByteArrayBase; the constructor is
 * package-private.
 */
package com.ixlevan;

public final class ByteArrayPrimitive extends ByteArrayBase {
    ByteArrayPrimitive(byte[] value) {
        super(value);
    }
}
