/*
 * The failure step of an order: logs the order's serial number and the transaction's error, then
 * ends the order.
 */
package com.callalin.platform.store.billing;

import kr.co.callalin.utility.Logger;

/**
 * Logs the transaction's error and ends the order.
 */
class OrderFailState extends OrderState {

    private static final String TAG = OrderFailState.class.getName();

    @Override
    void process(Order order) {
        Logger.e(TAG, "[Billing#" + order.getLoggerSerialNumber() + "] failed. error:" + order.getTransaction().getError());
        // OrderCompleteState does nothing in process, so the order's chain of steps stops here.
        order.setOrderState(new OrderCompleteState());
    }
}
