/*
 * Builds an analytics configuration from one JSON object and then checks event data against it.
 * The constructor parses the client settings first, then the adapter list, then the event specs.
 * Each event spec starts from the shared "parameters_for_all_events" columns and adds the event's
 * own "parameters" columns. Problems found during parsing go into one shared error list, and
 * isValid reads that list together with the client config's own check. validateEventData and the
 * per-event getters look up the specs by event name.
 */
package com.lanlevel.nxsignal.config;

import com.lanlevel.nxsignal.logging.NxLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NxAnalyticsConfiguration {

    // region Class Constants

    private static final String TAG = "NxAnalyticsConfiguration";

    private static final String SOURCE_SDK = "sdk";
    private static final String SOURCE_DEVELOPER = "developer";

    // endregion

    // region Private Members

    private NxClientAnalyticsConfig clientConfig;
    /**
     * Set by parseAdapterConfigurations and null before it runs. Maps adapter identifier to its
     * configuration.
     */
    private Map<String, NxAdapterConfiguration> adapters;

    /**
     * Any entry here makes isValid return false, even when the client config itself parsed without
     * errors.
     */
    private List<String> configErrors = new ArrayList<>();    // Any errors if the configuration is invalid
    /**
     * Keyed by the names of the "events" object, and read by validateEventData,
     * getPriorityForEvent and getColumnSpecMap.
     */
    private Map<String, EventSpec> eventsByName = new HashMap<>();
    
    // endregion

    // region Helper Methods

    private static List<String> checkCollisions(Map<String, ColumnSpec> specsByShortName,
                                                Map<String, ColumnSpec> specsByColumnName,
                                                ColumnSpec spec, String source) {
        // Returns one message per collision found, so an empty list means the spec may be added.
        // Only reads the two maps; recording the spec is left to the caller. A spec without a short
        // name has no short name to collide on.
        List<String> errs = new ArrayList<>();

        // The column-name map passed in decides the scope of the check: common columns only, or
        // common plus this event's columns.
        if (specsByColumnName.containsKey(spec.getColumnName())) {
            errs.add("Config collision in " + source + " for column name "
                    + spec.getColumnName());
        }

        if (!spec.getShortname().isEmpty() && specsByShortName.containsKey(spec.getShortname())) {
            errs.add("Config collision in " + source + " for short name "
                    + spec.getShortname());
        }

        return errs;
    }

    // endregion

    // region Public Methods

    NxAnalyticsConfiguration(JSONObject configJSON) {
        // A JSONException here stops the remaining steps. It is logged and added to configErrors,
        // so isValid is false, and fields set by the skipped steps keep their initial values.
        try {

            // getJSONObject and getJSONArray throw JSONException when the key is missing or has
            // the wrong type, which ends up in the catch below.
            JSONObject analyticsConfiguration = configJSON.getJSONObject("analytics_configuration");

            // Populate client configuration config
            clientConfig = new NxClientAnalyticsConfig(analyticsConfiguration);

            // Parse adapters
            JSONArray adaptersJSON = configJSON.getJSONArray("adapters");
            // Adapter errors are only logged inside parseAdapterConfigurations and do not reach
            // configErrors, so a bad adapter entry does not by itself make the configuration
            // invalid.
            parseAdapterConfigurations(adaptersJSON);

            // populateEventSpecs catches its own JSONException, so event errors are recorded there
            // and never reach this catch.
            populateEventSpecs(configJSON);

        } catch (JSONException ex) {
            Logger.getLogger(NxAnalyticsConfiguration.class.getName()).log(Level.SEVERE, null, ex);
            configErrors.add(ex.getMessage());
        }
    }

    public NxClientAnalyticsConfig getAnalyticsConfig() {
        return clientConfig;
    }

    /**
     * Column order per event is the common columns in array order, then the event's own columns.
     * For example, common "a","b" and event "c" give the column list [a,b,c] and a spec map
     * holding all three.
     */
    private void populateEventSpecs(JSONObject configJSON) {
        Map<String, ColumnSpec> specsByName;
        List<String> columnList = new ArrayList<>();
        HashMap<String, ColumnSpec> commonSpecs = new HashMap<>();

        // Track the accepted common columns by short name and by column name, so a later common
        // parameter that repeats either name is rejected.
        HashMap<String, ColumnSpec> shortNameSpecs = new HashMap<>();
        HashMap<String, ColumnSpec> columnNameSpecs = new HashMap<>();

        try {
            JSONArray commonParameters = configJSON.getJSONArray("parameters_for_all_events");
            for (int i = 0; i < commonParameters.length(); i++) {
                JSONObject parameterJSON = commonParameters.getJSONObject(i);
                ColumnSpec colSpecObj = new ColumnSpec(parameterJSON);
                // A common parameter whose spec is not supported is dropped without adding any
                // error; event parameters below skip this check.
                if (colSpecObj.isSupportedColumnSpec()) {
                    if (colSpecObj.isValid()) {
                        List<String> collisionErrors = checkCollisions(shortNameSpecs,
                                columnNameSpecs, colSpecObj, "parameters_for_all_events");
                        if (!collisionErrors.isEmpty()) {
                            configErrors.addAll(collisionErrors);
                        } else {
                            commonSpecs.put(colSpecObj.getColumnName(), colSpecObj);
                            columnList.add(colSpecObj.getColumnName());
                            columnNameSpecs.put(colSpecObj.getColumnName(), colSpecObj);
                            // An empty short name is stored under the empty key, but
                            // checkCollisions never compares empty short names, so it cannot
                            // collide.
                            shortNameSpecs.put(colSpecObj.getShortname(), colSpecObj);
                        }
                    } else {
                        configErrors.add("Invalid Column Spec: " + parameterJSON.toString()
                                + " in parameters_for_all_events");
                        configErrors.addAll(colSpecObj.getErrors());
                    }
                }
            }

            JSONObject eventsJSON = configJSON.getJSONObject("events");
            Iterator<String> eventNameIterator = eventsJSON.keys();
            while (eventNameIterator.hasNext()) {
                // A fresh map per event keeps one event's own specs out of every other event. The
                // common ColumnSpec objects are shared between events. The event's specs are
                // checked for collisions against these maps, which also hold the common specs.
                specsByName = new HashMap<>();
                specsByName.putAll(commonSpecs);
                // A per-event copy of the common short names, so the short names of one event do
                // not block another event.
                HashMap<String, ColumnSpec> eventShortNameSpecs = new HashMap<>(shortNameSpecs);

                String eventName = eventNameIterator.next();
                JSONObject eventObj = eventsJSON.getJSONObject(eventName);
                JSONArray parameterArray = eventObj.getJSONArray("parameters");
                List<String> eventColumns = new ArrayList<>();
                eventColumns.addAll(columnList);

                for (int i = 0; i < parameterArray.length(); i++) {
                    JSONObject parameterJSON = parameterArray.getJSONObject(i);
                    ColumnSpec colSpecObj = new ColumnSpec(parameterJSON);
                    if (colSpecObj.isValid()) {
                        List<String> collisionErrors = checkCollisions(eventShortNameSpecs,
                                specsByName, colSpecObj, "parameters");
                        if (!collisionErrors.isEmpty()) {
                            configErrors.addAll(collisionErrors);
                        } else {
                            specsByName.put(colSpecObj.getColumnName(), colSpecObj);
                            eventColumns.add(colSpecObj.getColumnName());
                            eventShortNameSpecs.put(colSpecObj.getShortname(), colSpecObj);
                        }
                    } else {
                        configErrors.add("Invalid Column Spec: " + parameterJSON.toString()
                                + " in parameters");
                        configErrors.addAll(colSpecObj.getErrors());
                    }
                }

                // "priority" must be an int; if it is missing, the JSONException skips this event
                // and all later ones.
                EventSpec eventSpecObj = new EventSpec(eventName, eventObj.getInt("priority"),
                        eventColumns, specsByName);

                eventsByName.put(eventName, eventSpecObj);
            }
        } catch (JSONException ex) {
            // Events already put into eventsByName before the failure stay there, so a partly
            // built map sits beside the recorded error.
            configErrors.add(ex.getMessage());
        }
    }

    public boolean isValid() {
        return configErrors.isEmpty() && clientConfig.isValid();
    }

    /**
     * params must hold a non-null "event_type" whose toString names an event. The extra-key pass
     * checks every key, "event_type" included, so that key must also be a column of the event for
     * the data to pass.
     */
    public boolean validateEventData(Map<String, Object> params) {
        String eventType = params.get("event_type").toString();

        EventSpec eventSpec = eventsByName.get(eventType);

        // Check if spec exists
        if (eventSpec == null) {
            NxLogger.error(TAG, "[validateEventData] Event %s not supported.",
                    eventType);
            return false;
        }

        // Loop over specs and checking against data
        for (String paramName : eventSpec.getEventColumnList()) {
            ColumnSpec currSpec = eventSpec.getColumnSpecMap().get(paramName);
            Object paramValue = params.get(paramName);
            // A key mapped to null counts as absent. Only a supported and required spec turns an
            // absent value into a failure.
            if (paramValue == null) {
                //Check to see if it's required that param needs to exist
                if (currSpec.isSupportedColumnSpec() && currSpec.isRequired()) {
                    NxLogger.error(TAG, "[validateEventData] Parameter %s is missing.",
                            paramName);
                    return false;
                }
            } else if (!currSpec.validateValue(paramValue)) {
                NxLogger.error(TAG, "[validateEventData] Parameter %s failed validation.",
                        paramName);
                return false;
            }
        }

        // Check for extra event params that aren't in spec
        for (String paramName : params.keySet()) {
            // A key passes this loop only if it is a column of the event, whether common or the
            // event's own.
            ColumnSpec currSpec = eventSpec.getColumnSpecMap().get(paramName);
            if (currSpec == null) {
                NxLogger.error(TAG, "[validateEventData] Extra parameter %s found.",
                        paramName);
                return false;
            }
        }

        return true;
    }

    private void parseAdapterConfigurations(JSONArray adapterJSONArray) {
        this.adapters = new HashMap<>();
        // An empty array leaves an empty map rather than null.
        if (adapterJSONArray.length() == 0) {
            return;
        }
        for (int i = 0; i < adapterJSONArray.length(); i++) {
            try {
                JSONObject adapterJSON = adapterJSONArray.getJSONObject(i);
                NxAdapterConfiguration adapterConfiguration = new NxAdapterConfiguration(adapterJSON);
                // Adapters that share an identifier overwrite each other, and the last one in the
                // array is kept.
                adapters.put(adapterConfiguration.getAdapterIdentifier(), adapterConfiguration);
            } catch (JSONException ex) {
                // A failing element is skipped and the loop moves on to the next one.
                NxLogger.error(TAG, "[parseAdapterConfigurations] " + ex.getMessage());
            }
        }
    }

    /**
     * Returns the field itself, so callers share the same map instance.
     */
    public Map<String, NxAdapterConfiguration> getAllAdapterConfigurations() {
        return adapters;
    }

    // Get specific adapter configuration
    public NxAdapterConfiguration getAdapterConfig(String adapterKey) {
        return adapters.get(adapterKey);
    }

    /**
     * eventName must be a key of eventsByName, because the result of the lookup is dereferenced
     * directly.
     */
    public int getPriorityForEvent(String eventName) {
        EventSpec es = eventsByName.get(eventName);
        return es.getPriority();
    }

    /**
     * Returns the live list that the parsing steps append to.
     */
    public List<String> getErrors() {
        return configErrors;
    }

    /**
     * Returns the same object as getAnalyticsConfig.
     */
    public NxClientAnalyticsConfig getClientConfig() {
        return clientConfig;
    }

    /**
     * Same precondition as getPriorityForEvent. The returned map includes the common columns as
     * well as the event's own.
     */
    public Map<String, ColumnSpec> getColumnSpecMap(String eventName) {
        EventSpec es = eventsByName.get(eventName);
        return es.getColumnSpecMap();
    }

    // endregion

}
