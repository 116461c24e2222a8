/*
 * The vendor consume step. It rebuilds the vendor Purchase from the receipt and signature stored
 * on the transaction, consumes it at the vendor, then picks the server consume step. Restore
 * transactions use the restore consume type; other transactions use the normal one.
 */
package com.callalin.platform.store.billing;

import com.callalin.platform.store.billing.vendor.BillingVendorManager;
import com.callalin.platform.store.billing.vendor.google.util.Purchase;

import kr.co.callalin.utility.Logger;

import org.json.JSONException;

/**
 * Consumes the purchase at the vendor, so the product can be bought again, before the server
 * consume.
 */
class OrderVendorPreConsumeState extends OrderState {

    private static final String TAG = OrderVendorPreConsumeState.class.getName();

    @Override
    void process(final Order order) {
        final Transaction transaction = order.getTransaction();
        Purchase purchase;
        try {
            // The Purchase is built from the saved receipt JSON rather than from a live vendor
            // object, so restore transactions that hold only a receipt can use this step too.
            purchase = new Purchase("inapp", transaction.getReceipt(), transaction.getSignature());
        } catch (JSONException | NullPointerException e) {
            Logger.e(TAG, "receipt is invalid: " + e);
            transaction.setError(Constants.ErrorCode.InternalParseError);
            order.setOrderState(new OrderFailState());
            return;
        }
        BillingVendorManager.getInstance().consume(purchase, new BillingVendorManager.IABConsumeCallback() {
            @Override
            public void onResult(Constants.ErrorCode errorCode) {
                if (errorCode != null) {
                    transaction.setError(errorCode);
                    order.setOrderState(new OrderFailState());
                } else if (transaction.isRestore()) {
                    order.setOrderState(new OrderRestoreConsumeState());
                } else {
                    order.setOrderState(new OrderConsumeState());
                }
            }
        });
    }
}
