package com.alnolin.android.sdk.core;

/**
 * Kinds of failure reported to the observers: the service answered with an error status
 * (<b>ResponseError</b>), or no answer was had at all (<b>ConnectionError</b>).
 */
public enum ConnectionErrors
{
	ResponseError,
	ConnectionError
}
