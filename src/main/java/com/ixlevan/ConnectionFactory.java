package com.ixlevan;

import com.ixlevan.encap.android.client.api.Controller;

/**
 * Builds what a controller runs on: encrypted storage, the crypto provider, the HTTPS client and the router.
 */
public final class ConnectionFactory {

    private ConnectionFactory() {
    }

    public static ConnectionRouter create(android.content.Context context, Controller controller, CommandExecutor executor)
            throws Exception {
        StorageProvider storage = new EncryptedPreferences(context, new CipherUtil());
        CryptoProvider crypto = new DefaultCryptoProvider(context);
        ApiClient client = new ApiClient();
        // Builds both handlers now, so that a stored-data signature that fails to verify fails here.
        LicenseManager.getPrimaryInstance(executor, client, storage, crypto);
        LicenseManager.getSecondaryInstance(executor, client, storage, crypto);
        return new ConnectionRouter(executor, client, storage, crypto);
    }
}
