/*
 * Parses the app configuration body into a shared singleton. The experience string is kept apart,
 * and every other top-level string value is kept by key.
 */
package com.alnolin.android.sdk.core;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

/**
 * <b>LegoAppConfiguratorEntries</b> holds the app configuration: the experience and, by name, the
 * urls the configuration lists (among them <b>legoidconfiguration</b>).
 */
public class LegoAppConfiguratorEntries
{
	private static LegoAppConfiguratorEntries instance;
	private HashMap<String, String> legoIdEndpoints;
	private String experience = "";

	public static synchronized LegoAppConfiguratorEntries getInstance()
	{
		if (instance == null)
		{
			instance = new LegoAppConfiguratorEntries();
		}
		return instance;
	}

	/** A body that is not a JSON object leaves no endpoints. */
	public void setupAppConfigurationHashMap(String json)
	{
		// Resets first, so a failed parse leaves a null map and an empty experience instead of
		// values from an earlier body.
		legoIdEndpoints = null;
		experience = "";
		try {
			JSONObject config = new JSONObject(json);
			HashMap<String, String> entries = new HashMap<String, String>();
			Iterator<String> keys = config.keys();
			while (keys.hasNext())
			{
				String key = keys.next();
				Object value = config.get(key);
				// optString turns a non-string experience, such as a number, into its text;
				// experience never goes into the map.
				if (key.equals("experience"))
				{
					experience = config.optString(key, "");
				}
				else if (value instanceof String)
				{
					entries.put(key, (String) value);
				}
			}
			// Assigned only after the whole loop succeeds, so readers never see a partly filled
			// map.
			legoIdEndpoints = entries;
		} catch (JSONException e) {
			Log.d("LegoAppConfiguratorEntries", "Could not parse the app configuration: " + e.getMessage());
		}
	}

	public HashMap<String, String> getLegoIdEndpoints()
	{
		return legoIdEndpoints;
	}

	public String getExperience()
	{
		return experience;
	}
}
