/*
 * Callbacks for the endpoint configuration step: completion, a failure with a message, a request
 * failure with its connection error, or cancellation.
 */
package com.alnolin.android.sdk.legoid.Interfaces;

import com.alnolin.android.sdk.core.ConnectionErrors;

public interface IEndpointConfigurator
{
	void onEndpointConfiguratorComplete();
	void onEndpointConfiguratorFailed(String errorMsg);
	void onEndpointConfiguratorRequestFailed(ConnectionErrors error, String errorMsg);
	void onEndpointConfiguratorRequestCancelled(Boolean isRequestCancelled);
}
