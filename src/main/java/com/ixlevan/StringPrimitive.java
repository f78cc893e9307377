package com.ixlevan;

/**
 * An ASN.1 string type.
 */
public interface StringPrimitive {
    /**
     * @return the text of the string
     */
    String getValue();
}
