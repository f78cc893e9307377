package com.ixlevan.encap.android.client.api;

/**
 * What an operation's context is for: activating the device, authenticating or signing.
 *
 * @see Context
 */
public enum Purpose {
    ACTIVATION,
    AUTHENTICATION,
    SIGNING,
}
