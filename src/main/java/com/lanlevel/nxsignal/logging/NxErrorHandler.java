/*
 * Reports SDK errors to a remote endpoint through a lazily created singleton. loadConfigParams
 * reads the channel flag, app id, environment, API url and SDK version from the configuration and
 * activity managers. It sets the send flag only when the channel is enabled and both url and
 * version are non-empty. sendError then starts a new thread running one NxErrorRequest per call.
 * Until loadConfigParams has set that flag, sendError does nothing.
 */
package com.lanlevel.nxsignal.logging;

import com.lanlevel.nxsignal.NxActivityManager;
import com.lanlevel.nxsignal.config.NxClientAnalyticsConfig;
import com.lanlevel.nxsignal.config.NxConfigurationManager;
import com.lanlevel.nxsignal.networking.NxErrorRequest;

public class NxErrorHandler {

    private boolean errorEventChannelEnabled;
    private String environment;
    private String appId;
    private String url;
    private String sdkVersion;
    private Object _stateLock = new Object();
    private boolean canSendEvent = false;

    private static Object _lock = new Object();
    /**
     * Volatile so the unsynchronized first check in getInstance sees a fully constructed instance.
     */
    private static volatile NxErrorHandler _instance = null;

    private NxErrorHandler() { }

    public static NxErrorHandler getInstance(){

        if (_instance != null) {
            return _instance;
        }

        // Double-checked locking: the second test stops two threads that both saw null from each
        // creating an instance.
        synchronized (_lock) {
            if (_instance != null) {
                return _instance;
            }
            _instance = new NxErrorHandler();
        }
        return _instance;
    }

    public void loadConfigParams() {
        NxClientAnalyticsConfig clientConfig = NxConfigurationManager.getInstance().getAnalyticsConfiguration().getClientConfig();

        errorEventChannelEnabled = (Boolean) clientConfig.getConfigValue("error_event_channel_enabled");
        environment = NxActivityManager.getInstance().getNxSignalOptions().getEnvironment();
        appId = (String) clientConfig.getConfigValue("app_id");

        url = clientConfig.getApiUrl(environment);
        sdkVersion = NxActivityManager.getInstance().getSDKVersion();

        // Sending stays disabled unless the channel is enabled and the url and sdk version are present.
        if (!errorEventChannelEnabled || url.isEmpty() || sdkVersion.isEmpty()) {
            return;
        }

        synchronized (_stateLock) {
            canSendEvent = true;
        }
    }

    public void sendError(String errorMessage, int errorCode) {
        // The lock orders this read of canSendEvent with its write in loadConfigParams; the
        // request runs on its own thread, so the caller does not wait for the network.
        synchronized (_stateLock) {
            // can send if enabled & callable.
            if (canSendEvent) {
                NxErrorRequest errorRequest = new NxErrorRequest(url, errorMessage, errorCode, sdkVersion, appId, environment);
                new Thread(errorRequest).start();
            }
        }
    }
}
