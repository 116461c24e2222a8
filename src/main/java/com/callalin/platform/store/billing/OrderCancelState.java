/*
 * Cancels the stamp-server record for a transaction and then moves the order on. On success the
 * transaction is marked Canceled and the order moves to OrderCompleteState; on a request error the
 * error is stored on the transaction and the order moves to OrderFailState.
 */
package com.callalin.platform.store.billing;

import com.callalin.platform.store.billing.api.CancelRequest;
import com.callalin.platform.store.billing.api.StampApiError;
import com.callalin.platform.store.billing.api.StampApiRequest;

import kr.co.callalin.utility.Logger;

import org.json.JSONObject;

class OrderCancelState extends OrderState {

    private static final String TAG = OrderCancelState.class.getName();
    @Override
    void process(final Order order) {

        final Transaction transaction = order.getTransaction();

        Logger.d(TAG, "[Billing#" + order.getLoggerSerialNumber() + "]");

        // The request sends the transaction's stamp id together with a fixed user-cancel reason
        // code and message.
        CancelRequest.request(transaction.getStampId(), "user_cancel", "canceled by user", new StampApiRequest.Callback() {
            @Override
            public void onResponse(JSONObject data) {
                transaction.setState(Transaction.State.Canceled);
                order.setOrderState(new OrderCompleteState());
            }

            @Override
            public void onError(StampApiError error) {
                transaction.setError(error);
                order.setOrderState(new OrderFailState());
            }
        });
    }
}
