/*
 * Callbacks for registration: an error code and description from loading a URL, or cancellation.
 */
package com.alnolin.android.sdk.legoid.Interfaces;

public interface IRegister
{
	void onLEGOIdRegisterLoadUrlErrorReceived(int errorCode, String description);
	void onLEGOIdRegisterCancelled();
}
