/*
 * Callbacks for the app configuration step: completion, a failure with a message, a request
 * failure with its connection error, or cancellation.
 */
package com.alnolin.android.sdk.legoid.Interfaces;

import com.alnolin.android.sdk.core.ConnectionErrors;

public interface IAppConfigurator
{
	void onApConfiguratorComplete();
	void onAppConfiguratorFailed(String errorMsg);
	void onAppConfiguratorRequestFailed(ConnectionErrors error, String errorMsg);
	void onAppConfiguratorRequestCancelled(Boolean isRequestCancelled);
}
