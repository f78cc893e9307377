package com.ixlevan;

import java.security.Provider;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public final class ProviderRegistry {
    static {
        ProviderRegistry.class.getName();
    }

    private ProviderRegistry() {
    }

    public static void registerProvider() {
        Provider p = Security.getProvider(BouncyCastleProvider.PROVIDER_NAME);
        if (p == null) {
            BouncyCastleProvider provider = new BouncyCastleProvider();
            Security.addProvider(provider);
        }
    }
}
