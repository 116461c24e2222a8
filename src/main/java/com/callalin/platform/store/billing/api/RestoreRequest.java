package com.callalin.platform.store.billing.api;

/**
 * Lists the user's stamps that were consumed but not finished.
 */
public class RestoreRequest extends StampApiRequest {

    public static void request(String userId, Callback callback) {
        send("/restore", body("user_id", userId), callback);
    }
}
