package com.callalin.platform.store.billing.api;

/**
 * Cancels an issued stamp that was never paid.
 */
public class CancelRequest extends StampApiRequest {

    public static void request(String stampId, String reasonCode, String reasonMessage, Callback callback) {
        send("/cancel", body("stamp_id", stampId, "reason_code", reasonCode, "reason_message", reasonMessage), callback);
    }
}
