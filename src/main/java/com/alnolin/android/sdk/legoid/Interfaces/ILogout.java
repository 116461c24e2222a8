/*
 * Callbacks for a logout: whether the user is logged out, a request failure with its connection
 * error, or cancellation.
 */
package com.alnolin.android.sdk.legoid.Interfaces;

import com.alnolin.android.sdk.core.ConnectionErrors;

public interface ILogout
{
	void onLEGOIdLogOutComplete(boolean isLoggedOut);
	void onLEGOIdLogOutRequestFailed(ConnectionErrors error, String errorDescription);
	void onLEGOIdLogOutRequestCancelled(boolean isRequestCancelled);
}
