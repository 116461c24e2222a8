package com.alnolin.android.sdk.core;

/**
 * <b>CoreSettings</b> holds the state shared by the ID classes: the experience received with the
 * app configuration and whether the ID endpoints have been fetched.
 */
public class CoreSettings
{
	public static String EXPERIENCE = "";

	private static CoreSettings instance;
	private boolean endpointReady = false;

	public static synchronized CoreSettings getInstance()
	{
		if (instance == null)
		{
			instance = new CoreSettings();
		}
		return instance;
	}

	public boolean isEndpointReady()
	{
		return endpointReady;
	}

	public void setEndpointIsReady()
	{
		this.endpointReady = true;
	}
}
