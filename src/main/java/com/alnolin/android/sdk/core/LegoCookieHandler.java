package com.alnolin.android.sdk.core;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

/**
 * <b>LegoCookieHandler</b> reads and clears the ID cookies kept by the web view's cookie store.
 */
public class LegoCookieHandler
{
	/** @return the cookies sent to the current user endpoint, "" when there are none */
	public String getCookies()
	{
		if (!CoreSettings.getInstance().isEndpointReady())
		{
			return "";
		}
		String url = LegoIdEndpointEntries.getInstance().returnEntryFromResourcesHashMap("CurrentUserEndpoint");
		String cookies = CookieManager.getInstance().getCookie(url);
		return cookies == null ? "" : cookies;
	}

	public void clearCookies(Context ctx)
	{
		CookieSyncManager.createInstance(ctx);
		CookieManager.getInstance().removeAllCookie();
		CookieSyncManager.getInstance().sync();
	}
}
