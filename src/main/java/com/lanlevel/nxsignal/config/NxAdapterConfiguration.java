package com.lanlevel.nxsignal.config;

import com.lanlevel.nxsignal.logging.NxLogger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The configuration class, initialized from the NxAnalyticsConfiguration class, that allows for
 * the validation of events for a given adapter. Has access to the set of general data used present
 * in every adapter's constructor and allows for events and attributes to be supported to be
 * set from the configuration.
 *
 */
public class NxAdapterConfiguration {
    private static final String TAG = "NxAdapterConfiguration";

    private String adapterIdentifier;
    private boolean enabled;
    private String loggingLevel;


    // The main configurationData map holds all general data values outside of the specific event
    // and attributes, which can be accessed by a given adapter as a dictionary to allow for the
    // addition of new values as needed.
    private Map<String, Object> configurationData = new HashMap<String, Object>();

    // The supportedEvents map holds a set of a dictionary of dictionaries of event column specs
    // that allow for event attributes to be validated.
    private Map<String, Map<String, NxAdapterColumnSpec>> supportedEvents =
            new HashMap<String, Map<String, NxAdapterColumnSpec>>();

    /**
     * adapter_identifier, enabled and logging_level are mandatory. A JSONException at any step
     * ends parsing there and keeps the fields already set, so a missing enabled key leaves the
     * adapter disabled with no data or events.
     */
    public NxAdapterConfiguration(JSONObject adapterObject) {
        try {
            this.adapterIdentifier = adapterObject.getString("adapter_identifier");
            this.enabled = adapterObject.getBoolean("enabled");
            this.loggingLevel = adapterObject.getString("logging_level");
            if (adapterObject.has("data")) {
                // iOS and Android data names may overlap and should only load the data specific
                // to that platform so that getting the value is agnostic to the platform.
                JSONObject data = adapterObject.getJSONObject("data");
                Iterator<String> dataKeys = data.keys();
                while(dataKeys.hasNext()) {
                    String key = dataKeys.next();
                    // ios_data is skipped entirely. Keys inside android_data are flattened into
                    // the same map as top-level keys, so when a name appears in both places,
                    // whichever value is put last is kept.
                    if ((!key.equalsIgnoreCase("ios_data")) &&
                            (!key.equalsIgnoreCase("android_data"))) {
                        // Add in all data that is not platform-specific configuration data.
                        this.configurationData.put(key, data.get(key));
                    } else if (key.equalsIgnoreCase("android_data")) {
                        // Parse out values from the Android-specific data.
                        JSONObject androidData = data.getJSONObject("android_data");
                        Iterator<String> androidDataKeys = androidData.keys();
                        while(androidDataKeys.hasNext()) {
                            String androidDataKey = androidDataKeys.next();
                            Object androidDataObject = androidData.get(androidDataKey);
                            this.configurationData.put(androidDataKey, androidDataObject);
                            if (androidDataKey.equalsIgnoreCase("android_package") && androidDataObject != null) {
                                // Check that the configured adapter class is present.
                                String clsName = (String) androidDataObject;
                                try {
                                    // Class.forName also initializes the class when found. A
                                    // missing class only logs, and the adapter is still
                                    // configured.
                                    Class.forName(clsName);
                                } catch (ClassNotFoundException e) {
                                    // Class was not found, only a warning is logged.
                                    NxLogger.warn(TAG, "[NxAdapterConfiguration] Adapter Class Not Found" + e.getMessage());
                                }
                            }
                        }
                    }
                }
            }
            if (adapterObject.has("events_supported")) {
                JSONObject eventsSupported = adapterObject.getJSONObject("events_supported");
                Iterator<String> eventIds = eventsSupported.keys();
                while(eventIds.hasNext()) {
                    String eventId = eventIds.next();
                    JSONObject event = eventsSupported.getJSONObject(eventId);
                    // Each event must carry a parameters array. Specs are keyed by parameter name,
                    // so a repeated name keeps the last one.
                    JSONArray parameters = event.getJSONArray("parameters");
                    Map<String, NxAdapterColumnSpec> columnSpecDictionary =
                            new HashMap<String, NxAdapterColumnSpec>();
                    for (int i = 0; i < parameters.length(); i++) {
                        JSONObject param = parameters.getJSONObject(i);
                        NxAdapterColumnSpec columnSpec = new NxAdapterColumnSpec(param);
                        columnSpecDictionary.put(columnSpec.getParameterName(), columnSpec);
                    }
                    this.supportedEvents.put(eventId, columnSpecDictionary);
                }
            }
        } catch (JSONException e) {
            NxLogger.error(TAG, "[NxAdapterConfiguration] " + e.getMessage());
        }
    }
    
    /**
     * Every required parameter listed for the event must be present with a non-null value, and every
     * present one must pass its restriction. Entries in paramsByName that the spec does not list are
     * ignored, and an event with an empty parameter list always passes.
     */
    public boolean validateEventData(String eventType, Map<String, Object> paramsByName) {
        // Check to see if the event even exists within the supported map.
        if (this.supportedEvents.containsKey(eventType)) {
            Map<String, NxAdapterColumnSpec> columnSpecs = this.supportedEvents.get(eventType);
            Iterator<String> paramNames = columnSpecs.keySet().iterator();
            while (paramNames.hasNext()) {
                String key = paramNames.next();
                Object param = paramsByName.get(key);
                if (param == null) {
                    // No parameter existed within the given paramsByName.
                    if (columnSpecs.get(key).isRequired()) {
                        NxLogger.error(TAG, "[validateEventData] Parameter %s was null for adapter %s", key, this.adapterIdentifier);
                        return false;
                    }
                } else {
                    NxAdapterColumnSpec columnSpec = columnSpecs.get(key);
                    if (!columnSpec.validateValue(paramsByName.get(key))) {
                        NxLogger.error(TAG, "[validateEventData] Parameter %s failed validation for adapter %s", key, this.adapterIdentifier);
                        return false;
                    }
                }
            }
        }
        else {
            NxLogger.error(TAG, "[validateEventData] Event %s not supported by adapter %s", eventType, this.adapterIdentifier);
            return false;
        }

        return true;
    }

    // A list of accessors for the object properties of the AdapterConfiguration.

    public String getAdapterIdentifier() {
        return adapterIdentifier;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getLoggingLevel() {
        return loggingLevel;
    }

    /**
     * Returns the live map, so changes made by an adapter are seen by this configuration.
     */
    public Map<String, Object> getConfigurationData() {
        return configurationData;
    }

    public Map<String, Map<String, NxAdapterColumnSpec>> getSupportedEvents() {
        return supportedEvents;
    }
}
