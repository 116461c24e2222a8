/*
 * The vendor purchase step. It opens the vendor purchase flow on the order's activity, passing the
 * stamp id as the developer payload. The outcome decides the next step: cancel, fail, or the
 * server purchase check.
 */
package com.callalin.platform.store.billing;

import com.callalin.platform.store.billing.vendor.BillingVendorManager;
import com.callalin.platform.store.billing.vendor.google.util.Purchase;

/**
 * Buys the product at the vendor with the stamp id as payload. A user who does not pay leads to
 * cancelling the stamp.
 */
class OrderVendorPurchaseState extends OrderState {

    @Override
    void process(final Order order) {
        final Transaction transaction = order.getTransaction();
        // The stamp id goes in as the developer payload; Restore later reads that payload back as
        // the stamp id of an owned purchase.
        BillingVendorManager.getInstance().purchase(order.getActivity(), transaction.getProductId(), transaction.getStampId(),
                new BillingVendorManager.IABPurchaseCallback() {
            @Override
            public void onResult(Purchase purchase, Constants.ErrorCode errorCode) {
                // A user cancel also has a non-null error code, so it must be tested first;
                // otherwise it would be treated as a failure instead of leading to
                // OrderCancelState.
                if (errorCode == Constants.ErrorCode.BillingVendorPurchaseUserCancel) {
                    transaction.setError(errorCode);
                    order.setOrderState(new OrderCancelState());
                } else if (errorCode != null) {
                    transaction.setError(errorCode);
                    order.setOrderState(new OrderFailState());
                } else {
                    // The receipt and signature are saved for OrderPurchaseState and for the later
                    // vendor consume.
                    transaction.setReceipt(purchase.getOriginalJson()).setSignature(purchase.getSignature())
                            .setState(Transaction.State.VendorPurchased);
                    order.setOrderState(new OrderPurchaseState());
                }
            }
        });
    }
}
