/*
 * Asks the stamp server to consume a transaction and, on a valid reply, stores the returned stamp
 * token and product id and advances the order. Three protected hooks set the consume type, the
 * resulting transaction state and the next order state, so a subclass can reuse the same request
 * and reply handling.
 */
package com.callalin.platform.store.billing;

import com.callalin.platform.store.billing.api.ConsumeRequest;
import com.callalin.platform.store.billing.api.StampApiError;
import com.callalin.platform.store.billing.api.StampApiRequest;
import com.callalin.platform.store.internal.Utility;

import kr.co.callalin.utility.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

class OrderConsumeState extends OrderState {

    private static final String TAG = OrderConsumeState.class.getName();
    public static final String CONSUME_TYPE_NORMAL = "normal";
    public static final String CONSUME_TYPE_RESTORE = "restore";

    /**
     * The callback validates the reply and moves the order on, and any API error sends the order
     * to OrderFailState.
     */
    protected class ConsumeCallback implements StampApiRequest.Callback {
        private Order order;
        public ConsumeCallback(Order order) {
            this.order = order;
        }

        @Override
        public void onResponse(JSONObject data) {
            Transaction transaction = order.getTransaction();

            // Only the first entry of product_id is used; for a reply such as {stamp_token: t1,
            // product_id: [p1, p2]}, the transaction gets token t1 and product p1.
            String stampToken = data.optString("stamp_token");
            JSONArray productIds = data.optJSONArray("product_id");
            String productId = null;
            if (productIds != null) {
                productId = productIds.optString(0);
            }

            // A missing key or an empty array yields an empty string, so either gap is treated as
            // an invalid server response instead of advancing with partial data.
            if (Utility.isNullOrEmpty(stampToken) || Utility.isNullOrEmpty(productId)) {
                Logger.e(TAG, "token or productId shouldn't be null  token:" + stampToken + ", productId:" + productId);
                transaction.setError(Constants.ErrorCode.ServerResponseInvalidError);
                order.setOrderState(new OrderFailState());
            } else {
                transaction.setStampToken(stampToken);
                transaction.setProductId(productId);
                // The state is set before the transition so the next step sees the transaction in
                // its completion state.
                transaction.setState(getCompletionState());
                order.setOrderState(getNextOrderState());
            }
        }

        @Override
        public void onError(StampApiError error) {
            order.getTransaction().setError(error);
            order.setOrderState(new OrderFailState());
        }
    }

    /**
     * By default a normal consume ends in Consumed and continues to OrderVendorPostConsumeState.
     */
    protected OrderState getNextOrderState() {
        return new OrderVendorPostConsumeState();
    }

    protected Transaction.State getCompletionState() {
        return Transaction.State.Consumed;
    }

    protected String getConsumeType() { return CONSUME_TYPE_NORMAL; }

    @Override
    void process(final Order order) {
        Transaction transaction = order.getTransaction();

        Logger.d(TAG, "[Billing#" + order.getLoggerSerialNumber() + "] Attempt to server consume");
        ConsumeRequest.request(transaction.getStampId(), getConsumeType(),  new ConsumeCallback(order));
    }
}
