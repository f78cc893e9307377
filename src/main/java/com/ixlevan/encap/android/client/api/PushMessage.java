package com.ixlevan.encap.android.client.api;

/**
 * A received push message and its type.
 */
public interface PushMessage {
	/**
	 * Key of the url in push messages.
	 */
	public static final String URL_KEY = "url";
	
	/**
	 * Implemented by PushMessageImpl, the class that PushMessageFactory builds from a URL.
	 */
	boolean isStartMessage();
	boolean isActivationMessage();
	boolean isAuthenticationMessage();
	boolean isSigningMessage();
	
	String getPushSessionId();

}
