package com.lanlevel.nxsignal;

import android.app.Activity;

import com.lanlevel.nxsignal.adapters.NxAdapterManager;
import com.lanlevel.nxsignal.config.NxConfigurationManager;
import com.lanlevel.nxsignal.event.NxSDKGeneratedValues;
import com.lanlevel.nxsignal.logging.NxLogger;
import com.lanlevel.nxsignal.utils.NxAndroidHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Singleton that follows the SDK through its start: the first valid configuration sets it up and
 * starts the adapters, the first signature makes it ready for events, and each resume refreshes
 * the configuration, the generated values and the session.
 */
public class NxActivityManager {

    private static final String TAG = "NxActivityManager";
    private static final String SDK_VERSION = "1.0.0";

    /**
     * Seconds without a sent event after which a resume starts a new session.
     */
    private static final int SESSION_TIMEOUT_SECS = 1800;

    private static NxActivityManager sharedInstance = null;

    private boolean isSetup = false;
    private volatile boolean isSignatureReady = false;
    private NxSignalOptions options;

    public static synchronized NxActivityManager getInstance() {
        if (sharedInstance == null) {
            sharedInstance = new NxActivityManager();
        }
        return sharedInstance;
    }

    /**
     * The options setupAPIKey stored; before that, the ones NxSignal.start handed the helper.
     */
    public NxSignalOptions getNxSignalOptions() {
        return options != null ? options : NxAndroidHelper.getInstance().getOptions();
    }

    public String getSDKVersion() {
        return SDK_VERSION;
    }

    public boolean isSetup() {
        return isSetup;
    }

    boolean isSignatureReady() {
        return isSignatureReady;
    }

    /**
     * Called once, by the first configuration load that yields a configuration. The key stays
     * where NxSignal.start put it, in NxAndroidHelper. Generated values made before (the device id
     * asked for early) are taken up here.
     */
    public void setupAPIKey(String apiKey, NxSignalOptions options) {
        this.options = options;
        isSetup = true;
        NxLogger.info(TAG, "[setupAPIKey] SDK set up, starting adapters.");
        NxAdapterManager.getInstance().startAdapters();
        NxSDKGeneratedValues.getInstance().onResume();
    }

    /**
     * Called each time a signature is obtained. The first time, the session is rolled, the
     * launch is tracked and the events held until now are sent.
     */
    public void notifySignatureReady() {
        if (isSignatureReady) {
            return;
        }
        isSignatureReady = true;
        NxLogger.info(TAG, "[notifySignatureReady] Signature ready, events can be sent.");
        rollSession();
        NxSignal.signatureReady();
        trackLaunch("app_open");
    }

    public void onResumeUpdate(Activity activity) {
        if (activity != null) {
            NxAndroidHelper.getInstance().setMainActivity(activity);
        }
        NxConfigurationManager.getInstance().onResume();
        NxSDKGeneratedValues.getInstance().onResume();
        // Once a signature exists, a resume also refreshes the session.
        if (isSignatureReady) {
            rollSession();
            trackLaunch("resume");
        }
    }

    private void rollSession() {
        NxSDKGeneratedValues generatedValues = NxSDKGeneratedValues.getInstance();
        double now = Math.floor(System.currentTimeMillis() / 1000.0);
        if (generatedValues.getSessionId() <= 0
                || now - generatedValues.getLastEventSentTimestamp() > SESSION_TIMEOUT_SECS) {
            NxLogger.verbose(TAG, "[rollSession] New session %d", (long) now);
            generatedValues.storeSessionId(now);
        }
    }

    private void trackLaunch(String launchType) {
        if (getNxSignalOptions().isAutoTrackLaunchEvents()) {
            Map<String, Object> fields = new HashMap<>();
            fields.put("launch_type", launchType);
            NxSignal.reportCustomEvent("launch_f", fields, null);
        }
    }
}
