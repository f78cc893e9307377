package com.ixlevan;

/**
 * The same as EncodableSource.
 */
public interface EncodableSupplier extends EncodableSource {
}
