/*
 * The promotion counterpart of the issue step. It sends the receipt and signature taken from the
 * vendor, so the stamp server can open a stamp for a purchase already made in the store. On
 * success the order skips the vendor purchase and goes straight to the server purchase check.
 */
package com.callalin.platform.store.billing;

import com.callalin.platform.store.billing.api.PromotionIssueRequest;
import com.callalin.platform.store.billing.api.StampApiError;
import com.callalin.platform.store.billing.api.StampApiRequest;
import com.callalin.platform.store.internal.Utility;

import org.json.JSONObject;

/**
 * Asks the stamp server for a stamp for a promotion purchase, from its receipt.
 */
class OrderPromotionIssueState extends OrderState {

    @Override
    void process(final Order order) {
        final Transaction transaction = order.getTransaction();
        // The receipt and signature here are the ones OrderPromotionVendorCheckState copied from
        // the owned purchase.
        PromotionIssueRequest.request(transaction.getProductId(), transaction.getUserId(), transaction.getReceipt(),
                transaction.getSignature(), new StampApiRequest.Callback() {
            @Override
            public void onResponse(JSONObject data) {
                String stampId = data.optString("stamp_id");
                if (Utility.isNullOrEmpty(stampId)) {
                    transaction.setError(Constants.ErrorCode.ServerResponseInvalidError);
                    order.setOrderState(new OrderFailState());
                    return;
                }
                // The state jumps to VendorPurchased rather than Issued, since the vendor purchase
                // already exists; OrderPurchaseState then sends the stamp id together with that
                // receipt.
                transaction.setStampId(stampId).setState(Transaction.State.VendorPurchased);
                order.setOrderState(new OrderPurchaseState());
            }

            @Override
            public void onError(StampApiError error) {
                transaction.setError(error);
                order.setOrderState(new OrderFailState());
            }
        });
    }
}
