/*
 * Result subtype for the finishAuthentication callback; it adds nothing to Result.
 */
package com.ixlevan.encap.android.client.api;

public class FinishAuthenticationResult extends Result {
}
