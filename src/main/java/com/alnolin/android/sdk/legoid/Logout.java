package com.alnolin.android.sdk.legoid;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.alnolin.android.sdk.core.ConnectionErrors;
import com.alnolin.android.sdk.core.CoreSettings;
import com.alnolin.android.sdk.core.LegoHTTPGetHandler;
import com.alnolin.android.sdk.core.LegoIdEndpointEntries;
import com.alnolin.android.sdk.core.interfaces.IAsyncCaller;
import com.alnolin.android.sdk.legoid.Interfaces.ILogout;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * <p>
 * 	<b>Logout</b> is a class that handles a request to LEGOID to log out the current user.
 * 	The result is reported to the <b>ILogout</b> observer.</p>
 */
public class Logout implements IAsyncCaller
{
	//Properties
	private ILogout observer;
	private Context ctx;
	private String logoutURL;
	private LegoHTTPGetHandler legoHttpHandler;
	

    
    /**
     * 	Constructor
     * 	@param ctx Context
     *  @param observer This is an Interface (ILogout) which must be implemented by the calling activity.
     */
    public Logout(Context ctx, ILogout observer)
    {
    	//Init class variables
    	this.ctx = ctx;
    	// EXPERIENCE is read before the readiness check and must be non-null, because its length
    	// is called below.
    	String experience = CoreSettings.EXPERIENCE;
    	boolean isEndpointReady = CoreSettings.getInstance().isEndpointReady();
    	
    	
    	// If the endpoint is not ready, logoutURL stays null until executeRequest resolves it. If
    	// the endpoint is still not ready then, the request starts with that null URL.
    	if (isEndpointReady)
    	{
	    	this.logoutURL = LegoIdEndpointEntries.getInstance().returnEntryFromResourcesHashMap("LogoutUrl");
	    	 if (experience.length() != 0) {
	    	  if (logoutURL.contains("?")) {
	    		  logoutURL = logoutURL + "&experience=" + experience;
	    		} else {
	    			logoutURL = logoutURL + "?experience=" + experience;
	    		}
	    	 }
    	}
    	else
    	{
    		Log.d("LogOut", "Endpoint is not ready");
    	}
    	this.observer = observer;
	}

    
    /**
     * Attempts to cancel the logout request if it is pending or running.
     * Has no effect if the request has not been started or is already finished.
     *  
     */

	public void cancelRequest()
	{
		//Check instance and if it was running
		if (this.legoHttpHandler != null && (this.legoHttpHandler.getStatus() == AsyncTask.Status.RUNNING || this.legoHttpHandler.getStatus() == AsyncTask.Status.PENDING))
		{
			// Only a pending or running task is cancelled. A finished task is left alone, so no
			// cancellation callback follows it.
			this.legoHttpHandler.cancel(true);
		}
	}

	public void executeRequest()
	{
		if (this.logoutURL == null)
		{
			this.logoutURL = new Logout(this.ctx, this.observer).logoutURL;
		}
        ArrayList<String> cookies = new ArrayList<String>();
		legoHttpHandler = new LegoHTTPGetHandler(this, ctx, this.logoutURL, cookies);
		legoHttpHandler.execute();
	}

	
	
    public void onNotifyCallerOnConnectionFailure(ConnectionErrors error, String errorDescription)
    {
    	this.observer.onLEGOIdLogOutRequestFailed(error, errorDescription);
    }
    public void onNotifyCallerOnRequestCancelled()
    {
    	this.observer.onLEGOIdLogOutRequestCancelled(true);
    }
    public void onNotifyCallerOnPostExecute(byte [] postExObj)
    {
    	String results = null;
		try {
			results = new String(postExObj, "UTF-8"); //binary -> String
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
    	
    	// Every response delivered here is reported as a completed logout with true, whatever the
    	// body contains.
    	this.observer.onLEGOIdLogOutComplete(true);
    }
}
