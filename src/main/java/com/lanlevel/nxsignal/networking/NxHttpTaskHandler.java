package com.lanlevel.nxsignal.networking;

/**
 * Receives the outcome of an NxHttpTask: any response on success, an exception on failure.
 */
public interface NxHttpTaskHandler {
    void handleSuccessfulHttpTaskCallback(NxHttpTask task);

    void handleFailedHttpTaskCallback(NxHttpTask task);
}
