package com.callalin.platform.store.billing.api;

import org.json.JSONObject;

/**
 * Issues a stamp for a payment about to start; the reply carries its stamp id. The stamp
 * parameters hold the item and character ids, when the game gave them.
 */
public class IssueRequest extends StampApiRequest {

    public static void request(String productId, String userId, JSONObject meta, JSONObject servicePayload,
                               JSONObject stampParameters, Callback callback) {
        send("/issue", body("product_id", productId, "user_id", userId, "meta", meta, "service_payload", servicePayload,
                "stamp_parameters", stampParameters), callback);
    }
}
