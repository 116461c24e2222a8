package com.alnolin.android.sdk.legoid;

import android.content.Context;
import android.webkit.CookieSyncManager;

import com.alnolin.android.sdk.core.ConnectionErrors;
import com.alnolin.android.sdk.core.CoreSettings;
import com.alnolin.android.sdk.core.LegoAppConfiguratorEntries;
import com.alnolin.android.sdk.core.LegoHTTPGetHandler;
import com.alnolin.android.sdk.core.interfaces.IAsyncCaller;
import com.alnolin.android.sdk.legoid.Interfaces.IAppConfigurator;
import com.alnolin.android.sdk.legoid.Interfaces.IEndpointConfigurator;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

/** <b>AppConfigurator</b> is a class that handles the app configuration call to the service.
 * 	The result of this call is stored in the <b>LegoAppConfiguratorEntries</b> singleton, after which
 * 	the LegoID endpoint configuration is requested through <b>EndpointConfigurator</b>.
 */

public class AppConfigurator implements IAsyncCaller, IEndpointConfigurator
{
	//properties
	private LegoHTTPGetHandler handler;
	private Context context;
	private IAppConfigurator obs;
	private String serviceUrl;
    
    public AppConfigurator(IAppConfigurator obs, Context ctx, String serviceUrl){
    	//Save private objects
    	this.obs = obs;
    	this.context = ctx;
    	this.serviceUrl = serviceUrl;
    	
    	//init cookies
		CookieSyncManager.createInstance(ctx);
        // createInstance on the line above must run first, because CookieSyncManager.getInstance
        // throws when no instance has been created.
        CookieSyncManager.getInstance().startSync();
    	
    }
    
    public void onNotifyCallerOnPostExecute(byte[] postExObj) 
    {
    	// The response is stored in LegoAppConfiguratorEntries before handleLegoEndpointSetup
    	// reads it, so these two calls must keep this order. Endpoint setup does not run when the
    	// first step has reported an empty body through onAppConfiguratorFailed.
    	handleAppConfigurationRequest(postExObj);
    	if (postExObj.length != 0)
    	{
			handleLegoEndpointSetup();
    	}
    }
    public void onNotifyCallerOnConnectionFailure(ConnectionErrors error, String errorMsg)
    {
		String msg = "AppConfigurator: Connection failure = " + errorMsg;

	    this.obs.onAppConfiguratorRequestFailed(error, msg);
    }
    
    public void onNotifyCallerOnRequestCancelled()
    {
	    this.obs.onAppConfiguratorRequestCancelled(true);
    }
    public void cancelRequest()
    {
    	if (handler != null)
    	{
    		this.handler.cancel(true);
    	}
    }

    public void executeRequest()
    {
        ArrayList<String> cookies = new ArrayList<String>();
        // The configuration request is sent with an empty cookie list.
        this.handler = new LegoHTTPGetHandler(this, this.context, this.serviceUrl, cookies);
        this.handler.execute();
    }
    
    public void onEndpointConfiguratorComplete()
    {
        this.obs.onApConfiguratorComplete();
    }
    public void onEndpointConfiguratorFailed(String errorMsg)
    {
		String msg = "AppConfigurator: Could not setup LegoId Endpoint configurator. Error =  " + errorMsg;
        this.obs.onAppConfiguratorFailed(msg);
    }
    public void onEndpointConfiguratorRequestFailed(ConnectionErrors error, String errorMsg)
    {
        // Connection errors from the endpoint step go out through the same observer method as this
        // class's own failures. Only the message prefix tells the two apart.
        this.obs.onAppConfiguratorRequestFailed(error, "AppConfigurator, LegoId Endpoint error = " + errorMsg);
    }
    public void onEndpointConfiguratorRequestCancelled(Boolean isRequestCancelled)
    {
        this.obs.onAppConfiguratorRequestCancelled(isRequestCancelled);
    }
    
	//Private methods
    /**
     * The result from call is setup
     * 
     * @param postExObj result data in byte
     */
    private void handleAppConfigurationRequest(byte[] postExObj)
    {
		//Check for error
    	String results = null;
		try {
			// Java always supports UTF-8, so this catch does not run for a non-null byte array.
			results = new String(postExObj, "UTF-8"); //binary -> String
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// An empty body is handled like a failed decode: nothing is stored, and the observer gets
		// onAppConfiguratorFailed.
		if (results == null || results.equalsIgnoreCase(""))
		{
			results = null;
		}
		
		if (results != null)
		{
	    	LegoAppConfiguratorEntries appConfiguratorEntries = LegoAppConfiguratorEntries.getInstance();
	    	appConfiguratorEntries.setupAppConfigurationHashMap(results);
		}
		else
		{
			String msg = "AppConfigurator: Could not parse string " + results;
			this.obs.onAppConfiguratorFailed(msg);
		}	
    }
    private void handleLegoEndpointSetup()
    {
    	LegoAppConfiguratorEntries appConfiguratorEntries = LegoAppConfiguratorEntries.getInstance();
    	HashMap<String, String> legoIdEndpoints = appConfiguratorEntries.getLegoIdEndpoints();
    	String url = null;
    	// The "legoidconfiguration" key is required. If the map is missing or has no such key, the
    	// observer is told of the failure and no second request is made.
    	if (legoIdEndpoints != null && legoIdEndpoints.containsKey("legoidconfiguration") == true){
    		url  = legoIdEndpoints.get("legoidconfiguration");
    		// EXPERIENCE must be set before EndpointConfigurator.executeRequest runs, because that
    		// method appends it to the endpoint URL.
    		CoreSettings.EXPERIENCE = LegoAppConfiguratorEntries.getInstance().getExperience();
    		EndpointConfigurator epConfigurator = new EndpointConfigurator(this, this.context,url);
    		epConfigurator.executeRequest();
    	}
    	else{
    		String msg = "AppConfigurator: Could not find the url to LegoId Endpoint configurator";
    		this.obs.onAppConfiguratorFailed(msg);
    	}
    }
}
