/*
 * The server purchase step. It sends the stamp id, vendor receipt and signature to the stamp
 * server. On success the order marks the transaction Purchased and goes to the vendor consume; on
 * error it fails.
 */
package com.callalin.platform.store.billing;

import com.callalin.platform.store.billing.api.PurchaseRequest;
import com.callalin.platform.store.billing.api.StampApiError;
import com.callalin.platform.store.billing.api.StampApiRequest;

import org.json.JSONObject;

/**
 * Hands the vendor receipt to the stamp server, which checks it and marks the stamp purchased.
 */
class OrderPurchaseState extends OrderState {

    @Override
    void process(final Order order) {
        final Transaction transaction = order.getTransaction();
        PurchaseRequest.request(transaction.getStampId(), transaction.getReceipt(), transaction.getSignature(),
                new StampApiRequest.Callback() {
            @Override
            public void onResponse(JSONObject data) {
                // The state is recorded before the vendor consume, so a later consume failure
                // still leaves Purchased on the transaction.
                transaction.setState(Transaction.State.Purchased);
                order.setOrderState(new OrderVendorPreConsumeState());
            }

            @Override
            public void onError(StampApiError error) {
                transaction.setError(error);
                order.setOrderState(new OrderFailState());
            }
        });
    }
}
