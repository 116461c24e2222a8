package com.callalin.platform.store.billing.api;

/**
 * Finishes the stamp of a token once the game has delivered the item.
 */
public class FinishRequest extends StampApiRequest {

    public static void request(String stampToken, Callback callback) {
        send("/finish", body("stamp_token", stampToken), callback);
    }
}
