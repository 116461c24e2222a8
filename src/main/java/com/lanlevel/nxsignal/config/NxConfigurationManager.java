package com.lanlevel.nxsignal.config;

import android.content.res.AssetManager;
import android.content.res.Resources;

import com.lanlevel.nxsignal.NxActivityManager;
import com.lanlevel.nxsignal.event.NxSDKGeneratedValues;
import com.lanlevel.nxsignal.logging.NxErrorHandler;
import com.lanlevel.nxsignal.logging.NxLogger;
import com.lanlevel.nxsignal.networking.NxHttpService;
import com.lanlevel.nxsignal.networking.NxHttpTask;
import com.lanlevel.nxsignal.networking.NxHttpTaskHandler;
import com.lanlevel.nxsignal.queue.DispatchQueue;
import com.lanlevel.nxsignal.storage.NxStorage;
import com.lanlevel.nxsignal.storage.NxStorageLoadTask;
import com.lanlevel.nxsignal.storage.NxStorageLoadTaskHandler;
import com.lanlevel.nxsignal.utils.NxAndroidHelper;
import com.lanlevel.nxsignal.utils.NxUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that owns the active analytics configuration. At startup it uses the stored file,
 * falling back to the config passed in options, then to the embedded bootstrap file. On resume it
 * requests a newer config, and the server response is streamed into that same stored file.
 */
public class NxConfigurationManager implements NxHttpTaskHandler, NxStorageLoadTaskHandler {

    // region Class Constants

    private static final String TAG = "NxConfigurationManager";

    private static final String NX_CONFIGURATION_MANAGER_STORAGE_FILE =
            "NxConfigurationManagerStorageFile";
    private static final String ASSETS_CONFIG_FILE = "nxconfig.json";

    // Duration in seconds. Minimum time between configuration requests to the server.
    private static final int CONFIGURATION_REQUEST_COOLDOWN = 15;

    private static final String CONFIG_FILE_NAME = "nxconfig";
    private static final String DISPATCH_QUEUE_NAME = "io.Nx.ConfigurationManager";
    private static final String CONFIGURATION_PATH_URL = "/api/config";

    // endregion

    // region Private Members
    private DispatchQueue internalQueue;

    private String aaid = null;

    private JSONObject storageJson;

    private boolean isReady = false;
    /**
     * Starts true so onResume cannot queue a server request before the first load finishes.
     * configDoneLoading clears it.
     */
    private boolean configUpdateInProgress = true;

    /**
     * Each parse fills the candidate first. Only a valid candidate is copied to current, so these
     * paths never make an invalid config current.
     */
    private NxAnalyticsConfiguration newAnalyticsConfiguration = null;
    private NxAnalyticsConfiguration currentAnalyticsConfiguration = null;

    /**
     * Seconds since the epoch. Starting at 0 means the first request is never held back by the
     * cooldown.
     */
    private long lastConfigurationRequestTimestamp = 0;

    private static NxConfigurationManager sharedInstance = null;

    // endregion

    // region Private Constructors

    // Initializes the configuration manager.
    // If it fails to initialize properly,
    // it reverts back to the bootstrapped config.
    private NxConfigurationManager() {
        // A serial queue runs configuration requests one at a time.
        internalQueue = DispatchQueue.getQueueWithKey(DISPATCH_QUEUE_NAME,
                DispatchQueue.DrainStrategy.SERIAL);

        internalQueue.setPauseState(false);

        // Loads the stored configuration from storage if it exists
        this.loadStoredConfigFile();
    }

    // endregion

    // region Specific Custom-Built Loading Methods

    private void loadStoredConfigFile() {
        // Attempts to load a stored configuration from persistent storage.
        NxStorage.getInstance().loadFromFile(NX_CONFIGURATION_MANAGER_STORAGE_FILE, this, "UTF8");
        // Loading continues asynchronously in handleSuccessfulLoadTaskCallback or
        // handleFailedLoadTaskCallback.
        NxLogger.verbose(TAG, "[NxConfigurationManager] Loading storage file.");
    }

    private String getConfigFromEmbeddedAsset() {
        String config = null;
        NxLogger.info(TAG, "[getConfigFromEmbeddedAsset] Loading default embedded config file from the app.");
        AssetManager assetManager = NxAndroidHelper.getInstance().getMainActivity().getAssets();

        BufferedReader in = null;

        try
        {
            InputStream inputStream;
            // Unity builds ship the config as a raw resource named nxconfig. Other builds read
            // nxconfig.json from assets.
            if(NxUtils.isUnity()) {
                NxLogger.info(TAG, "[getConfigFromEmbeddedAsset] Loading raw nxconfig file for Unity.");
                Resources res = NxAndroidHelper.getInstance().getMainActivity().getApplicationContext().getResources();
                inputStream = res.openRawResource(res.getIdentifier(CONFIG_FILE_NAME,
                        "raw", NxAndroidHelper.getInstance().getMainActivity().getApplicationContext().getPackageName()));
            } else {
                NxLogger.info(TAG, "[getConfigFromEmbeddedAsset] Loading one packaged with Android app.");
                inputStream = assetManager.open(ASSETS_CONFIG_FILE);
            }
            in = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;

            // readLine drops line breaks, so lines are joined with no separator. For JSON this
            // only removes whitespace between tokens.
            while ((line = in.readLine()) != null) {
                sb.append(line);
            }
            config = sb.toString();
        }
        catch (IOException e)
        {
            NxLogger.error(TAG, "[getConfigFromEmbeddedAsset] Failed to load default config. %s", e.getMessage());
        }
        finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException e)
                {
                    NxLogger.error(TAG, "[getConfigFromEmbeddedAsset] Failed to close streams to default config file.");
                }
            }
        }

        // Stays null if the file could not be read.
        return config;
    }

    /**
     * Fallback used when no stored config is usable. Every outcome, including the caught
     * exceptions, reaches configDoneLoading, so the in-progress flag is cleared and isReady
     * reflects the result.
     */
    private void loadDefaultConfig() {

        String rawConfig;

        // If a config is passed in the NxOptions,
        // use it. Otherwise, load the default file
        // that's compiled in with the APK
        if (NxAndroidHelper.getInstance().getOptions().getConfig() == null) {
            NxLogger.info(TAG, "[loadDefaultConfig] use the bootstrap config that is embedded inside the app");
            rawConfig = this.getConfigFromEmbeddedAsset();
        } else {
            NxLogger.info(TAG, "[loadDefaultConfig] use the passed-in config");
            rawConfig = NxAndroidHelper.getInstance().getOptions().getConfig();
        }

        try {
            JSONObject config = new JSONObject(rawConfig);
            newAnalyticsConfiguration = new NxAnalyticsConfiguration(config);

            // Check whether or not the loaded config is valid
            if (!newAnalyticsConfiguration.isValid()) {
                NxLogger.error(TAG, "[loadDefaultConfig] Default config is not valid");
                List<String> errorList = newAnalyticsConfiguration.getErrors();
                for (int errNum = 0; errNum < errorList.size(); errNum++) {
                    NxLogger.verbose(TAG, errorList.get(errNum));
                }
                // The invalid default is discarded, and currentAnalyticsConfiguration keeps
                // whatever it held before.
                newAnalyticsConfiguration = null;
            } else {
                NxLogger.info(TAG, "[loadDefaultConfig] Default config loaded.");
                currentAnalyticsConfiguration = newAnalyticsConfiguration;
            }
        }
        catch (JSONException ex)
        {
            NxLogger.error(TAG, "[loadDefaultConfig] Failed to convert default config to JSONObject. %s", ex.getMessage());
        }
        catch (NullPointerException ex)
        {
            NxLogger.error(TAG, "[loadDefaultConfig] Config is null. %s", ex.getMessage());
        }

        configDoneLoading();
    }

    // endregion

    // region Instance

    public static synchronized NxConfigurationManager getInstance() {
        // The constructor starts the asynchronous stored-config load, so the first getInstance
        // call triggers startup loading.
        if(sharedInstance == null) {
            sharedInstance = new NxConfigurationManager();
        }
        return sharedInstance;
    }

    // endregion

    // region NxStorageLoadTaskHandler

    @Override
    public void handleSuccessfulLoadTaskCallback(NxStorageLoadTask task) {
        // Only loads of the configuration storage file are handled here.
        if(task.getLocalPath().equalsIgnoreCase(NX_CONFIGURATION_MANAGER_STORAGE_FILE)) {
            NxLogger.verbose(TAG, "[handleSuccessfulLoadTaskCallback] %s callback occurred.",
                    NX_CONFIGURATION_MANAGER_STORAGE_FILE);
            try {
                Object data = task.getCompanionData();
                String dataString = task.getStringValue(data != null ? data.toString() : null);
                storageJson = new JSONObject(dataString);

                newAnalyticsConfiguration = new NxAnalyticsConfiguration(storageJson);

                if (!newAnalyticsConfiguration.isValid()) {
                    NxLogger.error(TAG, "[handleSuccessfulLoadTaskCallback] Stored config file is " +
                            "bad, not using the stored config file.");
                    newAnalyticsConfiguration = null;
                } else {
                    NxLogger.verbose(TAG, "[handleSuccessfulLoadTaskCallback] Stored file is good, " +
                            "using it as the new config file.");
                    currentAnalyticsConfiguration = newAnalyticsConfiguration;
                }
            } catch (JSONException ex) {
                NxLogger.error(TAG, "[handleSuccessfulLoadTaskCallback] Error converting storage " +
                        "file to JSONObject %s.", ex.getMessage());
                // An unreadable file leaves storageJson empty and the current config unchanged.
                storageJson = new JSONObject();
            }
            // An invalid stored file does not clear an earlier valid current config. The default
            // is loaded only when nothing valid is current.
            if (currentAnalyticsConfiguration == null) {
                NxLogger.verbose(TAG, "[handleSuccessfulLoadTaskCallback] Current config " +
                        "file null, using default config file.");
                loadDefaultConfig();
            } else {
                configDoneLoading();
            }
        }

    }

    @Override
    public void handleFailedLoadTaskCallback(NxStorageLoadTask task) {
        NxLogger.error(TAG, "[handleFailedLoadTaskCallback] %s failed to load. Loading default config file.",
                NX_CONFIGURATION_MANAGER_STORAGE_FILE);
        storageJson = new JSONObject();
        // Now load the default config
        loadDefaultConfig();
    }

    // endregion

    // region Public Methods

    // Attempts to request a configuration from the server and see if it's
    // different than the configuration stored on the device.
    public synchronized void onResume() {
        // onResume is synchronized, so this check and set happen together and at most one request
        // is queued at a time.
        if (!this.getConfigUpdateInProgress()) {
            setConfigUpdateInProgress(true);
            NxLogger.info(TAG, "[onResume] NxConfigurationManager update started.");
            internalQueue.add(new Runnable() {
                @Override
                public void run() {
                    NxConfigurationManager.this.sendConfigurationRequest();
                }
            });
        } else {
            NxLogger.info(TAG, "[onResume] configUpdate already in progress.");
        }
    }

    /**
     * Each early return calls configDoneLoading so configUpdateInProgress is cleared. Otherwise
     * onResume would keep skipping updates.
     */
    private void sendConfigurationRequest() {
        // The method to send a configuration request to the server.
        // It should get called once every time the plugin is resumed/launched.
        // If the plugin is paused within 15 seconds, it should not get called again.

        // Check if no analytics file exists, meaning no server URLs exist
        // to send the configuration request to. In this case we cannot send
        // any errors back to the server.
        if (currentAnalyticsConfiguration == null) {
            // Because it's not in Analytics Configuration format, we cannot
            // send the error data back to the server since we have no server URL
            NxLogger.error(TAG, "[sendConfigurationRequest] Unable to download latest configuration. No valid configuration file currently exists that gives server address.");
            configDoneLoading();
            return;
        }

        // Calculate the time that has passed since the last request
        long timeElapsedSinceLastConfigurationRequest =
                (System.currentTimeMillis() / 1000L) - lastConfigurationRequestTimestamp;

        // If the time that has passed is less than 15 seconds, then
        // the configuration request should not be sent.
        if (timeElapsedSinceLastConfigurationRequest < NxConfigurationManager.CONFIGURATION_REQUEST_COOLDOWN) {
            // Example: last request at 1000 s, now 1010 s gives 10 s elapsed, 5 s left, so the
            // request is skipped.
            NxLogger.verbose(TAG, "[sendConfigurationRequest] Configuration request cooldown " +
                            "still ongoing, %d seconds left remaining",
                    NxConfigurationManager.CONFIGURATION_REQUEST_COOLDOWN -
                            timeElapsedSinceLastConfigurationRequest);
            configDoneLoading();
            return;
        }

        String serverURL = getServerUrl();
        String serverURLPath = serverURL + CONFIGURATION_PATH_URL;

        // First verify if the server url exists or not
        if (serverURL == null || serverURL.isEmpty()) {
            NxLogger.error(TAG, "[sendConfigurationRequest] Unable to make configuration request, " +
                            "no server URL found for environment %s.",
                    NxActivityManager.getInstance().getNxSignalOptions().getEnvironment());
            configDoneLoading();
            return;
        }

        // The device's AAID is sent as platform_device_id.
        aaid = NxSDKGeneratedValues.getInstance().getAAID();

        // Send the configuration request
        NxHttpService networkService = NxHttpService.getInstance();
        Map<String, String> queryParams = new HashMap<>();

        queryParams.put("sdk_version", NxActivityManager.getInstance().getSDKVersion());
        queryParams.put("platform_device_id", aaid);
        queryParams.put("os_type", "android");
        // Tells the server which config version is in use, read from sdk_version_config.
        queryParams.put("current_version",
                (String) this.currentAnalyticsConfiguration.getClientConfig()
                        .getConfigValue("sdk_version_config"));

        NxLogger.verbose(TAG, "[sendConfigurationRequest] Sending configuration request.");

        // The response is streamed into the stored file loaded at startup. The in-memory config is
        // not replaced here, and the success callback only calls configDoneLoading. The cooldown
        // timestamp is set when the request is sent, whatever its outcome.
        networkService.streamToFile(serverURLPath, queryParams,
                this, NX_CONFIGURATION_MANAGER_STORAGE_FILE, "UTF8");

        // Save the timestamp of when the configuration request was last sent.
        lastConfigurationRequestTimestamp = System.currentTimeMillis() / 1000L;
    }


    /**
     * Marks the configuration loading as finished, whether it succeeded or failed.
     */
    private void configDoneLoading() {
        // isReady becomes true only when a configuration exists.
        if (currentAnalyticsConfiguration != null) {
            NxLogger.info(TAG, "Current Config Version: "
                    + currentAnalyticsConfiguration.getClientConfig()
                    .getConfigValue("sdk_version_config"));

            isReady = true;

            NxActivityManager activityManager = NxActivityManager.getInstance();
            // The first load that yields a config also completes SDK setup with the helper's API
            // key and options. Later loads skip this block.
            if (!activityManager.isSetup()) {
                NxAndroidHelper helper = NxAndroidHelper.getInstance();
                activityManager.setupAPIKey(helper.getApiKey(), helper.getOptions());
                NxSDKGeneratedValues.getInstance();
                NxErrorHandler.getInstance().loadConfigParams();
            }
            NxLogger.info(TAG, "--------------------[configDoneLoading] NxConfigurationManager update finished.-------------------------");
        } else {
            NxLogger.error(TAG, "^^^^^^^^^^^^^^^^^^^^^^^[configDoneLoading] NxConfigurationManager CONFIG IS NULL!!!!!!!!^^^^^^^^^^^^^^^");
            isReady = false;
        }
        // Cleared on both branches so the next onResume may request again.
        setConfigUpdateInProgress(false);
    }

    // endregion

    // region Getters
    private String getServerUrl() {
        // Requires a current configuration; sendConfigurationRequest checks for it before calling
        // this.
        NxClientAnalyticsConfig clientAnalyticsConfig = this.currentAnalyticsConfiguration.getClientConfig();

        // Get the configuration url, based on the given environment in NxOptions
        return clientAnalyticsConfig.getConfigServerUrl(NxAndroidHelper.getInstance().getOptions().getEnvironment());
    }


    public NxAnalyticsConfiguration getAnalyticsConfiguration() {
        return currentAnalyticsConfiguration;
    }

    // region NxHttpTaskHandler

    @Override
    public void handleSuccessfulHttpTaskCallback(NxHttpTask task) {
        // The storage file is already updated since the response was streamed to it
        configDoneLoading();
    }

    @Override
    public void handleFailedHttpTaskCallback(NxHttpTask task) {
        // A failed request ends the update as a successful one does, so the next onResume may
        // request again.
        configDoneLoading();
    }

    // endregion

    // region Helper Methods

    private void verifyServerURLs() {
    }

    // endregion

    // region Getters

    public boolean isReady() { return isReady; }
    
    /**
     * Uses the same lock as the synchronized methods, so a value written on the queue thread is
     * seen by onResume.
     */
    private boolean getConfigUpdateInProgress() {
        synchronized (this) {
            return this.configUpdateInProgress;
        }
    }

    private void setConfigUpdateInProgress(boolean val) {
        synchronized (this) {
            this.configUpdateInProgress = val;
        }
    }
    
    // endregion

}
