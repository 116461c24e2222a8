/*
 * Callbacks for a current-user request: the user id on success, a connection error with
 * description, or cancellation.
 */
package com.alnolin.android.sdk.legoid.Interfaces;

import com.alnolin.android.sdk.core.ConnectionErrors;

public interface ICurrentUser
{
	void onCurrentUserRequestComplete(String userID);
	void onCurrentUserRequestFailed(ConnectionErrors error, String errorDescription);
	void onCurrentUserRequestCancelled(Boolean isRequestCancelled);
}
