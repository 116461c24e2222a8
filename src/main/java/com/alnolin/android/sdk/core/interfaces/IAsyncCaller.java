/*
 * Callbacks through which an asynchronous request reports its raw response bytes, a connection
 * failure with its kind and description, or cancellation.
 */
package com.alnolin.android.sdk.core.interfaces;

import com.alnolin.android.sdk.core.ConnectionErrors;

public interface IAsyncCaller
{
	void onNotifyCallerOnPostExecute(byte[] postExObj);
	void onNotifyCallerOnConnectionFailure(ConnectionErrors error, String errorDescription);
	void onNotifyCallerOnRequestCancelled();
}
