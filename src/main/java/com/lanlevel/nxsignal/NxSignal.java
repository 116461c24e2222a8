package com.lanlevel.nxsignal;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.lanlevel.nxsignal.adapters.NxAdapterManager;
import com.lanlevel.nxsignal.adapters.NxSignalAdapter;
import com.lanlevel.nxsignal.config.ColumnSpec;
import com.lanlevel.nxsignal.config.NxAnalyticsConfiguration;
import com.lanlevel.nxsignal.config.NxConfigurationManager;
import com.lanlevel.nxsignal.event.NxEvent;
import com.lanlevel.nxsignal.event.NxSDKGeneratedValues;
import com.lanlevel.nxsignal.logging.NxLogger;
import com.lanlevel.nxsignal.utils.NxAndroidHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The library's entry. start loads the configuration and, once a signature is obtained, events
 * reported here are merged with the SDK's values, validated against the configuration and handed
 * to the adapters. Events and an NPSN given before that are held and sent when ready.
 */
public final class NxSignal {

    private static final String TAG = "NxSignal";

    /**
     * Events reported before the SDK is ready; beyond this many the newest are dropped.
     */
    private static final int MAX_HELD_EVENTS = 100;

    private static boolean started = false;
    private static volatile Map<String, Object> globalDefaultValues = null;
    private static final List<Object[]> heldEvents = new ArrayList<>();
    private static String heldNpsn = null;

    private NxSignal() {
    }

    /**
     * Only the first call starts the SDK; later calls are logged and ignored.
     */
    public static synchronized void start(Activity activity, String apiKey, NxSignalOptions options) {
        if (started) {
            NxLogger.warn(TAG, "[start] NxSignal already started.");
            return;
        }
        started = true;

        NxAndroidHelper helper = NxAndroidHelper.getInstance();
        helper.setMainActivity(activity);
        helper.setApiKey(apiKey);
        helper.setOptions(options);
        setOptions(options);

        NxAdapterManager.getInstance().addAdapter(new NxSignalAdapter());
        activity.getApplication().registerActivityLifecycleCallbacks(new ResumeCallbacks());

        // Loads the stored or given configuration; the rest of the start follows from there.
        NxConfigurationManager.getInstance();
    }

    /**
     * Applies the logging options only; the environment and config of start stay in force.
     */
    public static void setOptions(NxSignalOptions options) {
        NxLogger.setIsOutputLoggingToConsole(options.isOutputLoggingToConsole());
        NxLogger.setCurrentLogLevelFromString(options.getLogLevel());
    }

    public static void setGlobalDefaultValues(Map<String, Object> defaultValues) {
        globalDefaultValues = defaultValues == null ? null : new HashMap<>(defaultValues);
    }

    public static Map<String, Object> getGlobalDefaultValues() {
        return globalDefaultValues;
    }

    public static void setNPSN(String npsn) {
        synchronized (heldEvents) {
            if (!NxActivityManager.getInstance().isSignatureReady()) {
                heldNpsn = npsn;
                return;
            }
        }
        NxSDKGeneratedValues.getInstance().storeNPSN(npsn);
    }

    /**
     * The fields are copied. The third argument is not used.
     */
    public static void reportCustomEvent(String eventType, Map<String, Object> fields, Object unused) {
        Map<String, Object> copy = fields == null ? new HashMap<String, Object>() : new HashMap<>(fields);
        synchronized (heldEvents) {
            if (!NxActivityManager.getInstance().isSignatureReady()) {
                if (heldEvents.size() < MAX_HELD_EVENTS) {
                    heldEvents.add(new Object[] {eventType, copy});
                } else {
                    NxLogger.warn(TAG, "[reportCustomEvent] SDK not ready and %d events held, %s dropped.",
                            MAX_HELD_EVENTS, eventType);
                }
                return;
            }
        }
        sendEvent(eventType, copy);
    }

    /**
     * Called by NxActivityManager once the first signature is obtained.
     */
    @SuppressWarnings("unchecked")
    static void signatureReady() {
        List<Object[]> events;
        String npsn;
        synchronized (heldEvents) {
            events = new ArrayList<>(heldEvents);
            heldEvents.clear();
            npsn = heldNpsn;
            heldNpsn = null;
        }
        if (npsn != null) {
            NxSDKGeneratedValues.getInstance().storeNPSN(npsn);
        }
        for (Object[] event : events) {
            sendEvent((String) event[0], (Map<String, Object>) event[1]);
        }
    }

    /**
     * SDK values and global defaults go in only where the event's spec has the column; the
     * caller's fields go in as given and win over both.
     */
    private static void sendEvent(String eventType, Map<String, Object> fields) {
        NxAnalyticsConfiguration config = NxConfigurationManager.getInstance().getAnalyticsConfiguration();
        Map<String, ColumnSpec> specs;
        try {
            specs = config.getColumnSpecMap(eventType);
        } catch (NullPointerException unknownEvent) {
            // Unknown event type: validateEventData below reports and drops it.
            specs = new HashMap<>();
        }

        NxSDKGeneratedValues generatedValues = NxSDKGeneratedValues.getInstance();
        Map<String, Object> sdkValues = new HashMap<>(generatedValues.getGeneratedValues());
        sdkValues.put("app_ts", System.currentTimeMillis() / 1000.0);
        sdkValues.put("session_id", (long) generatedValues.getSessionId());
        sdkValues.put("batch_offline", false);
        if (globalDefaultValues != null) {
            sdkValues.putAll(globalDefaultValues);
        }

        Map<String, Object> params = new HashMap<>();
        for (Map.Entry<String, Object> entry : sdkValues.entrySet()) {
            if (specs.containsKey(entry.getKey())) {
                params.put(entry.getKey(), entry.getValue());
            }
        }
        params.putAll(fields);
        params.put("event_type", eventType);

        if (!config.validateEventData(params)) {
            NxLogger.error(TAG, "[reportCustomEvent] Event %s dropped, it does not match its configuration.", eventType);
            return;
        }
        NxAdapterManager.getInstance().sendEvent(new NxEvent(eventType, params, config.getPriorityForEvent(eventType)));
    }

    /**
     * Refreshes the SDK on every resume of one of the app's activities after start.
     */
    private static class ResumeCallbacks implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityResumed(Activity activity) {
            NxActivityManager.getInstance().onResumeUpdate(activity);
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
