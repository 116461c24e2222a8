package com.lanlevel.nxsignal.config;

import com.lanlevel.nxsignal.utils.NxUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client settings from analytics_configuration, read back via getConfigValue. The server URL maps
 * are keyed by environment name.
 */
public class NxClientAnalyticsConfig {
    
    // region Private Members
    
    private Map<String, Object> config = new HashMap<>();
    private List<String> configErrors = new ArrayList<>(); // Any errors if the configuration is invalid

    private Map<String, Object> apiServerURLs;
    private Map<String, Object> configServerURLs;

    private Set<String> triggerEvents;

    // endregion

    // region Public Methods

    public NxClientAnalyticsConfig(JSONObject analyticsConfigJSON) {
        // The first missing or mistyped key stops parsing. Keys after it are absent from config,
        // and the message makes isValid false.
        try {

            // First, retrieve the JSONObjects for api_server_url and config_server_url
            JSONObject apiServersJSON = analyticsConfigJSON.getJSONObject("api_server_url");
            // Now with the server URL values, we'll convert to Java Map<String, Object> so that
            // it'll be easier to fetch the values
            apiServerURLs = NxUtils.convertJSONObjectToMap(apiServersJSON);

            JSONObject configServersJSON = analyticsConfigJSON.getJSONObject("config_server_url");
            configServerURLs = NxUtils.convertJSONObjectToMap(configServersJSON);

            // Put everything into config
            config.put("config_server_url", configServerURLs);
            config.put("api_server_url", apiServerURLs);

            config.put("max_log_size", analyticsConfigJSON.getInt("max_log_size"));
            config.put("remote_logging", analyticsConfigJSON.getBoolean("remote_logging"));
            config.put("partner_id", analyticsConfigJSON.getString("partner_id"));
            config.put("app_id", analyticsConfigJSON.getString("app_id"));
            // config_version is stored under sdk_version_config, and readers use that key.
            config.put("sdk_version_config", analyticsConfigJSON.getString("config_version"));
            config.put("error_event_channel_enabled", analyticsConfigJSON.getBoolean("error_event_channel_enabled"));

        } catch (JSONException ex) {
            configErrors.add(ex.getMessage());
        }
    }

    public boolean isValid() {
        return configErrors.isEmpty();
    }

    public Object getConfigValue(String configKey) {
        return config.get(configKey);
    }

    /**
     * environmentKey must exist in api_server_url; otherwise get returns null and toString throws.
     */
    public String getApiUrl(String environmentKey)
    {
        return apiServerURLs.get(environmentKey).toString();
    }

    public String getConfigServerUrl(String environmentKey)
    {
        return configServerURLs.get(environmentKey).toString();
    }

    // endregion
}
