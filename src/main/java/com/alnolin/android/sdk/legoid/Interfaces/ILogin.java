/*
 * Callbacks for a login: the user id on completion, a connection error with description, or
 * cancellation.
 */
package com.alnolin.android.sdk.legoid.Interfaces;

import com.alnolin.android.sdk.core.ConnectionErrors;

public interface ILogin
{
	void onLEGOIdLoginComplete(String userID);
	void onLEGOIdLoginConnectionError(ConnectionErrors error, String errorDescription);
	void onLEGOIdLoginCancelled();
}
