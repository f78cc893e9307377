package com.ixlevan.encap.android.client.api;

import com.ixlevan.encap.android.client.api.exception.CommunicationException;

/**
 * The interface to the platform specific services; triggers messaging with the server and handles feedback.  
 */
public interface Controller {
	
	/**
	 * Loads the configuration.
	 * 
	 * @param resultHandler
	 * 			the handler for the result of loading the configuration.
	 */
	public void loadConfig(AsyncCallback<LoadConfigResult> resultHandler);
	
	/**
	 * Every operation reports its outcome only through the callback. CancelSessionResult has no
	 * fields, so the call to onSuccess is itself the whole result. Of all methods here, only
	 * setPublicKeyHashes declares a checked exception.
	 */
	public void cancelSession(AsyncCallback<CancelSessionResult> resultHandler);
	
	/**
	 * Starts the activation process with a given activation code.
	 * 
	 * @param activationCode
	 * 			the activation code.
	 * @param resultHandler
	 * 			the handler for the result of the activation start.
	 */
	public void startActivation(CharSequence activationCode, AsyncCallback<StartActivationResult> resultHandler);
	
	/**
	 * Finishes the activation process with the given pin code.
	 * 
	 * @param pinCode
	 * 			the pin code.
	 * @param resultHandler
	 * 			the handler for the result of the activation finish
	 * @see FinishActivationResult
	 */
	public void finishActivation(CharSequence pinCode, AsyncCallback<FinishActivationResult> resultHandler);
	
	/**
	 * Triggers the deactivation process.
	 * 
	 * @param callback
	 * 			the handler for the result of the deactivation.
	 */
	public void deactivate(AsyncCallback<DeactivateResult> callback);

	/**
	 * Starts an authentication.
	 * 
	 * @param result
	 * 			the handler for the result of the authentication start.
	 */
	public void startAuthentication(AsyncCallback<StartAuthenticationResult> result);

	/**
	 * Starts an authentication for the given data.
	 *
	 * @param dataToBeAuthenticated
	 * 			the data to be authenticated
	 * @param result
	 * 			the handler for the result of the authentication start
	 */
	public void startAuthentication(String dataToBeAuthenticated, AsyncCallback<StartAuthenticationResult> result);
	
	/**
	 * Finishes an authentication with the given PIN.
	 *  
	 * @param pinCode
	 * 			the PIN code
	 * @param result
	 * 			the handler for the result of the authentication finish
	 */
	public void finishAuthentication(CharSequence pinCode, AsyncCallback<FinishAuthenticationResult> result);
	
	/**
	 * Finishes an authentication with the given PIN and data.
	 *  
	 * @param pinCode
	 * 			the PIN code
	 * @param dataToAuthenticate
	 * 			the data that will be sent along with the pin.
	 * @param result
	 * 			the handler for the result of the authentication finish
	 */
	public void finishAuthentication(CharSequence pinCode, String dataToAuthenticate, AsyncCallback<FinishAuthenticationResult> result);

    /**
     * Starts an authentication or a signing for the given data.
     * @param dataToBeAuthenticated the data to be authenticated or signed
	 * @param result the handler for the result of the start
     */
	public void startAuthenticationOrSigning(String dataToBeAuthenticated, AsyncCallback<StartAuthenticationResult> result);

	/**
	 * Starts the signing process for the given data.
	 * 
	 * @param dataToBeSigned
	 * 			the data to be signed
	 * @param result
	 * 			the handler for the result of the signing start
	 */
	public void startSigning(String dataToBeSigned, AsyncCallback<StartSigningResult> result);

	/**
	 * Finishes the signing process with the given PIN code.
	 *  
	 * @param pinCode
	 * 			the PIN code
	 * @param result
	 * 			the handler for the result of the signing finish
	 */
	public void finishSigning(CharSequence pinCode, AsyncCallback<FinishSigningResult> result);
	
	/**
	 * Finishes the signing process with the given PIN code and data.
	 *  
	 * @param pinCode
	 * 			the PIN code
	 * @param dataToBeSigned
     *          the data to be signed
	 * @param result
	 * 			the handler for the result of the signing finish
	 */
	public void finishSigning(CharSequence pinCode, String dataToBeSigned, AsyncCallback<FinishSigningResult> result);
	
	/**
	 * Sets the push registration ID of the current device.
	 *  
	 * @param registrationId the registration Id of the current device.
	 */
	public void setPushRegistrationId(String registrationId);
	
	/**
	 * Sets the ID of the pushed session.
	 *  
	 * @param sessionId Pushed session ID which is used to carry out the session.
	 */
	public void setPushSessionId(String sessionId);

    /**
     * Has the same shape as setPushSessionId: a plain String, no callback and no checked
     * exception, so nothing here confirms the ID was accepted.
     */
    public void setIntermediatePushSessionId(String sessionId);
	
	
	/**
	 * Sets whether signing is enabled.
	 * 
	 * @param enabled
	 */
	public void setSigningEnabled(boolean enabled);
	
	/**
	 * Sets the key size used for signing.
	 *  
	 * @param keyBitSize
	 */
	public void setSigningKeySize(int keyBitSize);
	
	/**
	 * Sets whether the controller works in client-only mode.
	 * @param isClientOnly
	 */
	public void setClientOnly(boolean isClientOnly);
	
	/**
	 * Sets the server url the SDK connects with.
	 * 
	 * @param serverUrl
	 */
	public void setServerUrl(CharSequence serverUrl);
	
	/**
	 * Sets the timeout of connections.
	 * 
	 * @param timeoutInSeconds the timeout value
	 */
	public void setConnectionTimeout(int timeoutInSeconds);

	/**
	 * Sets the API key.
	 * 
	 * @param apiKey the API key to be set
	 */
	public void setApiKey(CharSequence apiKey);
	
	
	/**
	 * Sets the application Id.
	 * 
	 * @param applicationId the application identifier
	 */
	public void setApplicationId(CharSequence applicationId);
	
	
	/**
	 * Checks whether an operation is in progress or not
	 * @return true if YES otherwise false
	 */
	public boolean isOperationInProgress();
	
	/**
	 * Indicates whether an activation has already been finished successfully.
	 * 
	 * @return isActivated
	 */
	public boolean isActivated();

	/**
	 * Retrieves the registration ID.
	 * 
	 * @return The registration ID.
	 * */
	public CharSequence getRegistrationId();
	
	/**
	 * Sets the public key hashes to pin the server communication to.
	 * 
	 * @param publicKeyHashes public key hashes.
	 * @throws CommunicationException
	 */
	public void setPublicKeyHashes(String[] publicKeyHashes) throws CommunicationException;

}
