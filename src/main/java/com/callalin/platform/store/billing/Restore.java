/*
 * The callback order is one vendor purchase query, then one server restore request. Each
 * transaction found is then processed in turn, and the callback fires only after the last order
 * completes.
 */
package com.callalin.platform.store.billing;

import com.callalin.platform.store.billing.api.RestoreRequest;
import com.callalin.platform.store.billing.api.StampApiError;
import com.callalin.platform.store.billing.api.StampApiRequest;
import com.callalin.platform.store.billing.vendor.BillingVendorManager;
import com.callalin.platform.store.billing.vendor.google.util.Purchase;
import com.callalin.platform.store.internal.Utility;
import com.callalin.platform.store.internal.Validate;

import java.util.ArrayList;
import java.util.List;

import kr.co.callalin.utility.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Finds the purchases that were not compensated and runs each through its own order, one after
 * another: purchases still owned at the vendor (paid for a stamp, or promotions without one) and
 * stamps the server consumed but never finished. The callback gets every transaction, each with
 * its own error.
 */
class Restore {

    private static final String TAG = Restore.class.getName();

    /**
     * Receives the whole list, in the order the transactions were found, whether each succeeded or
     * not.
     */
    interface RestoreCallback {
        void onRestored(List<Transaction> transactions);
    }

    static void restore(final String userId, final RestoreCallback callback) {
        // Fails early when the store was never initialized, before any query is made.
        Validate.isInitialized();
        // Shared by both callbacks below: vendor purchases are added first, then server stamps, so
        // vendor items are processed first.
        final List<Transaction> transactions = new ArrayList<>();
        BillingVendorManager.getInstance().queryPurchases(new BillingVendorManager.IABQueryPurchasesCallback() {
            @Override
            public void onResult(List<Purchase> purchases, Constants.ErrorCode errorCode) {
                // The error is only logged; the server query below is still made.
                if (errorCode != null) {
                    Logger.e(TAG, "vendor purchases not read: " + errorCode);
                }
                for (Purchase purchase : purchases) {
                    // A purchase with no developer payload was not bought through a stamp, so it
                    // becomes a promotion transaction that starts with only the product id.
                    if (Utility.isNullOrEmpty(purchase.getDeveloperPayload())) {
                        transactions.add(new Transaction(Transaction.State.PromotionInitialized).setProductId(purchase.getSku()));
                    } else {
                        // The payload is the stamp id that OrderVendorPurchaseState passed to the
                        // vendor; the receipt and signature are kept for the server purchase and
                        // the vendor consume.
                        transactions.add(new Transaction(Transaction.State.VendorPurchased).setProductId(purchase.getSku())
                                .setStampId(purchase.getDeveloperPayload())
                                .setReceipt(purchase.getOriginalJson()).setSignature(purchase.getSignature()));
                    }
                }
                RestoreRequest.request(userId, new StampApiRequest.Callback() {
                    @Override
                    public void onResponse(JSONObject data) {
                        JSONArray stamps = data.optJSONArray("stamps");
                        // optJSONArray gives null when stamps is absent, which the loop guard
                        // turns into zero iterations.
                        for (int i = 0; stamps != null && i < stamps.length(); i++) {
                            JSONObject stamp = stamps.optJSONObject(i);
                            // product_id is an array; only its first element is used as the
                            // product id.
                            JSONArray productIds = stamp == null ? null : stamp.optJSONArray("product_id");
                            // Each server stamp starts in Consumed with only its stamp id and
                            // product id, as one already consumed but never finished.
                            transactions.add(new Transaction(Transaction.State.Consumed)
                                    .setStampId(stamp == null ? null : stamp.optString("stamp_id"))
                                    .setProductId(productIds == null ? null : productIds.optString(0)));
                        }
                        // Processing starts only after both sources have been read, at index 0.
                        processNext(userId, transactions, 0, callback);
                    }

                    @Override
                    public void onError(StampApiError error) {
                        Logger.e(TAG, "server stamps not read: " + error);
                        // A failed server request still processes whatever the vendor query added.
                        processNext(userId, transactions, 0, callback);
                    }
                });
            }
        });
    }

    /**
     * Runs the order at index, and the next call starts from that order's completion callback, so
     * orders never overlap. For example, two vendor purchases and one stamp run as indexes 0, 1
     * and 2, then the callback receives all three.
     */
    private static void processNext(final String userId, final List<Transaction> transactions, final int index, final RestoreCallback callback) {
        // Past the last index, including an empty list, the callback receives the list at once.
        if (index >= transactions.size()) {
            callback.onRestored(transactions);
            return;
        }
        // Each transaction gets the user id and the restore flag before its order runs; the flag
        // selects the restore consume type in OrderVendorPreConsumeState.
        Transaction transaction = transactions.get(index).setUserId(userId).setRestore(true);
        new Order(transaction).process(new Order.ProcessCallback() {
            @Override
            public void onCompleted(Transaction transaction) {
                processNext(userId, transactions, index + 1, callback);
            }
        });
    }
}
