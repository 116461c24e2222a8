/*
 * The step that opens a stamp for a new payment. It sends the product, user, meta, service payload
 * and stamp parameters to the stamp server, then moves the order on from inside the callback. On
 * success it goes to the vendor purchase, where the stamp id becomes the developer payload; any
 * failure goes to OrderFailState with the error stored on the transaction.
 */
package com.callalin.platform.store.billing;

import com.callalin.platform.store.billing.api.IssueRequest;
import com.callalin.platform.store.billing.api.StampApiError;
import com.callalin.platform.store.billing.api.StampApiRequest;
import com.callalin.platform.store.internal.Utility;

import org.json.JSONObject;

/**
 * Asks the stamp server for a stamp for this payment. Its id goes to the vendor as payload.
 */
class OrderIssueState extends OrderState {

    @Override
    void process(final Order order) {
        final Transaction transaction = order.getTransaction();
        // A missing or empty user id fails the order before any network call is made, with
        // StoreUserSettingError.
        if (Utility.isNullOrEmpty(transaction.getUserId())) {
            transaction.setError(Constants.ErrorCode.StoreUserSettingError);
            order.setOrderState(new OrderFailState());
            return;
        }
        IssueRequest.request(transaction.getProductId(), transaction.getUserId(), transaction.getMeta(),
                transaction.getServicePayload(), transaction.getStampParameters(), new StampApiRequest.Callback() {
            @Override
            public void onResponse(JSONObject data) {
                // optString yields an empty string when the key is absent, so the check below
                // treats a missing stamp_id as an invalid response.
                String stampId = data.optString("stamp_id");
                if (Utility.isNullOrEmpty(stampId)) {
                    transaction.setError(Constants.ErrorCode.ServerResponseInvalidError);
                    order.setOrderState(new OrderFailState());
                    return;
                }
                // The stamp id must be stored before OrderVendorPurchaseState runs, because that
                // step passes it to the vendor.
                transaction.setStampId(stampId).setState(Transaction.State.Issued);
                order.setOrderState(new OrderVendorPurchaseState());
            }

            @Override
            public void onError(StampApiError error) {
                transaction.setError(error);
                order.setOrderState(new OrderFailState());
            }
        });
    }
}
