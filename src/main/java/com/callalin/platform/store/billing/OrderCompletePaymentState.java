package com.callalin.platform.store.billing;

/**
 * End of a paid order: the game delivers the product and then calls Billing.finish with the
 * stamp token.
 */
class OrderCompletePaymentState extends OrderState {

    @Override
    void process(Order order) {
    }
}
