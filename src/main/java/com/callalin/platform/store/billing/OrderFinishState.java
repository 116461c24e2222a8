/*
 * The finish step of an order: it sends the transaction's stamp token to the stamp server. The
 * order moves on only inside the callback, so process returns before the state changes.
 */
package com.callalin.platform.store.billing;

import com.callalin.platform.store.billing.api.FinishRequest;
import com.callalin.platform.store.billing.api.StampApiError;
import com.callalin.platform.store.billing.api.StampApiRequest;

import org.json.JSONObject;

/**
 * Tells the stamp server that the product of this token was delivered.
 */
class OrderFinishState extends OrderState {

    @Override
    void process(final Order order) {
        final Transaction transaction = order.getTransaction();
        FinishRequest.request(transaction.getStampToken(), new StampApiRequest.Callback() {
            @Override
            public void onResponse(JSONObject data) {
                // The Finished state is recorded before the order ends, so the caller sees it in
                // the transaction.
                transaction.setState(Transaction.State.Finished);
                order.setOrderState(new OrderCompleteState());
            }

            @Override
            public void onError(StampApiError error) {
                // The error is stored first because OrderFailState reads it from the transaction
                // to log it.
                transaction.setError(error);
                order.setOrderState(new OrderFailState());
            }
        });
    }
}
