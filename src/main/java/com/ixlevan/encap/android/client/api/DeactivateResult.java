/*
 * A result type with no fields or methods, so it carries no data.
 */
package com.ixlevan.encap.android.client.api;

public class DeactivateResult {
}
