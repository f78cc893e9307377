package com.ixlevan.encap.android.client.api;

import com.ixlevan.LoggingController;
import com.ixlevan.encap.android.client.api.exception.ErrorCodeException;

/**
 * Creates Controller instances based on the Android platform. This is same as 
 * {@link com.ixlevan.encap.android.client.api.AndroidControllerFactory AndroidControllerFactory} only with additional logging capabilities. 
 */
public abstract class AndroidLoggingControllerFactory {
	private static volatile Controller instance;
	
	/**
	 * Wraps the same shared controller that AndroidControllerFactory returns, so both factories
	 * drive one underlying controller. Only the context from the first creation matters.
	 */
	public static synchronized Controller getInstance(android.content.Context context) throws ErrorCodeException {
		if (instance == null) {
			synchronized (AndroidLoggingControllerFactory.class) {
				if (instance == null) {
					instance = new LoggingController(AndroidControllerFactory.getInstance(context));
				}
			}
		}
		return instance;
	}

}
