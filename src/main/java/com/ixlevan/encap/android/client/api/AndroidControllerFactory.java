/*
 * Lazily creates one process-wide Controller backed by ControllerImpl on the first getInstance
 * call and returns that same instance on every later call.
 */
package com.ixlevan.encap.android.client.api;

import com.ixlevan.ControllerImpl;
import com.ixlevan.encap.android.client.api.exception.ErrorCodeException;

/**
 * Creates the Controller instance for the Android platform.
 */
public abstract class AndroidControllerFactory {
	private static volatile Controller instance;
	
	public static synchronized Controller getInstance(android.content.Context context) throws ErrorCodeException {
		if (instance == null) {
			synchronized (AndroidControllerFactory.class) {
				if (instance == null) {
					// Only the context from the first successful call is used; contexts passed
					// later are ignored because the instance already exists.
					instance = new ControllerImpl(context);
				}
			}
		}
		return instance;
	}

}
