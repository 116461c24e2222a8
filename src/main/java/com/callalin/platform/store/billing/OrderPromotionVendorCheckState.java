/*
 * The promotion check step. It asks the vendor for owned purchases and looks for the transaction's
 * product among them. When found, it copies that purchase's receipt and signature onto the
 * transaction and continues with OrderPromotionIssueState; otherwise the order fails.
 */
package com.callalin.platform.store.billing;

import com.callalin.platform.store.billing.vendor.BillingVendorManager;
import com.callalin.platform.store.billing.vendor.google.util.Purchase;
import com.callalin.platform.store.internal.Utility;

import java.util.List;

/**
 * A promotion purchase (made in the store, with no stamp id as payload) must be owned at the
 * vendor; its receipt is taken for the promotion stamp.
 */
class OrderPromotionVendorCheckState extends OrderState {

    @Override
    void process(final Order order) {
        final Transaction transaction = order.getTransaction();
        BillingVendorManager.getInstance().queryPurchases(new BillingVendorManager.IABQueryPurchasesCallback() {
            @Override
            public void onResult(List<Purchase> purchases, Constants.ErrorCode errorCode) {
                // A non-null error code means the purchase query failed; the error is kept and the
                // order fails.
                if (errorCode != null) {
                    transaction.setError(errorCode);
                    order.setOrderState(new OrderFailState());
                    return;
                }
                // Only the first purchase that has the same sku and an empty developer payload is
                // taken; a purchase carrying a payload was made for a stamp, so it is skipped
                // here.
                for (Purchase purchase : purchases) {
                    if (purchase.getSku().equals(transaction.getProductId()) && Utility.isNullOrEmpty(purchase.getDeveloperPayload())) {
                        transaction.setReceipt(purchase.getOriginalJson()).setSignature(purchase.getSignature());
                        order.setOrderState(new OrderPromotionIssueState());
                        return;
                    }
                }
                // No matching purchase was found, so the error is BillingVendorItemNotOwned.
                transaction.setError(Constants.ErrorCode.BillingVendorItemNotOwned);
                order.setOrderState(new OrderFailState());
            }
        });
    }
}
