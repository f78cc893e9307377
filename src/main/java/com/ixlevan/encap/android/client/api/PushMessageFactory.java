/*
 * Turns a URL string into a PushMessage by passing it to the PushMessageImpl constructor, which
 * can reject it with URISyntaxException.
 */
package com.ixlevan.encap.android.client.api;

import com.ixlevan.PushMessageImpl;

import java.net.URISyntaxException;

/**
 * Creates push messages from urls.
 */
public class PushMessageFactory {

	public static PushMessage createFromUrl(String inputUrlString) throws URISyntaxException {
		return new PushMessageImpl(inputUrlString);
	}	
}
