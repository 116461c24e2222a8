package com.callalin.platform.store.billing;

/**
 * One step of an Order. A step does its work and then moves the order on with setOrderState.
 */
abstract class OrderState {

    abstract void process(Order order);
}
