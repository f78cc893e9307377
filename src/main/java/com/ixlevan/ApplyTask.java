package com.ixlevan;

/**
 * Asks the controller for a PIN: carries the PIN policy, and in the key bundle the purpose and the context.
 */
public class ApplyTask implements Command {
    public final SecureClient source;
    public final String label;
    public final CryptoConfig cryptoConfig;
    public final KeyBundle keyBundle;
    public final Object request;

    public ApplyTask(SecureClient source, String label, CryptoConfig cryptoConfig, KeyBundle keyBundle, PinRequest request) {
        this.source = source;
        this.label = label;
        this.cryptoConfig = cryptoConfig;
        this.keyBundle = keyBundle;
        this.request = request;
    }
}
