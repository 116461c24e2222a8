package com.alnolin.android.sdk.legoid;

import android.content.Context;
import android.util.Log;
import android.webkit.CookieManager;

import com.alnolin.android.sdk.core.ConnectionErrors;
import com.alnolin.android.sdk.core.CoreSettings;
import com.alnolin.android.sdk.core.LegoHTTPGetHandler;
import com.alnolin.android.sdk.core.LegoIdEndpointEntries;
import com.alnolin.android.sdk.core.interfaces.IAsyncCaller;
import com.alnolin.android.sdk.legoid.Interfaces.ICurrentUser;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * <p>
 * 	<b>CurrentUser</b> is a class that will gather information about current user.
 * 	The session identity and session version are read from the stored cookies and sent to the
 * 	current user endpoint. The response is passed to the observer as a string.
 * </p>
 */

public class CurrentUser implements IAsyncCaller
{
	//properties
	private LegoHTTPGetHandler handler;
	private Context context;
	private ICurrentUser observer;
    
    /**
     * Constructor
     * @param observer Observer implementing the methods for this class
     * @param context Context of current activity
     */
    public CurrentUser(ICurrentUser observer, Context context)
    {
    	this.observer = observer;
    	this.context = context;
    }	

	public void cancelRequest()
	{
    	if (this.handler != null)
    	{
    		this.handler.cancel(true);
    	}
	}


	public void executeRequest()
	{
		// When the endpoint is not ready, the method only logs. No request is made and the
		// observer receives no callback.
		boolean isEndpointReady = CoreSettings.getInstance().isEndpointReady();
		
		if (isEndpointReady)
		{
			String cookieName = LegoIdEndpointEntries.getInstance().returnEntryFromCookiesHashMap("LID1CookieName");
			String cookieSessionIdentity = LegoIdEndpointEntries.getInstance().returnEntryFromCookiesHashMap("SessionIdentityCookieName");
			String cookieSessionVersion = LegoIdEndpointEntries.getInstance().returnEntryFromCookiesHashMap("SessionVersionCookieName");
			String serviceUrl = LegoIdEndpointEntries.getInstance().returnEntryFromResourcesHashMap("CurrentUserEndpoint");
			
			String cookieContent = CookieManager.getInstance().getCookie(serviceUrl);
			// CookieManager.getCookie returns null when no cookie exists for the URL. Mapping that
			// to "" sends it down the zero-length branch below.
			if (cookieContent == null){
				cookieContent = "";
			}
			
			if (cookieContent.length() > 0) 
			{
				// The fixed identity call is used only when none of the three cookie names
				// appears. If any one of them is present, the cookies are parsed.
				if (!cookieContent.contains(cookieName) && !cookieContent.contains(cookieSessionIdentity) && !cookieContent.contains(cookieSessionVersion)) 
				{
					callServiceWithNullGuid();
				}
				else
				{
					// The cookie header is split into items on ';' and each item is split on '='.
					// For example, "A=1; B=2" gives the items "A=1" and " B=2", whose trimmed keys
					// are "A" and "B".
					String[] cookieArr = Pattern.compile(";").split(cookieContent);
			
					String cookieSessionIdentityValue = "";
					String sessionversion = "";
					
					for (String cookieItem : cookieArr){
						String cookieKeyValuePair[] = Pattern.compile("=").split(cookieItem);
						String cookieKey = cookieKeyValuePair[0].trim();
						System.out.print(cookieSessionVersion);
						System.out.print(cookieKey);
						// The version cookie name is stripped from the item, and the text before
						// the next '=' is kept, or the value after it when the name is the whole
						// key. If that text does not parse as a number, the whole stripped item is
						// used as it stands.
						if (cookieKey.startsWith(cookieSessionVersion)){
							cookieItem = cookieItem.replace(cookieSessionVersion, "");
							cookieKeyValuePair = Pattern.compile("=").split(cookieItem);
							sessionversion = cookieKeyValuePair[0].trim();
							if (sessionversion.length() == 0 && cookieKeyValuePair.length > 1){
								sessionversion = cookieKeyValuePair[1].trim();
							}
							
							if (!isNumeric(sessionversion)){
								sessionversion = cookieItem;
							}
							
						}
						else if(cookieKey.equals(cookieSessionIdentity)){
							cookieItem = cookieItem.replace(cookieSessionVersion, "");
							String [] identityKeyValuePair = cookieItem.split("=|\\;", -1);
							// The identity value is the text after the first '=' or ';'. For
							// example, the item " Id=abc" yields "abc".
							cookieSessionIdentityValue= identityKeyValuePair[1].trim();	
						}
					}
					// fall back to the empty session when either value is missing
					if (sessionversion == null || sessionversion.length() == 0 || cookieSessionIdentityValue.length() == 0) {
						sessionversion = "0";
						cookieSessionIdentityValue = "00000000-0000-0000-0000-000000000000";
					}
					
					// For example, with endpoint ".../user", identity "abc" and version "3", the
					// URL becomes ".../user/abc/3".
					serviceUrl = serviceUrl + "/" + cookieSessionIdentityValue + "/" + sessionversion;
					
					String experience = CoreSettings.EXPERIENCE;
					// EXPERIENCE must be non-null here. It is appended only when non-empty, using
					// '&' if the URL already has a query and '?' otherwise.
					if (experience.length() != 0) {
						  if (serviceUrl.contains("?")) {
							serviceUrl = serviceUrl + "&experience=" + experience;
						} else {
							serviceUrl = serviceUrl + "?experience=" + experience;
						}
					}
					ArrayList<String> cookies = new ArrayList<String>();
					this.handler = new LegoHTTPGetHandler(this, this.context, serviceUrl, cookies);
					this.handler.execute();
				}
			}	
			else
			{
				callServiceWithNullGuid();
			}
		}
		else
		{
			Log.d("Login", "Endpoint is not ready");
		}
	}
    public void onNotifyCallerOnConnectionFailure(ConnectionErrors error, String nsErrorDescription)
    {
        this.observer.onCurrentUserRequestFailed(error, nsErrorDescription);
    }

    public void onNotifyCallerOnRequestCancelled()
    {
        this.observer.onCurrentUserRequestCancelled(true);
    }
    public void onNotifyCallerOnPostExecute(byte[] postExObj)
    {

		String results = null;
		try {
			results = new String(postExObj, "UTF-8"); //binary -> String
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
        // The body is not parsed; the observer receives the decoded string as it arrived.
        this.observer.onCurrentUserRequestComplete(results);
    }
	

	private boolean isNumeric(String str)
	{
		try{  
			// Any string Double.parseDouble accepts counts as numeric, so "3", "1.5", "1e2" and
			// "NaN" all pass.
			Double.parseDouble(str);  
		}  
		catch(NumberFormatException nfe)
		{
			return false;
		}
	  	return true;  
	}
	private void callServiceWithNullGuid() {
		String serviceUrl = LegoIdEndpointEntries.getInstance().returnEntryFromResourcesHashMap("CurrentUserEndpoint");
		
		serviceUrl = serviceUrl + "/" + "00000000-0000-0000-0000-000000000000" + "/" + "0";
		String experience = CoreSettings.EXPERIENCE;
		// Unlike executeRequest, this branch appends the experience parameter even when EXPERIENCE
		// is empty, which gives "?experience=".
		if (serviceUrl.contains("?")) {
			serviceUrl = serviceUrl + "&experience=" + experience;
		} else {
			serviceUrl = serviceUrl + "?experience=" + experience;
		}
		
		Log.d("cookieTest", serviceUrl);
		
		ArrayList<String> cookies = new ArrayList<String>();
		this.handler = new LegoHTTPGetHandler(this, this.context, serviceUrl, cookies);
		this.handler.execute();
	}
}
