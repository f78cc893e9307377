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
     * Receives the PIN, and the behavioral data that goes with it.
     *
     * @param pin  PIN bytes
     * @param data behavioral data, or null
     */
    void handleEncoded(byte[] pin, String data);
}
