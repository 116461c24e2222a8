package com.callalin.platform.store.billing.api;

/**
 * Consumes a purchased stamp; the reply carries the stamp token and the product ids.
 */
public class ConsumeRequest extends StampApiRequest {

    public static void request(String stampId, String consumeType, Callback callback) {
        send("/consume", body("stamp_id", stampId, "consume_type", consumeType), callback);
    }
}
