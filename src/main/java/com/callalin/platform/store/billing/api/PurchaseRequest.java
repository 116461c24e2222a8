package com.callalin.platform.store.billing.api;

/**
 * Hands the vendor's receipt of a stamp to the server, which checks it.
 */
public class PurchaseRequest extends StampApiRequest {

    public static void request(String stampId, String receipt, String signature, Callback callback) {
        send("/purchase", body("stamp_id", stampId, "receipt", receipt, "signature", signature), callback);
    }
}
