package com.ixlevan;

/**
 * Unchecked failure to build an ASN.1 value.
 */
public class EncodingException extends RuntimeException {
    public EncodingException(String message, Throwable cause) {
        super(message, cause);
    }
}
