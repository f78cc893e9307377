/*
 * Makes sure the Bouncy Castle JCA provider is installed. It adds the provider to
 * java.security.Security only when no provider is registered under its name, so repeated calls
 * leave a single registration.
 */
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
        Provider provider = Security.getProvider(BouncyCastleProvider.PROVIDER_NAME);
        if (provider == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }
}
