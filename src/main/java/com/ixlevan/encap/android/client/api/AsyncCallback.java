package com.ixlevan.encap.android.client.api;

/**
 * A callback to be notified on success/failure of any asynchronous method calls. 
 */
public interface AsyncCallback<T> {

	/**
	 * Indicates success and calls back with an result object that indicates the outcome of the succeeded call.
	 */
	public void onSuccess(T result);
	
	/**
	 * Indicates failure and calls back with a throwable with additional information regarding the cause of failure.
	 */
	public void onFailure(Throwable caught);
}
