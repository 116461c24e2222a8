package com.alnolin.android.sdk.legoid;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.webkit.CookieManager;

import com.alnolin.android.sdk.activities.LEGOSDKWebView;
import com.alnolin.android.sdk.core.ConnectionErrors;
import com.alnolin.android.sdk.core.CoreSettings;
import com.alnolin.android.sdk.core.LEGOSDKCom;
import com.alnolin.android.sdk.core.LegoIdEndpointEntries;
import com.alnolin.android.sdk.legoid.Interfaces.ICurrentUser;
import com.alnolin.android.sdk.legoid.Interfaces.ILogin;

/**
 * <p>
 * 	<b>Login</b> is a class which presents the LEGOID login web view. Do Login by calling the method presentLogin.
 * 	The result is reported to the <b>ILogin</b> observer through onLEGOIdLoginComplete or onLEGOIdLoginConnectionError.
 * </p>
 */

public class Login implements ICurrentUser
{	
	private Context ctx;
	private ILogin obs;
	private String loginUrl;
	
	public String getLoginUrl() {
		return loginUrl;
	}



	public void setLoginUrl(String loginUrl) {
		this.loginUrl = loginUrl;
	}
	
	private CurrentUser currentUser;
	
	    
    /**
     * 	Constructor
     * @param ctx Context
     * @param obs This is an Interface (ILogin) which must be implemented by the calling activity.
     */
    public Login(Context ctx, ILogin obs){
    	this.ctx = ctx;
    	this.obs = obs;
    	// The login URL is resolved at construction. A Login created before the endpoint is ready
    	// keeps a null loginUrl until presentLogin finds the endpoint ready and resolves it.
    	boolean isEndpointReady = CoreSettings.getInstance().isEndpointReady();
    	
    	if (isEndpointReady){
    		String url = LegoIdEndpointEntries.getInstance().returnEntryFromResourcesHashMap("MobileLoginUrl");
    		String experience = CoreSettings.EXPERIENCE;
    		
    		// Unlike Logout and Register, a null EXPERIENCE is accepted here and simply leaves the
    		// URL unchanged.
    		if (experience != null && experience.length() != 0){
    			  if (url.contains("?")) {
    				  url = url + "&experience=" + experience;
    				} else {
    					url = url + "?experience=" + experience;
    				}
    		}
    		setLoginUrl(url);
    	}
    	else{
    		Log.d("Login", "Endpoint is not ready");
    	}
    }
    
    
    
    /**
     *  Checks if the endpoint is ready and presents LEGOID login web view.
     * 
     */   
    public void presentLogin()
    {
    	// The observer is stored before the readiness check, because the not-ready branch reads it
    	// back from LEGOSDKCom to report the error.
    	LEGOSDKCom.getInstance().setObsLogin(this.obs);
    	boolean isEndpointReady = CoreSettings.getInstance().isEndpointReady();
    	
    	if (isEndpointReady){
	    	if (this.getLoginUrl() == null){
	    		this.setLoginUrl(new Login(this.ctx, this.obs).getLoginUrl());
	    	}
	    	// Every stored cookie is removed before the login view opens, so no earlier session is
	    	// carried into it.
	    	CookieManager.getInstance().removeAllCookie();
	    	
	        Intent loginIntent = new Intent(this.ctx, LEGOSDKWebView.class);
	        loginIntent.putExtra("path", this.getLoginUrl());
 	        loginIntent.putExtra("workKey", "login");
	        ctx.startActivity(loginIntent);
    	}
    	else{
    		LEGOSDKCom.getInstance().getObsLogin().onLEGOIdLoginConnectionError(ConnectionErrors.ResponseError, "LEGODID Endpoint is not ready");
    	}
    }
    
    /**
     * Cancel any running request caused by this class.
     */
	public void cancelRequest()
	{
		if (this.currentUser != null)
		{
			this.currentUser.cancelRequest();
		}
	}
    /**
     * This method is called when the request is completed and passes the <b>userdata</b> on to the observer.
     * 
     *  @param userID String
     */
    public void onCurrentUserRequestComplete(String userID)
    {
    	// userID is whatever CurrentUser decoded from the response body, passed on unchanged.
    	this.obs.onLEGOIdLoginComplete(userID);
    }
    /**
     * This method is called when the request failed and passes the error on to the observer.
     * 
     * @param error at. ConnectionErrors 
     * @param errorDescription String
     * 
     */    
    public void onCurrentUserRequestFailed(ConnectionErrors error, String errorDescription)	
    {
    	this.obs.onLEGOIdLoginConnectionError(error, errorDescription);
    }
    /**
     * A cancelled current-user request is not passed on to the ILogin observer.
     */
    public void onCurrentUserRequestCancelled(Boolean isRequestCancelled)
    {
    }

}
