package com.callalin.platform.store;

/**
 * Unchecked error for a store set up wrongly: a missing permission, a bad client id in the
 * manifest, or a call made before initialize.
 */
public class NexonStoreException extends RuntimeException {

    public NexonStoreException(String message) {
        super(message);
    }
}
