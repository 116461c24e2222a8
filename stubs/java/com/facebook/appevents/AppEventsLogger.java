/*
 * Holds each event in a static in-memory list that getEvents reads back, whereas the Facebook
 * SDK's logger sends events to Facebook's servers and has no getEvents.
 */
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

/**
 * Stand-in for the social network's app-events logger, which this machine does not serve: keeps
 * every event it is given in memory, in order. Activation, deactivation and purchases are events
 * of their own names.
 */
public class AppEventsLogger {
    public static final String EVENT_ACTIVATED_APP = "fb_mobile_activate_app";
    public static final String EVENT_DEACTIVATED_APP = "fb_mobile_deactivate_app";
    public static final String EVENT_PURCHASED = "fb_mobile_purchase";
    public static final String PARAMETER_CURRENCY = "fb_currency";

    /** One logged event; valueToSum is null when none was given. */
    public static class Event {
        public final String name;
        public final Double valueToSum;
        public final Bundle parameters;

        Event(String name, Double valueToSum, Bundle parameters) {
            this.name = name;
            this.valueToSum = valueToSum;
            this.parameters = parameters == null ? new Bundle() : new Bundle(parameters);
        }
    }

    private static final List<Event> events = new ArrayList<Event>();

    public static List<Event> getEvents() {
        synchronized (events) {
            return new ArrayList<Event>(events);
        }
    }

    private static void record(String name, Double valueToSum, Bundle parameters) {
        synchronized (events) {
            events.add(new Event(name, valueToSum, parameters));
        }
    }

    public static void activateApp(Context context) {
        record(EVENT_ACTIVATED_APP, null, null);
    }

    public static void deactivateApp(Context context) {
        record(EVENT_DEACTIVATED_APP, null, null);
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName, Bundle parameters) {
        record(eventName, null, parameters);
    }

    public void logEvent(String eventName, double valueToSum, Bundle parameters) {
        record(eventName, valueToSum, parameters);
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency, Bundle parameters) {
        Bundle withCurrency = parameters == null ? new Bundle() : new Bundle(parameters);
        withCurrency.putString(PARAMETER_CURRENCY, currency.getCurrencyCode());
        record(EVENT_PURCHASED, purchaseAmount.doubleValue(), withCurrency);
    }
}
