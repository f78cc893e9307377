package com.ixlevan;

/**
 * Gives the crypto thread the storage it writes the encrypted private key record to, in the
 * secret store area.
 */
public final class PrivateKeyStore {
    public static PrivateKeyStore INSTANCE = new PrivateKeyStore();
    /**
     * The storage {@link DecryptionHelper#decrypt} reads the record from, so that a record written
     * here is always the one it finds.
     */
    public StorageProvider storage = DecryptionHelper.instance.session;

    private PrivateKeyStore() {
    }
}
