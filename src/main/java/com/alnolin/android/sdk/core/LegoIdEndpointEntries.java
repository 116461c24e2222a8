package com.alnolin.android.sdk.core;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

/**
 * <b>LegoIdEndpointEntries</b> holds the ID endpoint configuration: the cookie names (the keys
 * ending in <b>CookieName</b>) and the resources (every other key, e.g. MobileLoginUrl).
 */
public class LegoIdEndpointEntries
{
	private static LegoIdEndpointEntries instance;
	private HashMap<String, String> resources = new HashMap<String, String>();
	private HashMap<String, String> cookies = new HashMap<String, String>();

	public static synchronized LegoIdEndpointEntries getInstance()
	{
		if (instance == null)
		{
			instance = new LegoIdEndpointEntries();
		}
		return instance;
	}

	public void setupHashMapsFromJsonString(String json)
	{
		HashMap<String, String> newResources = new HashMap<String, String>();
		HashMap<String, String> newCookies = new HashMap<String, String>();
		try {
			JSONObject entries = new JSONObject(json);
			Iterator<String> keys = entries.keys();
			while (keys.hasNext())
			{
				String key = keys.next();
				if (key.endsWith("CookieName"))
				{
					newCookies.put(key, entries.getString(key));
				}
				else
				{
					newResources.put(key, entries.getString(key));
				}
			}
		} catch (JSONException e) {
			Log.d("LegoIdEndpointEntries", "Could not parse the endpoint configuration: " + e.getMessage());
		}
		resources = newResources;
		cookies = newCookies;
	}

	/** @return the entry, or "" when the configuration has none */
	public String returnEntryFromResourcesHashMap(String key)
	{
		String value = resources.get(key);
		return value == null ? "" : value;
	}

	/** @return the cookie name, or "" when the configuration has none */
	public String returnEntryFromCookiesHashMap(String key)
	{
		String value = cookies.get(key);
		return value == null ? "" : value;
	}
}
