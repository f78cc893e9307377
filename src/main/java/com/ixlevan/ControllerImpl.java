package com.ixlevan;

import android.os.Handler;
import android.os.Looper;

import com.ixlevan.encap.android.client.api.AsyncCallback;
import com.ixlevan.encap.android.client.api.CancelSessionResult;
import com.ixlevan.encap.android.client.api.Content;
import com.ixlevan.encap.android.client.api.Context;
import com.ixlevan.encap.android.client.api.Controller;
import com.ixlevan.encap.android.client.api.DeactivateResult;
import com.ixlevan.encap.android.client.api.FinishActivationResult;
import com.ixlevan.encap.android.client.api.FinishAuthenticationResult;
import com.ixlevan.encap.android.client.api.FinishSigningResult;
import com.ixlevan.encap.android.client.api.InputConfig;
import com.ixlevan.encap.android.client.api.InputType;
import com.ixlevan.encap.android.client.api.LoadConfigResult;
import com.ixlevan.encap.android.client.api.Purpose;
import com.ixlevan.encap.android.client.api.Result;
import com.ixlevan.encap.android.client.api.StartActivationResult;
import com.ixlevan.encap.android.client.api.StartAuthenticationResult;
import com.ixlevan.encap.android.client.api.StartSigningResult;
import com.ixlevan.encap.android.client.api.exception.CommunicationException;
import com.ixlevan.encap.android.client.api.exception.ErrorCode;
import com.ixlevan.encap.android.client.api.exception.ErrorCodeException;
import com.ixlevan.encap.android.client.api.exception.InputFormatException;
import com.ixlevan.encap.android.client.api.exception.UnexpectedException;
import com.ixlevan.encap.android.client.util.ByteUtil;
import com.ixlevan.encap.android.client.util.Obfuscator;
import com.ixlevan.encap.android.client.util.ObfuscatorFactory;

import java.util.Date;
import java.util.Random;

import org.json.JSONObject;

public final class ControllerImpl implements Controller, CommandExecutor {

    private final String apiPath = "XDI\\NGZE\u0005IFLZGAL\u0007KDAMF\\";
    private CharSequence applicationId = ActivationInfo.DEFAULT_APPLICATION_ID;
    private String applicationIdString = ActivationInfo.DEFAULT_APPLICATION_ID;
    private CharSequence serverUrl;
    private final ApiClient apiClient;
    private final Object urlObfuscator, pathObfuscator;
    private String pushSessionId;
    private int signingKeySize = 1024;
    private boolean signingEnabled = false;
    private AsyncCallback<LoadConfigResult> loadConfigCallback;
    private AsyncCallback<StartActivationResult> startActivationCallback;
    private AsyncCallback<FinishActivationResult> finishActivationCallback;
    private AsyncCallback<StartAuthenticationResult> startAuthenticationCallback;
    private AsyncCallback<FinishAuthenticationResult> finishAuthenticationCallback;
    private AsyncCallback<StartSigningResult> startSigningCallback; 
    private AsyncCallback<FinishSigningResult> finishSigningCallback;
    private ControllerState state;
    private boolean clientOnly;
    private boolean pinRequired;
    private int connectionTimeoutMillis = 20000;
    protected final Handler mainHandler = new Handler(Looper.getMainLooper());
    private CryptoConfig pinPolicy;
    private boolean signingRequested;
    private boolean signingOffered;
    private ConnectionRouter router;
    
    private class LoadConfigTask implements Runnable {

        AsyncCallback<LoadConfigResult> callback;

        public LoadConfigTask(AsyncCallback<LoadConfigResult> callback) {
            this.callback = callback;
        }

        @Override
        public final void run() {
            try {
                // Report a timeout failure if no result was delivered in time
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (LoadConfigTask.this) {
                            if (callback != null) {
                                setState(ControllerState.ERROR_LOAD_CONFIG);
                                callback.onFailure(new ErrorCodeException("Timed out after " + connectionTimeoutMillis + " ms", null, ErrorCode.clientErrorConnectionTimeout));
                                callback = null;
                            }
                        }
                    }
                }, connectionTimeoutMillis);
                // Contact the server
                final JSONObject response = apiClient.fetchConfig(applicationId, buildServerUrl());
                // Decode the key as a running sum over the delta table, starting at 97
                byte[] keyBytes = new byte[20];
                int value = 97;
                int index = 0;
                while (true) {
                    keyBytes[index] = (byte) value;
                    if (++index >= keyBytes.length) {
                        break;
                    }
                    value += configKeyBytes[index - 1];
                }
                final int activationCodeLength = response.getInt(new String(keyBytes, 0));
                final InputType inputType = InputType.create(response.getInt("activationCodeInputType"));
                final InputConfig inputConfig = new InputConfig();
                inputConfig.setInputType(inputType);
                inputConfig.setMinLength(activationCodeLength);
                inputConfig.setMaxLength(activationCodeLength);
                final LoadConfigResult result = new LoadConfigResult();
                result.setInputConfig(inputConfig);
                result.setPurpose(Purpose.ACTIVATION);
                setState(ControllerState.AWAITING_START_ACTIVATION);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (LoadConfigTask.this) {
                            if (callback != null) {
                                callback.onSuccess(result);
                                callback = null;
                            }
                        }
                    }
                });
            } catch (final Exception error) {
                setState(ControllerState.ERROR_LOAD_CONFIG);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (LoadConfigTask.this) {
                            if (callback != null) {
                                callback.onFailure(ErrorMapper.toErrorCodeException(error));
                                callback = null;
                            }
                        }
                    }
                });
            }
        }
    }

    private class CancelSessionTask implements Runnable {

        final AsyncCallback<CancelSessionResult> callback;

        public CancelSessionTask(AsyncCallback<CancelSessionResult> callback) {
            this.callback = callback;
        }

        @Override
        public final void run() {
            try {
                setState(ControllerState.PROCESSING_CANCEL_SESSION);
                apiClient.cancelSession(
                        getRegistrationId(),
                        applicationId,
                        buildServerUrl());
                final CancelSessionResult response = new CancelSessionResult();
                setState(ControllerState.READY);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(response);
                    }
                });
            } catch (final Exception error) {
                setState(ControllerState.ERROR_CANCEL_SESSION);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(ErrorMapper.toErrorCodeException(error));
                    }
                });
            }
        }
    }

    private enum ControllerState {

        READY,
        PROCESSING_CANCEL_SESSION,
        ERROR_CANCEL_SESSION,
        PROCESSING_LOAD_CONFIG,
        ERROR_LOAD_CONFIG,
        AWAITING_START_ACTIVATION,
        PROCESSING_START_ACTIVATION,
        AWAITING_FINISH_ACTIVATION,
        PROCESSING_FINISH_ACTIVATION,
        FINISHED_ACTIVATION,
        ERROR_ACTIVATION,
        PROCESSING_START_AUTHENTICATION,
        AWAITING_FINISH_AUTHENTICATION,
        PROCESSING_FINISH_AUTHENTICATION,
        FINISHED_AUTHENTICATION,
        ERROR_AUTHENTICATION,
        PROCESSING_START_SIGNING,
        AWAITING_FINISH_SIGNING,
        PROCESSING_FINISH_SIGNING,
        FINISHED_SIGNING,
        ERROR_SIGNING;

        public boolean isActivationState() {
            return this == AWAITING_START_ACTIVATION
                    || this == PROCESSING_START_ACTIVATION
                    || this == AWAITING_FINISH_ACTIVATION
                    || this == PROCESSING_FINISH_ACTIVATION
                    || this == FINISHED_ACTIVATION
                    || this == ERROR_ACTIVATION;
        }

        public boolean isAuthenticationState() {
            return this == PROCESSING_START_AUTHENTICATION
                    || this == AWAITING_FINISH_AUTHENTICATION
                    || this == PROCESSING_FINISH_AUTHENTICATION
                    || this == FINISHED_AUTHENTICATION
                    || this == ERROR_AUTHENTICATION;
        }

        public boolean isSigningState() {
            return this == PROCESSING_START_SIGNING
                    || this == AWAITING_FINISH_SIGNING
                    || this == PROCESSING_FINISH_SIGNING
                    || this == FINISHED_SIGNING
                    || this == ERROR_SIGNING;
        }
        
        public final boolean isProcessing() {
            switch (this) {
                case PROCESSING_CANCEL_SESSION:
                case PROCESSING_LOAD_CONFIG:
                case PROCESSING_START_ACTIVATION:
                case PROCESSING_FINISH_ACTIVATION:
                case PROCESSING_START_AUTHENTICATION:
                case PROCESSING_FINISH_AUTHENTICATION:
                case PROCESSING_START_SIGNING:
                case PROCESSING_FINISH_SIGNING:
                    return true;
                default:
                    return false;
            }
        }
    }

    static {
        Controller.class.getName();
    }

    public ControllerImpl(android.content.Context context) throws ErrorCodeException {
        urlObfuscator = new ObfuscatorFactory().createObfuscator();
        pathObfuscator = new ObfuscatorFactory().createObfuscator(new Random(13).nextInt(127));
        setState(ControllerState.READY);
        try {
            router = ConnectionFactory.create(context, this, this);
        } catch (Exception error) {
            throw ErrorMapper.toErrorCodeException(error);
        }
        apiClient = (ApiClient) router.getClient();
        applyConnectionTimeout(connectionTimeoutMillis);
    }

    @Override
    public final void cancelSession(AsyncCallback<CancelSessionResult> callback) {
        new Thread(new CancelSessionTask(callback)).start();
    }

    @Override
    public final void loadConfig(AsyncCallback<LoadConfigResult> callback) {
        if (state.isProcessing()) {
            callback.onFailure(operationInProgressError("loadConfig"));
            return;
        }
        setState(ControllerState.PROCESSING_LOAD_CONFIG);
        loadConfigCallback = callback;
        new Thread(new LoadConfigTask(callback)).start();
    }

    @Override
    public final void startActivation(CharSequence activationCode, AsyncCallback<StartActivationResult> callback) {
        if (state.isProcessing()) {
            callback.onFailure(operationInProgressError("startActivation"));
            return;
        }
        setState(ControllerState.PROCESSING_START_ACTIVATION);
        try {
            String appId = applicationId.toString();
            ActivationInfo activationInfo = new ActivationInfo(ResponseCode.ZERO);
            activationInfo.serialNumber = ConnectionRouter.decodeLiteral(27, -25, -9);
            activationInfo.applicationId = appId;
            activationInfo.serverUrl = buildServerUrl().toString();
            activationInfo.activationCode = activationCode == null ? null : activationCode.toString();
            activationInfo.pushSessionId = pushSessionId;
            startActivationCallback = callback;
            boolean clientOnlyMode = clientOnly;
            boolean hasActivationCode = activationCode != null && activationCode.length() > 0;
            if (!(clientOnlyMode && hasActivationCode)) {
                if (!clientOnlyMode && !hasActivationCode) {
                    throw new IllegalArgumentException("Missing activation code when not in client only mode.");
                }
                apiClient.setClientOnly(clientOnly);
                apiClient.setPinRequired(pinRequired);
                router.getPrimary().setKeySize(signingKeySize);
                router.getPrimary().setSigningEnabled(signingEnabled);
                router.route(activationInfo);
                return;
            }
            throw new IllegalArgumentException("Unexpected activation code when in client only mode.");
        } catch (Exception ex) {
            setState(ControllerState.ERROR_ACTIVATION);
            callback.onFailure(ErrorMapper.toErrorCodeException(ex));
        }
    }

    @Override
    public final void deactivate(AsyncCallback<DeactivateResult> callback) {
        String appId = applicationId.toString();
        ActivationInfo info = new ActivationInfo(ResponseCode.ZERO);
        info.serialNumber = ConnectionRouter.decodeLiteral(55, 10, -2);
        info.applicationId = appId;
        router.deactivate(info);
        callback.onSuccess(new DeactivateResult());
    }

    @Override
    public final void startAuthentication(AsyncCallback<StartAuthenticationResult> callback) {
        startAuthentication(null, callback);
    }

    @Override
    public final void startAuthentication(String clientData, AsyncCallback<StartAuthenticationResult> callback) {
        if (!isActivated()) {
            callback.onFailure(ErrorMapper.toErrorCodeException(new StorageException("Not activated.")));
            return;
        }
        if (state.isProcessing()) {
            callback.onFailure(operationInProgressError("startAuthentication"));
            return;
        }
        setState(ControllerState.PROCESSING_START_AUTHENTICATION);
        signingRequested = signingOffered;
        startAuthenticationCallback = callback;
        try {
            String appId = applicationId.toString();
            ActivationInfo activationInfo = new ActivationInfo(ResponseCode.ONE);
            activationInfo.serialNumber = ConnectionRouter.decodeLiteral(41, -25, -8);
            activationInfo.applicationId = appId;
            activationInfo.serverUrl = buildServerUrl().toString();
            activationInfo.pushSessionId = pushSessionId;
            apiClient.setClientOnly(clientOnly);
            apiClient.setClientData(clientData);
            apiClient.setPinRequired(pinRequired);
            router.route(activationInfo);
        } catch (Exception ex) {
            setState(ControllerState.ERROR_AUTHENTICATION);
            callback.onFailure(ErrorMapper.toErrorCodeException(ex));
        }
    }

    @Override
    public final void startSigning(String clientData, AsyncCallback<StartSigningResult> callback) {
        signingRequested = false;
        if (!isActivated()) {
            callback.onFailure(ErrorMapper.toErrorCodeException(new StorageException("Not activated.")));
            return;
        }
        if (state.isProcessing()) {
            callback.onFailure(operationInProgressError("startSigning"));
            return;
        }
        if (!signingEnabled) {
            callback.onFailure(new UnexpectedException("Signing is not enabled.", null, ErrorCode.clientErrorConfiguration));
            return;
        }
        setState(ControllerState.PROCESSING_START_SIGNING);
        startSigningCallback = callback;
        try {
            String appId = applicationId.toString();
            ActivationInfo activationInfo = new ActivationInfo(ResponseCode.TWO);
            activationInfo.serialNumber = ConnectionRouter.decodeLiteral(21, -7, -8);
            activationInfo.applicationId = appId;
            activationInfo.serverUrl = buildServerUrl().toString();
            activationInfo.pushSessionId = pushSessionId;
            apiClient.setClientOnly(clientOnly);
            apiClient.setClientData(clientData);
            apiClient.setPinRequired(pinRequired);
            router.route(activationInfo);
        } catch (Exception ex) {
            setState(ControllerState.ERROR_SIGNING);
            callback.onFailure(ErrorMapper.toErrorCodeException(ex));
        }
    }

    @Override
    public final void startAuthenticationOrSigning(String clientData, AsyncCallback<StartAuthenticationResult> callback) {
        signingOffered = true;
        startAuthentication(clientData, callback);
        signingOffered = false;
    }

    @Override
    public final void finishActivation(CharSequence pin, AsyncCallback<FinishActivationResult> callback) {
        if (state.isProcessing()) {
            callback.onFailure(operationInProgressError("finishActivation"));
            return;
        }
        if (state != ControllerState.AWAITING_FINISH_ACTIVATION) {
            callback.onFailure(ErrorMapper.toErrorCodeException(illegalStateFor("finishActivation")));
            return;
        }
        try {
            checkPinLength(pin, pinPolicy.pinLength, pinPolicy.pinLength);
            final byte[] pinBytes = ByteUtil.getBytesUtf8Secure(pin);
            finishActivationCallback = callback;
            setState(ControllerState.PROCESSING_FINISH_ACTIVATION);
            router.writePrimary(pinBytes);
        } catch (InputFormatException ex) {
            callback.onFailure(ErrorMapper.toErrorCodeException(ex));
        } catch (Exception ex) {
            setState(ControllerState.ERROR_ACTIVATION);
            callback.onFailure(ErrorMapper.toErrorCodeException(ex));
        }
    }

    @Override
    public final void finishAuthentication(CharSequence pin, AsyncCallback<FinishAuthenticationResult> callback) {
        finishAuthentication(pin, null, callback);
    }

    @Override
    public final void finishAuthentication(CharSequence pin, String behavioralData, AsyncCallback<FinishAuthenticationResult> callback) {
        if (state.isProcessing()) {
            callback.onFailure(operationInProgressError("finishAuthentication"));
            return;
        }
        if (state != ControllerState.AWAITING_FINISH_AUTHENTICATION) {
            callback.onFailure(ErrorMapper.toErrorCodeException(illegalStateFor("finishAuthentication")));
            return;
        }
        try {
            checkPinLength(pin, pinPolicy.pinLength, pinPolicy.pinLength);
            final byte[] pinBytes = ByteUtil.getBytesUtf8Secure(pin);
            finishAuthenticationCallback = callback;
            setState(ControllerState.PROCESSING_FINISH_AUTHENTICATION);
            router.writeAuthenticationPin(pinBytes, behavioralData);
        } catch (final InputFormatException ex) {
            callback.onFailure(ErrorMapper.toErrorCodeException(ex));
        } catch (final Exception ex) {
            setState(ControllerState.ERROR_AUTHENTICATION);
            callback.onFailure(ErrorMapper.toErrorCodeException(ex));
        }
    }

    @Override
    public final void finishSigning(CharSequence pin, AsyncCallback<FinishSigningResult> callback) {
        finishSigning(pin, null, callback);
    }

    @Override
    public final void finishSigning(CharSequence pin, String behavioralData, AsyncCallback<FinishSigningResult> callback) {
        if (state.isProcessing()) {
            callback.onFailure(operationInProgressError("finishSigning"));
            return;
        }
        if (state != ControllerState.AWAITING_FINISH_SIGNING) {
            callback.onFailure(ErrorMapper.toErrorCodeException(illegalStateFor("finishSigning")));
            return;
        }
        try {
            checkPinLength(pin, pinPolicy.pinLength, pinPolicy.pinLength);
            byte[] pinBytes = ByteUtil.getBytesUtf8Secure(pin);
            finishSigningCallback = callback;
            setState(ControllerState.PROCESSING_FINISH_SIGNING);
            router.writeSigningPin(pinBytes, behavioralData);
        } catch (InputFormatException ex) {
            callback.onFailure(ErrorMapper.toErrorCodeException(ex));
        } catch (Exception ex) {
            setState(ControllerState.ERROR_SIGNING);
            callback.onFailure(ErrorMapper.toErrorCodeException(ex));
        }
    }

    @Override
    public final CharSequence getRegistrationId() {
        return LicenseManager.getValidatedValue(applicationId.toString());
    }

    @Override
    public final boolean isActivated() {
        return LicenseManager.checkLicense(applicationId.toString());
    }

    @Override
    public final boolean isOperationInProgress() {
        return state.isProcessing();
    }

    public final void setClientOnly(boolean clientOnly) {
        this.clientOnly = clientOnly;
    }

    private StringBuffer buildServerUrl() {
        if (serverUrl == null) {
            throw new RuntimeException(decodeBytes(10, 9, 0));
        }
        StringBuffer url = new StringBuffer(((Obfuscator) urlObfuscator).deObfuscate(serverUrl));
        if (url.length() == 0 || url.charAt(url.length() - 1) != '/') {
            url.append('/');
        }
        url.append((Object) ((Obfuscator) pathObfuscator).deObfuscate(apiPath));
        return url;
    }

    @Override
    public final void setServerUrl(CharSequence serverUrl) {
        this.serverUrl = ((Obfuscator) urlObfuscator).obfuscate(serverUrl);
    }

    public final void setApplicationId(CharSequence applicationId) {
        this.applicationId = applicationId;
    }

    private void setState(ControllerState state) {
        this.state = state;
    }

    public final void setApiKey(CharSequence apiKey) {
        apiClient.setApiKey(apiKey);
    }

    private void applyConnectionTimeout(int connectionTimeout) {
        apiClient.setTimeout(connectionTimeout);
        router.getPrimary().setTimeout(connectionTimeout);
        router.getSecondary().setTimeout(connectionTimeout);
    }

    public final void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeoutMillis = connectionTimeout;
        applyConnectionTimeout(connectionTimeout);
    }

    public final void setPublicKeyHashes(String[] publicKeyHashes) throws CommunicationException {
        try {
            apiClient.setPublicKeyHashes(publicKeyHashes);
        }
        catch (CodedException ex) {
            throw new CommunicationException("Unable to set public key hashes: ", ex, ErrorCode.clientErrorConfiguration);
        }
    }

    public final void setPushRegistrationId(String pushRegistrationId) {
        apiClient.setPushRegistrationId(pushRegistrationId);
    }

    public final void setPushSessionId(String pushSessionId) {
        this.pushSessionId = pushSessionId;
    }

    public final void setIntermediatePushSessionId(String sessionId) {
        switch (state) {
            case AWAITING_FINISH_ACTIVATION:
                router.sendPrimary(sessionId);
                break;
            case AWAITING_FINISH_AUTHENTICATION:
            case AWAITING_FINISH_SIGNING:
                router.sendSecondary(sessionId);
                break;
        }
    }

    public final void setSigningKeySize(int signingKeySize) {
        this.signingKeySize = signingKeySize;
    }

    public final void setSigningEnabled(boolean signingEnabled) {
        this.signingEnabled = signingEnabled;
    }

    @Override
    public void execute(final Command[] commands) throws Exception {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Command command = commands[0];
                if (command instanceof ApplyTask) {
                    ApplyTask applyTask = (ApplyTask) command;
                    pinPolicy = applyTask.cryptoConfig;
                    InputConfig inputConfig = new InputConfig();
                    InputType inputType;
                    String pinType = applyTask.cryptoConfig.pinType;
                    if (decodeBytes(0, 4, -14).equals(pinType)) {
                        inputType = InputType.NUMERIC;
                    } else if (decodeBytes(6, -9, -16).equals(pinType)) {
                        inputType = InputType.ALPHA;
                    } else if (decodeBytes(30, -9, -9).equals(pinType)) {
                        inputType = InputType.ALPHANUMERIC;
                    } else {
                        inputType = InputType.ANY;
                    }
                    inputConfig.setInputType(inputType);
                    inputConfig.setMinLength(applyTask.cryptoConfig.pinLength);
                    inputConfig.setMaxLength(applyTask.cryptoConfig.pinLength);
                    Purpose purpose;
                    ResponseCode status = applyTask.keyBundle.status;
                    switch (status.code) {
                        case 0:
                            purpose = Purpose.ACTIVATION;
                            break;
                        case 1:
                            purpose = Purpose.AUTHENTICATION;
                            break;
                        case 2:
                            purpose = Purpose.SIGNING;
                            break;
                        default:
                            throw new IllegalArgumentException("Unexpected purpose: " + status);
                    }
                    if (state.isActivationState()) {
                        if (!Purpose.ACTIVATION.equals(purpose)) {
                            logIgnoredPin(applyTask);
                            return;
                        }
                        setState(ControllerState.AWAITING_FINISH_ACTIVATION);
                        if (applyTask instanceof FailedResultBase) {
                            final Throwable cause = ((FailedResultBase) applyTask).cause;
                            finishActivationCallback.onFailure(ErrorMapper.toErrorCodeException(cause));
                        } else {
                            Context result = buildContext(applyTask, inputConfig, purpose);
                            result.setContent(null);
                            startActivationCallback.onSuccess((StartActivationResult) result);
                        }
                    } else if (state.isAuthenticationState()) {
                        switch (state) {
                            case PROCESSING_START_AUTHENTICATION:
                                if ((!signingRequested || !Purpose.SIGNING.equals(purpose)) && !Purpose.AUTHENTICATION.equals(purpose)) {
                                    setState(ControllerState.ERROR_AUTHENTICATION);
                                    startAuthenticationCallback.onFailure(ErrorMapper.toErrorCodeException(new IllegalArgumentException("Expected purpose " + Purpose.AUTHENTICATION + ", got " + purpose + " in state " + state)));
                                    return;
                                }
                                break;
                            case PROCESSING_FINISH_AUTHENTICATION:
                                if (!Purpose.AUTHENTICATION.equals(purpose)) {
                                    setState(ControllerState.ERROR_AUTHENTICATION);
                                    finishAuthenticationCallback.onFailure(ErrorMapper.toErrorCodeException(new IllegalArgumentException("Expected purpose " + Purpose.AUTHENTICATION + ", got " + purpose + " in state " + state)));
                                    return;
                                }
                                break;
                            default:
                                logIgnoredPin(applyTask);
                                return;
                        }
                        if (signingRequested && Purpose.SIGNING.equals(purpose)) {
                            setState(ControllerState.AWAITING_FINISH_SIGNING);
                        } else {
                            setState(ControllerState.AWAITING_FINISH_AUTHENTICATION);
                        }
                        if (!(applyTask instanceof FailedResultBase)) {
                            Context result = buildContext(applyTask, inputConfig, purpose);
                            startAuthenticationCallback.onSuccess((StartAuthenticationResult) result);
                        } else {
                            final Throwable cause = ((FailedResultBase) applyTask).cause;
                            finishAuthenticationCallback.onFailure(ErrorMapper.toErrorCodeException(cause));
                        }
                    } else if (state.isSigningState()) {
                        switch (state) {
                            case PROCESSING_START_SIGNING:
                                if (!Purpose.SIGNING.equals(purpose)) {
                                    setState(ControllerState.ERROR_SIGNING);
                                    startSigningCallback.onFailure(ErrorMapper.toErrorCodeException(new IllegalArgumentException("Expected purpose " + Purpose.SIGNING + ", got " + purpose + " in state " + state)));
                                    return;
                                }
                                break;
                            case PROCESSING_FINISH_SIGNING:
                                if (!Purpose.SIGNING.equals(purpose)) {
                                    setState(ControllerState.ERROR_SIGNING);
                                    finishSigningCallback.onFailure(ErrorMapper.toErrorCodeException(new IllegalArgumentException("Expected purpose " + Purpose.SIGNING + ", got " + purpose + " in state " + state)));
                                    return;
                                }
                                break;
                            default:
                                logIgnoredPin(applyTask);
                                return;
                        }
                        setState(ControllerState.AWAITING_FINISH_SIGNING);
                        if (!(applyTask instanceof FailedResultBase)) {
                            Context result = buildContext(applyTask, inputConfig, purpose);
                            startSigningCallback.onSuccess((StartSigningResult) result);
                        } else {
                            final Throwable cause = ((FailedResultBase) applyTask).cause;
                            finishSigningCallback.onFailure(ErrorMapper.toErrorCodeException(cause));
                        }
                    }
                } else if (command instanceof TokenResult) {
                    TokenResult tokenResult = (TokenResult) command;
                    Attributes response = tokenResult.attributes;
                    if (state.isActivationState()) {
                        if (state == ControllerState.PROCESSING_FINISH_ACTIVATION && response.getSize() == 0) {
                            Result result;
                            result = new FinishActivationResult();
                            setLastUsedFromResponse(result, response);
                            result.setResponseContent(response.getBlob());
                            applyResponseType(result, response);
                            setState(ControllerState.FINISHED_ACTIVATION);
                            finishActivationCallback.onSuccess((FinishActivationResult) result);
                        } else {
                            final Throwable cause = response.getError();
                            switch (state) {
                                case PROCESSING_START_ACTIVATION:
                                    setState(ControllerState.AWAITING_START_ACTIVATION);
                                    startActivationCallback.onFailure(ErrorMapper.toErrorCodeException(cause));
                                    break;
                                case PROCESSING_FINISH_ACTIVATION:
                                    setState(ControllerState.ERROR_ACTIVATION);
                                    finishActivationCallback.onFailure(ErrorMapper.toErrorCodeException(cause));
                                    break;
                                case PROCESSING_LOAD_CONFIG:
                                    setState(ControllerState.ERROR_ACTIVATION);
                                    loadConfigCallback.onFailure(ErrorMapper.toErrorCodeException(cause));
                                    break;
                                default:
                                    logIgnoredResult(tokenResult);
                                    return;
                            }
                        }
                    } else if (state.isAuthenticationState()) {
                        if (state == ControllerState.PROCESSING_FINISH_AUTHENTICATION && response.getSize() == 0) {
                            Result result = new FinishAuthenticationResult();
                            setLastUsedFromResponse(result, response);
                            result.setResponseContent(response.getBlob());
                            applyResponseType(result, response);
                            setState(ControllerState.FINISHED_AUTHENTICATION);
                            finishAuthenticationCallback.onSuccess((FinishAuthenticationResult) result);
                        } else {
                            final Throwable cause = response.getError();
                            switch (state) {
                                case PROCESSING_START_AUTHENTICATION:
                                    setState(ControllerState.ERROR_AUTHENTICATION);
                                    startAuthenticationCallback.onFailure(ErrorMapper.toErrorCodeException(cause));
                                    break;
                                case PROCESSING_FINISH_AUTHENTICATION:
                                    setState(ControllerState.ERROR_AUTHENTICATION);
                                    finishAuthenticationCallback.onFailure(ErrorMapper.toErrorCodeException(cause));
                                    break;
                                default:
                                    logIgnoredResult(tokenResult);
                                    return;
                            }
                        }
                    } else if (state.isSigningState()) {
                        if (state == ControllerState.PROCESSING_FINISH_SIGNING && response.getSize() == 0) {
                            Result result = new FinishSigningResult();
                            setLastUsedFromResponse(result, response);
                            result.setResponseContent(response.getBlob());
                            applyResponseType(result, response);
                            setState(ControllerState.FINISHED_SIGNING);
                            finishSigningCallback.onSuccess((FinishSigningResult) result);
                        } else {
                            final Throwable error = response.getError();
                            switch (state) {
                                case PROCESSING_START_SIGNING:
                                    setState(ControllerState.ERROR_SIGNING);
                                    startSigningCallback.onFailure(ErrorMapper.toErrorCodeException(error));
                                    break;
                                case PROCESSING_FINISH_SIGNING:
                                    setState(ControllerState.ERROR_SIGNING);
                                    finishSigningCallback.onFailure(ErrorMapper.toErrorCodeException(error));
                                    break;
                                default:
                                    logIgnoredResult(tokenResult);
                                    return;
                            }
                        }
                    } else {
                        logIgnoredResult(tokenResult);
                    }
                } else if (command instanceof ErrorEvent) {
                    ErrorEvent errorEvent = (ErrorEvent) command;
                    final Throwable cause = errorEvent.error;
                    switch (state) {
                        case PROCESSING_LOAD_CONFIG:
                            setState(ControllerState.ERROR_ACTIVATION);
                            loadConfigCallback.onFailure(ErrorMapper.toErrorCodeException(cause));
                            return;
                        case PROCESSING_START_ACTIVATION:
                            setState(ControllerState.ERROR_ACTIVATION);
                            startActivationCallback.onFailure(ErrorMapper.toErrorCodeException(cause));
                            return;
                        case PROCESSING_FINISH_ACTIVATION:
                            setState(ControllerState.ERROR_ACTIVATION);
                            finishActivationCallback.onFailure(ErrorMapper.toErrorCodeException(cause));
                            return;
                        case PROCESSING_START_AUTHENTICATION:
                            setState(ControllerState.ERROR_AUTHENTICATION);
                            startAuthenticationCallback.onFailure(ErrorMapper.toErrorCodeException(cause));
                            return;
                        case PROCESSING_FINISH_AUTHENTICATION:
                            setState(ControllerState.ERROR_AUTHENTICATION);
                            finishAuthenticationCallback.onFailure(ErrorMapper.toErrorCodeException(cause));
                            return;
                        case PROCESSING_START_SIGNING:
                            setState(ControllerState.ERROR_SIGNING);
                            startSigningCallback.onFailure(ErrorMapper.toErrorCodeException(cause));
                            return;
                        case PROCESSING_FINISH_SIGNING:
                            setState(ControllerState.ERROR_SIGNING);
                            finishSigningCallback.onFailure(ErrorMapper.toErrorCodeException(cause));
                            return;
                    }
                }
            }
        });
    }

    private void logIgnoredPin(ApplyTask command) {
        StringBuilder message = new StringBuilder("Ignoring PIN callback in state ").append(state).append(": ").append(command)
                .append(", purpose: ");
        message.append(((PinRequest) command.request).getPurpose());
    }

    private void logIgnoredResult(TokenResult result) {
        new StringBuilder("Ignoring Result callback in state ").append(state).append(": ").append(result);
    }

    private void setLastUsedFromResponse(Result result, Attributes response) {
        try {
            String lastUsed = response.getKeyword();
            if (lastUsed != null && lastUsed.length() > 0) {
                long time = Long.parseLong(lastUsed);
                result.setLastUsed(new Date(time));
            }
        } catch (Exception e) {
            // an unparsable lastUsed value is ignored
        }
    }

    private static void applyResponseType(Result result, Attributes response) {
        switch (response.getRevision()) {
            case 1:
                result.setResponseType(Result.ResponseType.OTP);
                break;
            case 3:
                result.setResponseType(Result.ResponseType.SAML_TOKEN);
                break;
            default:
                result.setResponseType(Result.ResponseType.MESSAGE);
                break;
        }
    }

    private IllegalStateException illegalStateFor(String operation) {
        return new IllegalStateException("Can not process " + operation + " in state " + state);
    }

    private UnexpectedException operationInProgressError(String operation) {
        return new UnexpectedException("Can not process " + operation + " in state " + state, null, ErrorCode.clientErrorOperationInProgress);
    }

    private void checkPinLength(final CharSequence pin, int minLength, int maxLength) throws InputFormatException {
        if (pin == null || pin.length() < minLength || pin.length() > maxLength) {
            throw new InputFormatException("Expected PIN length [" + minLength + ".." + maxLength + "], got " + describeLength(pin), null, ErrorCode.clientErrorInvalidInputFormat);
        }
    }

    private static String describeLength(final CharSequence pin) {
        return pin == null ? "null" : pin.length() + "";
    }

    private static Context buildContext(ApplyTask command, InputConfig inputConfig, Purpose purpose) {
        Context result;
        if (purpose == Purpose.AUTHENTICATION) {
            result = new StartAuthenticationResult();
        } else if (purpose == Purpose.SIGNING) {
            result = new StartSigningResult();
        } else {
            result = new StartActivationResult();
        }
        result.setInputConfig(inputConfig);
        result.setPurpose(purpose);
        Content content = new Content();
        content.setData(command.keyBundle.content);
        content.setType(command.keyBundle.contentType);
        content.setTitle(command.keyBundle.title);
        result.setContent(content);
        return result;
    }

    private static final byte[] configKeyBytes = {2, 17, -11, 13, -21, 19, -11, 6, -1, -43, 44, -11, 1, -25, 25, 9, -7, 13, -12};

    private static final byte[] lookupBytes = {7,-8,-8,13,-9,-6,11,4,-8,-7,-14,13,4,-17,13,-29,29,-6,-76,73,10,-83,78,1,5,-84,83,-14,15,-70,11,4,-8,-7,13,7,-8,-8,13,-9,-6 };

    // Decodes a string as a running sum over lookupBytes, starting at diff + 106.
    private static String decodeBytes(int from, int diff, int fixed) {
        int length = 21 + fixed;
        final byte[] data = new byte[length];
        int offset = diff + 106;
        int i = 0;
        while (true) {
            data[i] = (byte) offset;
            if (++i >= length) {
                return new String(data, 0);
            }
            offset += lookupBytes[from++];
        }
    }
}
