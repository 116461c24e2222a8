package com.callalin.platform.store.billing.api;

/**
 * Issues a stamp for a purchase made outside the game (a promotion), from its receipt.
 */
public class PromotionIssueRequest extends StampApiRequest {

    public static void request(String productId, String userId, String receipt, String signature, Callback callback) {
        send("/promotion/issue", body("product_id", productId, "user_id", userId, "receipt", receipt, "signature", signature), callback);
    }
}
