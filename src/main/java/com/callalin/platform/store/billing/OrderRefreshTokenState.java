/*
 * The refresh-token step. It asks the stamp server for a new token for a stamp that was consumed
 * but not finished. The order then ends in OrderCompletePaymentState, whose process does nothing,
 * so the order stops and leaves the token for the game to deliver and finish.
 */
package com.callalin.platform.store.billing;

import com.callalin.platform.store.billing.api.RefreshTokenRequest;
import com.callalin.platform.store.billing.api.StampApiError;
import com.callalin.platform.store.billing.api.StampApiRequest;
import com.callalin.platform.store.internal.Utility;

import org.json.JSONObject;

/**
 * A consumed stamp that was never finished gets a fresh token, so the game can deliver and
 * finish it.
 */
class OrderRefreshTokenState extends OrderState {

    @Override
    void process(final Order order) {
        final Transaction transaction = order.getTransaction();
        RefreshTokenRequest.request(transaction.getStampId(), new StampApiRequest.Callback() {
            @Override
            public void onResponse(JSONObject data) {
                // optString gives an empty string when stamp_token is absent, which the check
                // below reports as ServerResponseInvalidError.
                String stampToken = data.optString("stamp_token");
                if (Utility.isNullOrEmpty(stampToken)) {
                    transaction.setError(Constants.ErrorCode.ServerResponseInvalidError);
                    order.setOrderState(new OrderFailState());
                    return;
                }
                // The token must be set before the order ends, because the game finishes the
                // payment with it.
                transaction.setStampToken(stampToken);
                order.setOrderState(new OrderCompletePaymentState());
            }

            @Override
            public void onError(StampApiError error) {
                transaction.setError(error);
                order.setOrderState(new OrderFailState());
            }
        });
    }
}
