package com.callalin.platform.store.billing.api;

/**
 * Gets a fresh stamp token for a consumed stamp that was not finished.
 */
public class RefreshTokenRequest extends StampApiRequest {

    public static void request(String stampId, Callback callback) {
        send("/token", body("stamp_id", stampId), callback);
    }
}
