package com.lanlevel.nxsignal.storage;

/**
 * Receives a load task while its file is open, or its failure.
 */
public interface NxStorageLoadTaskHandler {
    void handleSuccessfulLoadTaskCallback(NxStorageLoadTask task);

    void handleFailedLoadTaskCallback(NxStorageLoadTask task);
}
