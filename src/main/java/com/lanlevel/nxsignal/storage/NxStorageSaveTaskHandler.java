package com.lanlevel.nxsignal.storage;

/**
 * Receives a save task while its file is open for writing, or its failure.
 */
public interface NxStorageSaveTaskHandler {
    void handleSuccessfulSaveTaskCallback(NxStorageSaveTask task);

    void handleFailedSaveTaskCallback(NxStorageSaveTask task);
}
