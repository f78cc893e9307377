package com.ixlevan;

/**
 * Anything that can give its ASN.1 value for DER encoding.
 */
public interface DEREncodable {
    /**
     * @return the value that DERWriter writes for this object
     */
    EncodedValue toEncodable();
}
