package com.ixlevan;

/**
 * Handler that receives activation results.
 */
public interface ActivationHandler extends BaseHandler {

    /**
     * Receives activation information.
     *
     * @param info Activation information object
     */
    void notifyInfo(ActivationInfo info);

    /**
     * Receives raw activation bytes.
     *
     * @param bytes The raw bytes
     */
    void notifyBytes(byte[] bytes);

    /**
     * Receives changed activation information.
     *
     * @param info Activation information object
     */
    void notifyInfoChanged(ActivationInfo info);

    /**
     * Sets the size of the key pair that later activations generate.
     *
     * @param keySize key size in bits
     */
    void setKeySize(int keySize);

    /**
     * Sets whether later activations generate and store a signing key pair.
     *
     * @param signingEnabled whether signing is enabled
     */
    void setSigningEnabled(boolean signingEnabled);

}
