package com.ixlevan;

/**
 * Handler that receives activation and data results.
 */
public interface ActivationDataHandler extends DataHandler {

    /**
     * Receives activation information.
     *
     * @param info Activation information object
     */
    void handleInfo(ActivationInfo info);

    /**
     * Receives encoded bytes.
     *
     * @param bytes  Raw bytes
     * @param source Source string
     */
    void handleEncoded(byte[] bytes, String source);
}
