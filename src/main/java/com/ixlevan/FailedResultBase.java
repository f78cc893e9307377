package com.ixlevan;

/**
 * Asks the controller for the PIN again, with the reason the last one failed.
 */
public class FailedResultBase extends ApplyTask {
    public final Throwable cause;

    public FailedResultBase(SecureClient source, String label, CryptoConfig cryptoConfig, KeyBundle keyBundle,
                            PinRequest request, Throwable cause) {
        super(source, label, cryptoConfig, keyBundle, request);
        this.cause = cause;
    }
}
