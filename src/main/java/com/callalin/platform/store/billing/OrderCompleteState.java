package com.callalin.platform.store.billing;

/**
 * End of an order that is not a paid payment: finished, cancelled or failed.
 */
class OrderCompleteState extends OrderState {

    @Override
    void process(Order order) {
    }
}
