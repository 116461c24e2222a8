package com.lanlevel.nxsignal.adapters;

import android.content.Context;
import android.content.Intent;

import com.lanlevel.nxsignal.config.NxAdapterConfiguration;
import com.lanlevel.nxsignal.config.NxAnalyticsConfiguration;
import com.lanlevel.nxsignal.config.NxConfigurationManager;
import com.lanlevel.nxsignal.event.NxEvent;
import com.lanlevel.nxsignal.logging.NxLogger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Tracks and manages a list of adapters used for analytics.
 *
 */
public class NxAdapterManager {

    private static final String TAG = "NxAdapterManager";

    /**
     * Created lazily by getInstance; all access goes through that method so only one manager holds
     * the adapter map.
     */
    private static NxAdapterManager sharedInstance = null;

    /**
     * Variables for tracking the most recently received install broadcast.
     */
    private static Context installContext = null;
    private static Intent installIntent = null;

    /**
     * Synchronized object for tracking the startup of all adapters. A broadcast install is only
     * sent to all adapters after the startup of all adapters have been started. Only used internally
     * to this class.
     */
    private Object adaptersHaveStartedLock = new Object();
    /**
     * Guarded by adaptersHaveStartedLock. Only startAdapters sets it, and only after it has walked
     * a non-null adapter configuration map.
     */
    private boolean adaptersHaveStarted = false;

    /**
     * Keyed by adapter name. Being a HashMap, adapters receive events and broadcasts in no fixed
     * order.
     */
    private Map<String, NxAdapter> adapterMap = null;

    private NxAdapterManager(){
        // Make the constructor private to prevent the normal generation of an object.
        adapterMap = new HashMap<String, NxAdapter>();
    }

    /**
     * Hook for the Nexon Analytics SDK into Android broadcast install receivers. The install is
     * stored and forwarded to the adapters once they have been started.
     *
     * @param context Context of the function passed on.
     * @param intent Intent for the function passed on.
     */
    public static synchronized void onReceive(Context context, Intent intent) {
        // Only the latest broadcast is kept: a second call before startup replaces the first, so
        // just the last one reaches the adapters. The class lock, which startAdapters also takes
        // to raise the flag and forward, sends each broadcast from one of the two, never both.
        installContext = context;
        installIntent = intent;

        if (NxAdapterManager.getInstance().getAdaptersHaveStarted()) {
            // If the adapters are not started yet, the broadcast is sent later by startAdapters.
            NxAdapterManager.getInstance().sendInstallBroadcastToAdapters();
        }
    }

    /**
     * Forwards the stored broadcast to every enabled adapter, and does nothing until onReceive has
     * stored both a context and an intent.
     */
    private void sendInstallBroadcastToAdapters() {
        if ((NxAdapterManager.installContext != null) && (NxAdapterManager.installIntent != null)) {
            NxLogger.verbose(TAG, "[sendInstallBroadcastToAdapters] A broadcast install was received before SDK was started. Sending the install broadcast to all adapters.");
            Iterator<String> keys = adapterMap.keySet().iterator();
            while (keys.hasNext()) {
                String key = keys.next();
                NxAdapter adapter = adapterMap.get(key);
                if ((adapter != null) && adapter.isEnabled()) {
                    adapter.onReceive(NxAdapterManager.installContext, NxAdapterManager.installIntent);
                }
            }
        }
    }

    /**
     * Synchronized so that concurrent first calls build a single instance.
     */
    synchronized public static NxAdapterManager getInstance() {
        if(sharedInstance == null)
            sharedInstance = new NxAdapterManager();
        return sharedInstance;
    }

    /**
     * Sends an event object out to all adapters.
     *
     * @param event The event object being sent out to all adapters.
     */
    public void sendEvent(NxEvent event) {
        NxLogger.verbose(TAG, "%s (adapterArray.count=%d)", "sendEvent", adapterMap.size());
        Iterator<String> keys = adapterMap.keySet().iterator();
        while (keys.hasNext()) {
            String key = keys.next();
            NxAdapter adapter = adapterMap.get(key);
            // Only the adapter's own isEnabled is checked here; the configuration's enabled flag
            // is applied in startAdapters.
            if (adapter != null && adapter.isEnabled()) {
                NxLogger.info(TAG, "Event %s forwarded to adapter: %s", event.getEventType(), adapter.getAdapterName());
                adapter.event(event);
            }
        }
    }

    /**
     * Adds an adapter into the map of available adapters.
     *
     * @param adapter NxAdapter that holds specific implementation for an analytics provider.
     */
    public void addAdapter(NxAdapter adapter) {
        NxLogger.info(TAG, "Adapter added: %s", adapter.getAdapterName());
        // Adapters are keyed by getAdapterName, so registering a second adapter with the same name
        // replaces the first.
        if (adapterMap.put(adapter.getAdapterName(), adapter) != null) {
            // The put method returns the object that was overwritten, and we are warning that
            // it has happened.
            NxLogger.warn(TAG, "Overwrote existing adapter: %s", adapter.getAdapterName());
        }
    }

    /**
     * Starts all adapters connected to the NxAdapterManager, assuming they are enabled within
     * the NxAnalyticsConfiguration. 
     */
    public void startAdapters() {

        NxConfigurationManager configManager = NxConfigurationManager.getInstance();
        NxAnalyticsConfiguration analyticsConfiguration =
                configManager.getAnalyticsConfiguration();

        // With no configuration nothing is started and adaptersHaveStarted stays false, so a
        // stored install broadcast is held back; the early return below has the same effect.
        if (analyticsConfiguration == null) {
            NxLogger.error(TAG, "%s No configuration given.", "startAdapters");
        } else {
            Map<String, NxAdapterConfiguration> adapterConfigurationMap =
                    analyticsConfiguration.getAllAdapterConfigurations();
            if (adapterConfigurationMap == null) {
                NxLogger.error(TAG, "%s No adapter configurations found.", "startAdapters");
                return;
            }
            NxLogger.verbose(TAG, "%s (adapter count:%d)", "startAdapters", this.adapterMap.size());
            // Walks the configurations, not the registered adapters, so an adapter with no
            // configuration entry is never started.
            Iterator<String> keys = adapterConfigurationMap.keySet().iterator();
            while (keys.hasNext()) {
                String key = keys.next();
                NxAdapter adapterToStart = this.adapterMap.get(key);
                NxAdapterConfiguration adapterConfig = adapterConfigurationMap.get(key);
                if (adapterToStart == null)
                    NxLogger.warn(TAG, "%s Adapter %s never registered with NxAdapterManager.", "startAdapters", key);
                if (adapterConfig == null)
                    NxLogger.error(TAG, "%s Adapter %s does not have an adapter configuration.", "startAdapters", key);
                // An adapter is started only when it is registered and its configuration exists
                // and is enabled.
                if (adapterToStart != null && adapterConfig != null &&
                        adapterConfig.isEnabled()) {
                    adapterToStart.start();
                } else if (adapterToStart != null && adapterConfig != null) {
                    NxLogger.info(TAG, "%s Adapter %s is not enabled.", "startAdapters", key);
                }
            }

            // The flag is raised before forwarding so that a broadcast arriving from now on is
            // sent by onReceive itself, while one stored earlier is sent by the call below.
            synchronized (NxAdapterManager.class) {
                setAdaptersHaveStarted(true);
                sendInstallBroadcastToAdapters();
            }
        }
    }

    private boolean getAdaptersHaveStarted() {
        synchronized (adaptersHaveStartedLock) {
            return this.adaptersHaveStarted;
        }
    }
    private void setAdaptersHaveStarted(boolean value) {
        synchronized (adaptersHaveStartedLock) {
            this.adaptersHaveStarted = value;
        }
    }
}
