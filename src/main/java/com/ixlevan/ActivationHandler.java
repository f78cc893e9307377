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
     * Receives a response code.
     *
     * @param keySize Code of the response
     */
    void notifyCode(int keySize);

    /**
     * Receives a flag.
     *
     * @param signingEnabled flag value
     */
    void notifyFlag(boolean signingEnabled);

}
