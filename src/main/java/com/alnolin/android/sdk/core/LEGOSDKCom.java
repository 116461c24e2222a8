/*
 * Single process-wide holder, created lazily under a lock in getInstance, through which presenters
 * hand observers to the activities they start. Each setter replaces its field, so the most recent
 * registration is the one LEGOSDKWebView and LEGOSDKParentalGate report to.
 */
package com.alnolin.android.sdk.core;

import com.alnolin.android.sdk.legal.interfaces.ICookiePolicy;
import com.alnolin.android.sdk.legal.interfaces.IParentalGate;
import com.alnolin.android.sdk.legal.interfaces.IPrivacyPolicy;
import com.alnolin.android.sdk.legal.interfaces.ITermsOfUse;
import com.alnolin.android.sdk.legoid.Interfaces.ILogin;
import com.alnolin.android.sdk.legoid.Interfaces.IRegister;

/**
 * <b>LEGOSDKCom</b> keeps the observers handed to the presenters, so that the activities they start
 * can report to them.
 */
public class LEGOSDKCom
{
	/**
	 * Null until the first getInstance call; after that, all callers share the same object.
	 */
	private static LEGOSDKCom instance;

	/**
	 * Read by LEGOSDKWebView for cancel, load errors and the CurrentUser follow-up, so it must be
	 * set before a login page opens.
	 */
	private ILogin obsLogin;
	/**
	 * Read by LEGOSDKWebView for register cancels and load errors.
	 */
	private IRegister obsRegister;
	private IPrivacyPolicy obsPrivacyPolicy;
	private ICookiePolicy obsCookiePolicy;
	private ITermsOfUse obsTermsOfUse;
	/**
	 * Read by LEGOSDKParentalGate on every answer and on back.
	 */
	private IParentalGate obsParentalGate;

	public static synchronized LEGOSDKCom getInstance()
	{
		if (instance == null)
		{
			instance = new LEGOSDKCom();
		}
		return instance;
	}

	public ILogin getObsLogin() {
		return obsLogin;
	}
	public void setObsLogin(ILogin obsLogin) {
		this.obsLogin = obsLogin;
	}
	public IRegister getObsRegister() {
		return obsRegister;
	}
	public void setObsRegister(IRegister obsRegister) {
		this.obsRegister = obsRegister;
	}
	public void setObsPrivacyPolicy(IPrivacyPolicy obsPrivacyPolicy) {
		this.obsPrivacyPolicy = obsPrivacyPolicy;
	}
	public void setObsCookiePolicy(ICookiePolicy obsCookiePolicy) {
		this.obsCookiePolicy = obsCookiePolicy;
	}
	public void setObsTermsOfUse(ITermsOfUse obsTermsOfUse) {
		this.obsTermsOfUse = obsTermsOfUse;
	}
	public IParentalGate getObsParentalGate() {
		return obsParentalGate;
	}
	public void setObsParentalGate(IParentalGate obsParentalGate) {
		this.obsParentalGate = obsParentalGate;
	}
}
