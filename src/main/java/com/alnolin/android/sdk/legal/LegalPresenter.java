package com.alnolin.android.sdk.legal;

import android.content.Context;
import android.content.Intent;

import com.alnolin.android.sdk.activities.LEGOSDKParentalGate;
import com.alnolin.android.sdk.activities.LEGOSDKWebView;
import com.alnolin.android.sdk.core.LEGOSDKCom;
import com.alnolin.android.sdk.legal.interfaces.ICookiePolicy;
import com.alnolin.android.sdk.legal.interfaces.IParentalGate;
import com.alnolin.android.sdk.legal.interfaces.IPrivacyPolicy;
import com.alnolin.android.sdk.legal.interfaces.ITermsOfUse;

/** <b>Legal</b> is a class which presents views with different lego legal information:
 *  Privacy Policy, Cookie Policy, Terms of Use and Parental gate.
 *  
 *  These views are started as separate activities.
 */

public class LegalPresenter
{
	private Context ctx;
	private Language legalLanguage;
	
    /**
     * 	Constructor
     * @param ctx Context
     * @param language Language
     */
    public LegalPresenter(Context ctx, Language language)
    {
    	this.ctx 				= ctx;
    	this.legalLanguage 	= language;

    }
    /**
	 * LEGO Privacy policy.
	 * <br/>
	 * Use this method to present the platform agnostic LEGO Privacy policy statement.
	 */
    public void presentPrivacyPolicy(IPrivacyPolicy callingActivity)
    {
    	// The observer is stored on the shared LEGOSDKCom singleton before the activity starts.
    	// The intent carries no reference to it.
    	LEGOSDKCom.getInstance().setObsPrivacyPolicy(callingActivity);
        Intent privacyPolicyIntent = new Intent(this.ctx, LEGOSDKWebView.class);
        // All three legal documents open the same LEGOSDKWebView class. This workKey value is the
        // only extra that tells them apart, so the strings must stay exactly as written, including
        // case.
        privacyPolicyIntent.putExtra("workKey", "privacyPolicy");
        
        // Every document opened from this presenter gets the same Language passed in at
        // construction.
        privacyPolicyIntent.putExtra("language", this.legalLanguage);
        
        // No FLAG_ACTIVITY_NEW_TASK is set, so ctx should be an Activity context for startActivity
        // to succeed.
        ctx.startActivity(privacyPolicyIntent);     
    }
    /**
	 * LEGO Cookie policy.
	 * <br/>
	 * Use this method to present the platform agnostic LEGO Cookie policy statement.
	 *
	 */
    public void presentCookiePolicy(ICookiePolicy callingActivity)
    {    	
		LEGOSDKCom.getInstance().setObsCookiePolicy(callingActivity);

        Intent cookiePolicyIntent = new Intent(this.ctx, LEGOSDKWebView.class);
        cookiePolicyIntent.putExtra("workKey", "cookiePolicy");

        cookiePolicyIntent.putExtra("language", this.legalLanguage);
        
        ctx.startActivity(cookiePolicyIntent);
    }
    /**
	 * LEGO terms of use.
	 * <br/>
	 * Use this method to present the platform agnostic LEGO Terms of Use statement.
	 */
    public void presentTermsOfUseForLEGOApps(ITermsOfUse callingActivity)
    {
    	LEGOSDKCom.getInstance().setObsTermsOfUse(callingActivity);

        Intent termsOfUseForLEGOAppsIntent = new Intent(this.ctx, LEGOSDKWebView.class);
        termsOfUseForLEGOAppsIntent.putExtra("workKey", "TermsOfUseForLEGOApps");

        termsOfUseForLEGOAppsIntent.putExtra("language", this.legalLanguage);

        ctx.startActivity(termsOfUseForLEGOAppsIntent);
    }
    
    /**
	 * LEGO Parental gate.
	 * <br/>
	 * Use this method to request a Parental Gate.
	 * 
	 * @param callingActivity This is an Interface (IParentalGate) which must be implemented by the calling activity.
	 * ex. public class LoginScreenController extends Activity implements IParentalGate{ ... }
	 */    
    public void presentParentalGate(IParentalGate callingActivity)
    {    	
		LEGOSDKCom.getInstance().setObsParentalGate(callingActivity);
        // Unlike the legal documents, the parental gate intent carries no workKey and no language
        // extra.
        Intent parentalGateIntent = new Intent(this.ctx, LEGOSDKParentalGate.class);
        ctx.startActivity(parentalGateIntent);
    }
}
