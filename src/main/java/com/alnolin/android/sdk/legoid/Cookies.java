package com.alnolin.android.sdk.legoid;

import android.content.Context;

import com.alnolin.android.sdk.core.LegoCookieHandler;
import com.alnolin.android.sdk.legoid.Interfaces.ICookies;

/**
 * <p>
 * 	<b>Cookies</b> is a class which handles the LEGOID cookies stored by the application.
 * </p>
 */
public class Cookies
{
	/**
	 * This stays null when the no-argument constructor is used. getAll then cannot report; the
	 * static deleteAll does not need an observer.
	 */
	private ICookies observer;
    
    /**
     * Constructor for class
     * @param observer Observer needs to be set up in order to receive the events.
     */
    public Cookies(ICookies observer)
    {
    	this.observer = observer;
    }
    
    public Cookies()
    {
    }

    /**
     * Fetch all cookies directly from the application memory. If no
     * cookies are found the observer is notified of the missing value. If cookies are found
     * they are passed to the observer as a string.
     * 
     */
    public void getAll()
    {
    	LegoCookieHandler legoCookiehandler = new LegoCookieHandler();
    	
    	String cookies = legoCookiehandler.getCookies();
    	
    	// This relies on getCookies returning a non-null string. An empty string goes to
    	// onLEGOIdCookiesNoCookieValue instead of the completion callback.
    	if (cookies.isEmpty() == true){
    		observer.onLEGOIdCookiesNoCookieValue();
    	}
    	else{
    		observer.onLEGOICookiesComplete(cookies);
    	}    	
    }
        
    /**
     * Remove all cookies from application memory. No call is made to the service.
     */
    public static void deleteAll(Context ctx)
    {
    	// This only clears locally stored cookies. There is no observer callback and no network
    	// request.
    	LegoCookieHandler legoCookiehandler = new LegoCookieHandler();
    	legoCookiehandler.clearCookies(ctx);
    }

    
}
