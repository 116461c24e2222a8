package com.callalin.platform.store.billing;

/**
 * Nothing is left to do at this vendor once the server has consumed the stamp.
 */
class OrderVendorPostConsumeState extends OrderState {

    @Override
    void process(Order order) {
        order.setOrderState(new OrderCompletePaymentState());
    }
}
