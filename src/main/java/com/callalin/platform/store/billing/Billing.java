package com.callalin.platform.store.billing;

import android.app.Activity;
import android.content.Intent;

import com.callalin.platform.store.billing.vendor.BillingVendorManager;
import com.callalin.platform.store.billing.vendor.google.util.SkuDetails;
import com.callalin.platform.store.internal.LoadingProgressBar;
import com.callalin.platform.store.internal.Utility;
import com.callalin.platform.store.internal.Validate;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import kr.co.callalin.utility.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used for communication in the in-app Billing.
 *
 */
public class Billing {

    private static final String TAG = Billing.class.getName();

    /**
     * Request Product List using BillingVendor
     *
     * @param productIds A product list to get product information from the store. It is the same as the sku (item code) used in the Google Play Console.
     * @param callback The callback for requestProducts.
     */
    static public void requestProducts(final List<String> productIds, final RequestProductsCallback callback) {

        // On error, products is an empty list, never null. On success, products the vendor
        // returned come first, then one id-only Product for each requested id it did not return.
        BillingVendorManager.getInstance().requestProductDetails(productIds, new BillingVendorManager.IABProductDetailsCallback() {
            @Override
            public void onResult(List<SkuDetails> skuDetailsList, Constants.ErrorCode errorCode) {
                List<Product> products = new ArrayList<>();
                Error error = null;
                if (errorCode != null) {
                    error = Error.createError(errorCode);
                } else {
                    // Example: a request for [a, b, c] where the vendor returns only b gives [b
                    // with details, a, c]. LinkedList.remove drops only the first match, so an id
                    // requested twice and returned once still adds one id-only entry.
                    LinkedList<String> restItems = new LinkedList<>();
                    restItems.addAll(productIds);
                    for (SkuDetails detail : skuDetailsList) {
                        products.add(new Product(detail));
                        restItems.remove(detail.getSku());
                    }

                    for (String id : restItems) {
                        products.add(new Product(id));
                    }
                }

                if (callback != null) {
                    callback.onRequestProductsCompleted(products, error);
                }
            }
        });
    }

    /**
     * Request payment with PaymentInfo; ItemId / Character Id are sent additionally when set.
     *
     * @param paymentInfo Transaction information.
     * @param activity An activity to show loading progressbar.
     * @param callback The callback for requestPayment.
     */
    static public void requestPayment(final PaymentInfo paymentInfo, Activity activity, final RequestPaymentCallback callback) {

        // On success the bar stays visible after the callback. finish, including finish with an
        // empty token, is what dismisses it.
        LoadingProgressBar.show(activity);

        String itemId = paymentInfo.getItemId();
        String characterId = paymentInfo.getCharacterId();
        JSONObject stampParameters = new JSONObject();
        try {
            // Only non-empty ids are sent. If both are empty, the stamp parameters are an empty
            // object.
            if (Utility.isNotEmpty(itemId)) {
                stampParameters.put("item_id", itemId);
            }
            if (Utility.isNotEmpty(characterId)) {
                stampParameters.put("character_id", characterId);
            }
        } catch (JSONException e) {
            Logger.e(TAG, e.toString());
        }

        // Starting at Initialized makes Order begin with the vendor check step.
        Transaction transaction = new Transaction(Transaction.State.Initialized)
                .setProductId(paymentInfo.getProductId())
                .setUserId(paymentInfo.getUserId())
                .setMeta(paymentInfo.getMeta())
                .setServicePayload(paymentInfo.getServicePayload())
                .setStampParameters(stampParameters);

        Order order = new Order(transaction);
        order.setActivity(activity);
        order.process(new Order.ProcessCallback() {
            @Override
            public void onCompleted(Transaction transaction) {
                // Only a failed payment dismisses the bar here; a successful one leaves it for
                // finish.
                if (transaction.getError() != null) {
                    LoadingProgressBar.dismiss();
                }
                if (callback != null) {
                    callback.onRequestPaymentCompleted(transaction);
                }
            }
        });
    }

    /**
     * Request payment without service payload.
     *
     * @param productId A product ID for payment. It is the same as the sku (item code) used in the Google Play Console.
     * @param userId A user id who purchases.
     * @param meta The developer's input field.
     * @param activity A activity running for processing.
     * @param callback A callback for requestPayment.
     */
    @Deprecated
    static public void requestPayment(final String productId, final String userId, final JSONObject meta, final Activity activity, final RequestPaymentCallback callback) {
        // Forwards with no service payload.
        requestPayment(productId, userId, meta, null, activity, callback);
    }

    /**
     * Request payment with the given product and user.
     *
     * @param productId A product ID for payment. It is the same as the sku (item code) used in the Google Play Console.
     * @param userId A user id who purchases.
     * @param meta The developer's input field.
     * @param servicePayload Shipping information.
     * @param activity A activity running for processing.
     * @param callback A callback for requestPayment.
     */
    @Deprecated
    static public void requestPayment(final String productId, final String userId, final JSONObject meta, final JSONObject servicePayload, final Activity activity, final RequestPaymentCallback callback) {

        LoadingProgressBar.show(activity);

        // Unlike the PaymentInfo overload, no stamp parameters are set.
        Transaction transaction = new Transaction(Transaction.State.Initialized)
                .setProductId(productId)
                .setUserId(userId)
                .setMeta(meta)
                .setServicePayload(servicePayload);

        Order order = new Order(transaction);
        order.setActivity(activity);
        order.process(new Order.ProcessCallback() {
            @Override
            public void onCompleted(Transaction transaction) {
                if (transaction.getError() != null) {
                    LoadingProgressBar.dismiss();
                }
                if (callback != null) {
                    callback.onRequestPaymentCompleted(transaction);
                }
            }
        });
    }

    /**
     * After processing the payment necessary for the game, transaction completion should always be called.
     *
     * @param stampToken It can be received from Transaction.
     * @param callback A callback for finish.
     */
    static public void finish(final String stampToken, final FinishCallback callback) {
        Validate.isInitialized();
        // A null or empty token means there is nothing to finish. The bar is dismissed and the
        // callback gets a null transaction, with no server call.
        if (Utility.isNullOrEmpty(stampToken)) {
            LoadingProgressBar.dismiss();
            if (callback != null) {
                callback.onFinished(null);
            }
            return;
        }
        // Starting at Verified sends Order straight to the finish step.
        Transaction transaction = new Transaction(Transaction.State.Verified)
                .setStampToken(stampToken);
        new Order(transaction).process(new Order.ProcessCallback() {
            @Override
            public void onCompleted(Transaction transaction) {
                // Dismissed on every outcome, which closes the bar a successful requestPayment
                // left open.
                LoadingProgressBar.dismiss();
                if (callback != null) {
                    callback.onFinished(transaction);
                }
            }
        });
    }

    /**
     * Checks for items that have not yet been compensated, and performs compensation.
     *
     * @param userId A game userId used to recognize the unique user in the service server.
     * @param callback A callback for restore.
     */
    static public void restore(final String userId, final RestoreCallback callback) {

        Restore.restore(userId, new Restore.RestoreCallback() {
            @Override
            public void onRestored(List<Transaction> responseTransactions) {
                // callback must be non-null here; unlike the other methods, this one does not
                // check.
                callback.onRestored(responseTransactions);
            }
        });
    }

    /**
     * Inform the result of user action performed in the in-app Billing.
     *
     * @param requestCode The value of requestCode.
     * @param resultCode The value of resultCode.
     * @param data The value of Intent.
     */
    static public void handleActivityResult(final int requestCode, final int resultCode, final Intent data) {
        BillingVendorManager.getInstance().handleActivityResult(requestCode, resultCode, data);
    }

    static public interface RequestProductsCallback {
        /**
         * Callback for requestProducts.
         * @param products The list of products.
         * @param error Error.
         */
        void onRequestProductsCompleted(List<Product> products, final Error error);
    }

    static public interface RequestPaymentCallback {
        /**
         * Callback for requestPayment.
         * @param transaction Transaction from Billing API server.
         */
        void onRequestPaymentCompleted(final Transaction transaction);
    }

    static public interface FinishCallback {
        /**
         * Callback for finish.
         * @param transaction Transaction from Billing API server.
         */
        void onFinished(final Transaction transaction);
    }

    static public interface RestoreCallback {
        /**
         * Callback for restore.
         * @param transactions Transactions from Billing API server.
         */
        void onRestored(final List<Transaction> transactions);
    }

    static public interface VerifyCallback {
        /**
         * Callback for verify.
         * @param error Error.
         */
        void onVerified(final Error error);
    }
}
