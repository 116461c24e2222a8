/*
 * Callbacks that report either that no cookie value exists or the cookie string.
 */
package com.alnolin.android.sdk.legoid.Interfaces;

public interface ICookies
{
	void onLEGOIdCookiesNoCookieValue();
	void onLEGOICookiesComplete(String cookies);
}
