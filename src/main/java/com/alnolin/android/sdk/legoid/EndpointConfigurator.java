package com.alnolin.android.sdk.legoid;

import android.content.Context;
import android.webkit.CookieSyncManager;

import com.alnolin.android.sdk.core.ConnectionErrors;
import com.alnolin.android.sdk.core.CoreSettings;
import com.alnolin.android.sdk.core.LegoHTTPGetHandler;
import com.alnolin.android.sdk.core.LegoIdEndpointEntries;
import com.alnolin.android.sdk.core.interfaces.IAsyncCaller;
import com.alnolin.android.sdk.legoid.Interfaces.IEndpointConfigurator;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * 	<b>EndpointConfigurator</b> is a class that handles a request to get all the needed endpoints to the LEGOID service.
 * 	The data is stored in the <b>LegoIdEndpointEntries</b> singleton.
 * </p>
 */

public class EndpointConfigurator implements IAsyncCaller
{
	//properties
	private LegoHTTPGetHandler handler;
	private Context context;
	private IEndpointConfigurator observer;
	private String serviceUrl;
    
    public EndpointConfigurator(IEndpointConfigurator observer, Context context, String serviceUrl){
    	//Save private objects
    	this.observer = observer;
    	this.context = context;
    	this.serviceUrl = serviceUrl;
    	
    	
    	 //init cookies
		CookieSyncManager.createInstance(context);
        // createInstance on the line above must run before getInstance, or getInstance throws.
        CookieSyncManager.getInstance().startSync();
    	
    }

	public void cancelRequest()
	{
    	if (this.handler != null)	{
    		this.handler.cancel(true);
    	}
	}
	public void executeRequest()
	{
		   // The experience parameter goes on a local copy, so the serviceUrl field stays as given
		   // and a second call does not append it again.
		   String serviceUrl = this.serviceUrl;
		   String experience = CoreSettings.EXPERIENCE;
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
    public void onNotifyCallerOnConnectionFailure(ConnectionErrors error, String nsErrorDescription)
    {
        this.observer.onEndpointConfiguratorRequestFailed(error, nsErrorDescription);
    }

    public void onNotifyCallerOnRequestCancelled()
    {
        this.observer.onEndpointConfiguratorRequestCancelled(true);
    }
	public void onNotifyCallerOnPostExecute(byte[] postExObj)
	{
		String results = null;
		JSONObject json = null;
		try {
			results = new String(postExObj, "UTF-8"); //binary -> String
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		try {
			// The parse here only checks that the body is a JSON object. The entries are built
			// again from the string itself.
			json = new JSONObject(results);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		//Check if it is a good response
		if (json != null)
		{
			LegoIdEndpointEntries endpointEntries = LegoIdEndpointEntries.getInstance();
			endpointEntries.setupHashMapsFromJsonString(results);
			// The ready flag is set only after the hash maps are filled. Login, Register, Logout
			// and CurrentUser read entries as soon as this flag is true.
			CoreSettings.getInstance().setEndpointIsReady();
			// The observer is notified last, once the endpoint entries and the ready flag are both
			// in place.
			this.observer.onEndpointConfiguratorComplete();
		}
		else
		{
			String msg = "LegoIDEdpointConfigurator: Could not parse string " + results;
			this.observer.onEndpointConfiguratorFailed(msg);
		}
	}
}
