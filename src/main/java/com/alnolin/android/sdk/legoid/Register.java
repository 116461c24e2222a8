package com.alnolin.android.sdk.legoid;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.alnolin.android.sdk.activities.LEGOSDKWebView;
import com.alnolin.android.sdk.core.CoreSettings;
import com.alnolin.android.sdk.core.LEGOSDKCom;
import com.alnolin.android.sdk.core.LegoIdEndpointEntries;
import com.alnolin.android.sdk.legoid.Interfaces.IRegister;

/**
 * <p>
 * 	<b>Register</b> is a class which presents the LEGOID registration web view. Do Register by calling the method presentRegister.
 * 	If the endpoint is not ready the <b>IRegister</b> observer receives onLEGOIdRegisterLoadUrlErrorReceived.
 * </p>
 */

public class Register
{		
	private Context ctx;
	private IRegister obs;
	private String signUpUrl;

    public Register(Context ctx, IRegister obs)
    {	
        // EXPERIENCE must be non-null here, because its length is called without a null check.
        String experience = CoreSettings.EXPERIENCE;
        boolean isEndpointReady = CoreSettings.getInstance().isEndpointReady();
        
		// If the endpoint is not ready, signUpUrl stays null. presentRegister checks readiness
		// again and then resolves it.
		if (isEndpointReady){
	    	String url = LegoIdEndpointEntries.getInstance().returnEntryFromResourcesHashMap("MobileRegistrationUrl");
			if (experience.length() != 0) {
				  if (url.contains("?")) {
					  url = url + "&experience=" + experience;
					} else {
						url = url + "?experience=" + experience;
					}
			}
	        this.setSignUpUrl(url);
		}
		else{
			Log.d("LegoRegisterHandler", "Endpoint is not ready");
		}
        
    	this.obs = obs;
    	this.ctx = ctx;

    }
     
    public void presentRegister()
    {
    	// The observer is stored before the readiness check, because the not-ready branch reads it
    	// back from LEGOSDKCom to report the error.
    	LEGOSDKCom.getInstance().setObsRegister(this.obs);
    	

        boolean isEndpointReady = CoreSettings.getInstance().isEndpointReady();
        if (isEndpointReady){
        	if (this.getRegisterUrl() == null){
        		this.setSignUpUrl(new Register(this.ctx, this.obs).getRegisterUrl());
        	}
        	Intent registerIntent = new Intent(this.ctx, LEGOSDKWebView.class);
        	registerIntent.putExtra("path", this.getRegisterUrl());
        	registerIntent.putExtra("workKey", "register");
        	ctx.startActivity(registerIntent);
		}
		else{
			// The failure is reported with code 100 through the stored observer rather than
			// thrown.
			LEGOSDKCom.getInstance().getObsRegister().onLEGOIdRegisterLoadUrlErrorReceived(100, "LEGOID Endpoint is not ready");
		}
    }
    
    public String getRegisterUrl() {
		return signUpUrl;
	}
	public void setSignUpUrl(String signUpUrl) {
		this.signUpUrl = signUpUrl;
	}
 
}
