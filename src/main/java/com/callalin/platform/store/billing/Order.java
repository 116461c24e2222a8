/*
 * Drives one billing transaction through a chain of OrderState objects: process picks a starting
 * state from the transaction's state, and each state's process later calls setOrderState to hand
 * over to the next. Every transition passes through BreakPoint and then logs and runs the new
 * state. When a completing state is reached, the stored ProcessCallback is fired once with the
 * shared Transaction and then cleared.
 */
package com.callalin.platform.store.billing;

import android.app.Activity;

import com.callalin.platform.store.internal.LogSender;

import kr.co.callalin.utility.Logger;

class Order {

    private static final String TAG = Order.class.getName();
    /**
     * This counter is shared across all orders: the first Order gets 1111, the next 1112, and so
     * on, and the number only tags log lines.
     */
    private static Integer g_serialNumberCounter = 1111;
    private Transaction transaction;
    /**
     * This is the state currently being run, and it is replaced on each transition.
     */
    private OrderState orderState;
    /**
     * The callback is held until a completing state is reached and is then cleared so it cannot
     * fire twice.
     */
    private ProcessCallback processCallback;

    private Integer loggerSerialNumber = null;

    private Activity activity = null;

    interface ProcessCallback {
        void onCompleted(final Transaction transaction);
    }

    Order(Transaction transaction) {
        this.transaction = transaction;
        loggerSerialNumber = generateSerialNumber();
    }

    /**
     * Billing.requestPayment starts with Initialized, so it enters OrderVendorCheckState, while
     * Billing.finish starts with Verified, so it goes straight to OrderFinishState.
     */
    void process(ProcessCallback callback) {
        Logger.d(TAG, "==================================");

        this.processCallback = callback;

        switch (this.transaction.getState()) {
            case Initialized:
                setOrderState(new OrderVendorCheckState());
                break;
            case PromotionInitialized:
                setOrderState(new OrderPromotionVendorCheckState());
                break;
            case VendorPurchased:
                setOrderState(new OrderPurchaseState());
                break;
            case Consumed:
                setOrderState(new OrderRefreshTokenState());
                break;
            case Verified:
                setOrderState(new OrderFinishState());
                break;
            // Any state without a case records an invalid-state error and hands over to
            // OrderFailState instead of starting a normal step.
            default: {
                // error
                Logger.e(TAG, "In process, transaction state not matched. state:" + this.transaction.getState());
                this.transaction.setError(Error.createError(Constants.ErrorCode.BillingInvalidTransactionStateError));
                setOrderState(new OrderFailState());
                break;
            }
        }
    }

    void setOrderState(OrderState state) {
        this.orderState = state;
        final Order order = this;
        // Completing states pass skip as true, so they never show the debug dialog and continue
        // synchronously.
        BreakPoint.checkContinue(this.orderState.getClass().getSimpleName(), isCompletedOrderState(this.orderState), new BreakPoint.ActionCallback() {
            @Override
            public void onContinued(final Error error) {

                // A NO from the debug dialog replaces the requested state with OrderCompleteState,
                // so that state runs and the callback below fires with the error already set on
                // the transaction.
                if (error != null) {
                    // mark error.
                    order.transaction.setError(error);
                    order.orderState = new OrderCompleteState();
                }
                processOrderState();

                // A state that transitions synchronously triggers a nested setOrderState, which
                // may already fire the callback; nulling it there keeps this outer check from
                // firing it a second time.
                if ( isCompletedOrderState(order.orderState) ) {
                    if ( order.processCallback != null ) {
                        order.processCallback.onCompleted(order.transaction);
                        order.processCallback = null;
                    }
                }
            }
        });
    }

    /**
     * The step is logged and the transaction is sent to LogSender before the state acts on it, so
     * the log shows the transaction as it enters the step.
     */
    void processOrderState() {
        if (orderState != null) {
            Logger.d(TAG, "--------------------------------");
            Logger.d(TAG, "[Billing#" + getLoggerSerialNumber() + "] " + orderState.getClass().getSimpleName() + " will process.");
            Logger.d(TAG, "[" + transaction + "]");
            LogSender.sendBillingLog(transaction);
            orderState.process(this);
        }
    }

    /**
     * Only OrderCompletePaymentState and OrderCompleteState count as completing; every other
     * state, including OrderFinishState, OrderFailState and null, returns false, so the callback
     * is not fired for them.
     */
    boolean isCompletedOrderState(OrderState orderState) {
        if (orderState == null) {
            return false;
        }
        if (orderState instanceof OrderPromotionVendorCheckState) {
            return false;
        } else if (orderState instanceof OrderVendorCheckState) {
            return false;
        } else if (orderState instanceof OrderPromotionIssueState) {
            return false;
        } else if (orderState instanceof OrderIssueState) {
            return false;
        } else if (orderState instanceof OrderVendorPurchaseState) {
            return false;
        } else if (orderState instanceof OrderPurchaseState) {
            return false;
        } else if (orderState instanceof OrderVendorPreConsumeState) {
            return false;
        } else if (orderState instanceof OrderRefreshTokenState) {
            return false;
        } else if (orderState instanceof OrderConsumeState) {
            return false;
        } else if (orderState instanceof OrderVendorPostConsumeState) {
            return false;
        } else if (orderState instanceof OrderCompletePaymentState) {
            return true;
        } else if (orderState instanceof OrderFinishState) {
            return false;
        } else if (orderState instanceof OrderCancelState) {
            return false;
        } else if (orderState instanceof OrderFailState) {
            return false;
        } else if (orderState instanceof OrderCompleteState) {
            return true;
        }
        return false;
    }

    Transaction getTransaction() {
        return transaction;
    }

    Integer getLoggerSerialNumber() {
        return loggerSerialNumber;
    }

    private Integer generateSerialNumber() {
        Integer serialNumber = g_serialNumberCounter;
        g_serialNumberCounter++;
        return serialNumber;
    }

    Activity getActivity() {
        return activity;
    }

    void setActivity(Activity activity) {
        this.activity = activity;
    }
}
