/*
 * Runs as an AsyncTask. onPreExecute gathers stored cookies on the main thread, and doInBackground
 * makes the request. onPostExecute, back on the main thread, stores any Set-Cookie values and
 * calls exactly one of the caller's success or failure methods. When the task is cancelled,
 * onCancelled reports to the caller instead.
 */
package com.alnolin.android.sdk.core;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.CookieManager;

import com.alnolin.android.sdk.core.interfaces.IAsyncCaller;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * <b>LegoHTTPGetHandler</b> sends a GET request off the main thread with the given cookies and those
 * the cookie store holds for the url, stores the cookies the answer sets, and reports to the caller
 * on the main thread: the body of a 2xx answer, or the failure, or the cancellation.
 */
public class LegoHTTPGetHandler extends AsyncTask<Void, Void, byte[]>
{
	private IAsyncCaller caller;
	private String url;
	private ArrayList<String> cookies;
	private List<String> setCookies = new ArrayList<String>();
	/**
	 * Stays ConnectionError unless a non-2xx status arrives, so a missing url, a bad address or an
	 * I/O failure are all reported as ConnectionError.
	 */
	private ConnectionErrors error = ConnectionErrors.ConnectionError;
	private String errorMessage;

	public LegoHTTPGetHandler(IAsyncCaller caller, Context ctx, String url, ArrayList<String> cookies)
	{
		this.caller = caller;
		this.url = url;
		// Copied so that adding the stored cookies never changes the caller's list.
		this.cookies = new ArrayList<String>(cookies);
	}

	@Override
	protected void onPreExecute()
	{
		if (url != null)
		{
			// A stored string such as "b=2; c=3" is added as one entry. With the given ["a=1"],
			// the header joined below becomes "a=1; b=2; c=3".
			String stored = CookieManager.getInstance().getCookie(url);
			if (stored != null && stored.length() != 0)
			{
				cookies.add(stored);
			}
		}
	}

	@Override
	protected byte[] doInBackground(Void... params)
	{
		if (url == null)
		{
			errorMessage = "No url to request";
			return null;
		}
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("GET");
			if (!cookies.isEmpty())
			{
				connection.setRequestProperty("Cookie", String.join("; ", cookies));
			}
			int code = connection.getResponseCode();
			// Set-Cookie headers are collected before the status check, so cookies from error
			// answers are stored too.
			for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet())
			{
				if ("Set-Cookie".equalsIgnoreCase(header.getKey()))
				{
					setCookies.addAll(header.getValue());
				}
			}
			// A 404 answer becomes ResponseError with a message such as "HTTP 404 Not Found"; only
			// 200 to 299 reads the body.
			if (code < 200 || code > 299)
			{
				error = ConnectionErrors.ResponseError;
				errorMessage = "HTTP " + code + " " + connection.getResponseMessage();
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1)
			{
				body.write(buffer, 0, read);
			}
			in.close();
			return body.toByteArray();
		} catch (IOException | IllegalArgumentException e) {
			Log.d("LegoHTTPGetHandler", "Request failed: " + url, e);
			errorMessage = e.toString();
			return null;
		} finally {
			if (connection != null)
			{
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(byte[] result)
	{
		CookieManager cookieManager = CookieManager.getInstance();
		for (String cookie : setCookies)
		{
			// Stored under the request url before the caller is notified, so any request the
			// caller starts from its callback already sends them.
			cookieManager.setCookie(url, cookie);
		}
		if (result == null)
		{
			caller.onNotifyCallerOnConnectionFailure(error, errorMessage);
		}
		else
		{
			caller.onNotifyCallerOnPostExecute(result);
		}
	}

	@Override
	protected void onCancelled()
	{
		// A cancelled AsyncTask skips onPostExecute, so the caller hears only of the cancellation
		// and collected Set-Cookie values are not stored.
		caller.onNotifyCallerOnRequestCancelled();
	}
}
