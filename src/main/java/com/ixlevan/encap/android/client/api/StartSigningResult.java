package com.ixlevan.encap.android.client.api;

/**
 * Result of starting a signing.
 * @see StartAuthenticationResult
 */
public class StartSigningResult extends StartAuthenticationResult {
}
