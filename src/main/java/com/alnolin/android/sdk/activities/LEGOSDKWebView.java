/*
 * Hosts a single WebView whose starting address onCreate picks from the workKey extra. After each
 * finished login or register page, LEGOSDKWebViewClient checks hasSession. That reads the shared
 * cookie store through LegoCookieHandler and the cookie name from LegoIdEndpointEntries. Load
 * errors, back presses and the login follow-up all report to observers taken from LEGOSDKCom,
 * which the starting code must have set.
 */
package com.alnolin.android.sdk.activities;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alnolin.android.sdk.core.ConnectionErrors;
import com.alnolin.android.sdk.core.LEGOSDKCom;
import com.alnolin.android.sdk.core.LegoCookieHandler;
import com.alnolin.android.sdk.core.LegoIdEndpointEntries;
import com.alnolin.android.sdk.legal.Language;
import com.alnolin.android.sdk.legoid.CurrentUser;
import com.alnolin.android.sdk.legoid.Login;

import java.util.Locale;

/**
 * <b>LEGOSDKWebView</b> shows the ID pages named by the <b>workKey</b> extra: the login and
 * registration pages at the <b>path</b> extra, and the legal documents at the address made from the
 * manifest meta-data <b>com.alnolin.android.sdk.LegalUrl</b>, the workKey and the <b>language</b> extra.
 * Once the login or registration page has set the session identity cookie the view closes; after a
 * login the current user is requested and passed to the ILogin observer.
 */
public class LEGOSDKWebView extends Activity
{
	private static final String LEGAL_URL_KEY = "com.alnolin.android.sdk.LegalUrl";

	private WebView webView;
	private String workKey;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		workKey = getIntent().getStringExtra("workKey");
		String path = getIntent().getStringExtra("path");

		// Cookies must be accepted, or the session cookie a page sets never reaches the store that
		// hasSession reads.
		CookieSyncManager.createInstance(this);
		CookieManager.getInstance().setAcceptCookie(true);
		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new LEGOSDKWebViewClient());
		setContentView(webView);

		if ("login".equals(workKey) || "register".equals(workKey))
		{
			if (path == null)
			{
				// A null path reports code 100. For login it reaches onLEGOIdLoginConnectionError
				// as a ResponseError; for register it reaches
				// onLEGOIdRegisterLoadUrlErrorReceived.
				reportLoadError(100, "ID endpoint is not ready");
				return;
			}
			webView.loadUrl(path);
		}
		else if ("privacyPolicy".equals(workKey) || "cookiePolicy".equals(workKey) || "TermsOfUseForLEGOApps".equals(workKey))
		{
			// A missing language extra, or missing LegalUrl meta-data, gives a null address and
			// the page closes without any callback.
			String legalUrl = getLegalUrl((Language) getIntent().getSerializableExtra("language"));
			if (legalUrl == null)
			{
				Log.d("LEGOSDKWebView", "No legal url for " + workKey);
				finish();
				return;
			}
			webView.loadUrl(legalUrl);
		}
		else
		{
			// Any other workKey closes at once and notifies no observer.
			finish();
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Flushes the cookie store on pause, so cookies set by the page outlast the activity.
		CookieSyncManager.getInstance().sync();
	}

	@Override
	public void onBackPressed()
	{
		// Legal pages report nothing on back; only login and register notify their observers.
		if ("login".equals(workKey))
		{
			LEGOSDKCom.getInstance().getObsLogin().onLEGOIdLoginCancelled();
		}
		else if ("register".equals(workKey))
		{
			LEGOSDKCom.getInstance().getObsRegister().onLEGOIdRegisterCancelled();
		}
		super.onBackPressed();
	}

	private String getLegalUrl(Language language)
	{
		String base = null;
		try {
			ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			if (info.metaData != null)
			{
				base = info.metaData.getString(LEGAL_URL_KEY);
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.d("LEGOSDKWebView", "Package not found", e);
		}
		if (base == null || language == null)
		{
			return null;
		}
		// For a Language constant named EN_US and workKey cookiePolicy this gives
		// base/cookiePolicy/en_us. Locale.ROOT keeps the lowercasing free of the device locale.
		return base + "/" + workKey + "/" + language.name().toLowerCase(Locale.ROOT);
	}

	private void reportLoadError(int errorCode, String description)
	{
		// Only login and register reach this method, so every non-login case here is register.
		if ("login".equals(workKey))
		{
			LEGOSDKCom.getInstance().getObsLogin().onLEGOIdLoginConnectionError(ConnectionErrors.ResponseError, description);
		}
		else
		{
			LEGOSDKCom.getInstance().getObsRegister().onLEGOIdRegisterLoadUrlErrorReceived(errorCode, description);
		}
		finish();
	}

	/** True once the session identity cookie holds a value. */
	private boolean hasSession()
	{
		String name = LegoIdEndpointEntries.getInstance().returnEntryFromCookiesHashMap("SessionIdentityCookieName");
		// The cookie string is split on semicolons and trimmed. With the name SID, "a=1; SID=xyz"
		// counts as a session, but "SID=" with an empty value does not.
		for (String cookie : new LegoCookieHandler().getCookies().split(";"))
		{
			cookie = cookie.trim();
			if (name.length() != 0 && cookie.startsWith(name + "=") && cookie.length() > name.length() + 1)
			{
				return true;
			}
		}
		return false;
	}

	private class LEGOSDKWebViewClient extends WebViewClient
	{
		@Override
		public void onPageFinished(WebView view, String url)
		{
			// The isFinishing check keeps a page that finishes after finish() from sending a
			// second CurrentUser request.
			if (!isFinishing() && ("login".equals(workKey) || "register".equals(workKey)) && hasSession())
			{
				if ("login".equals(workKey))
				{
					// Login forwards the current user to the ILogin observer.
					Login login = new Login(getApplicationContext(), LEGOSDKCom.getInstance().getObsLogin());
					new CurrentUser(login, getApplicationContext()).executeRequest();
				}
				finish();
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			// Errors on legal pages are ignored and the page stays open.
			if ("login".equals(workKey) || "register".equals(workKey))
			{
				reportLoadError(errorCode, description);
			}
		}
	}
}
