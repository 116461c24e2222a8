/*
 * The first step of a new payment. It queries the vendor's owned purchases and refuses to start a
 * new payment for a product that is already owned. It opens a stamp through OrderIssueState only
 * when no owned purchase matches.
 */
package com.callalin.platform.store.billing;

import com.callalin.platform.store.billing.vendor.BillingVendorManager;
import com.callalin.platform.store.billing.vendor.google.util.Purchase;

import java.util.List;

import kr.co.callalin.utility.Logger;

/**
 * Before a new payment: the product must not be owned at the vendor already. An owned one is a
 * purchase not yet compensated, which restore has to handle.
 */
class OrderVendorCheckState extends OrderState {

    private static final String TAG = OrderVendorCheckState.class.getName();

    @Override
    void process(final Order order) {
        final Transaction transaction = order.getTransaction();
        BillingVendorManager.getInstance().queryPurchases(new BillingVendorManager.IABQueryPurchasesCallback() {
            @Override
            public void onResult(List<Purchase> purchases, Constants.ErrorCode errorCode) {
                // A failed vendor query fails the order with the vendor's error code, and no stamp
                // is opened.
                if (errorCode != null) {
                    transaction.setError(errorCode);
                    order.setOrderState(new OrderFailState());
                    return;
                }
                // Any owned purchase with the same sku matches, whatever its payload, so a
                // promotion purchase blocks a new payment as well.
                for (Purchase purchase : purchases) {
                    if (purchase.getSku().equals(transaction.getProductId())) {
                        Logger.e(TAG, "[Billing#" + order.getLoggerSerialNumber() + "] item is owned, call restore. " + purchase);
                        // The order fails with BillingItemNotVendorConsumedError, and the log line
                        // tells the caller to run restore.
                        transaction.setError(Constants.ErrorCode.BillingItemNotVendorConsumedError);
                        order.setOrderState(new OrderFailState());
                        return;
                    }
                }
                order.setOrderState(new OrderIssueState());
            }
        });
    }
}
