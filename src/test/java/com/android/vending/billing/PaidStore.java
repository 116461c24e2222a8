package com.android.vending.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/**
 * Tests only: makes the billing service stand-in pay, clears it, and plays the system's part for
 * its purchase screen.
 */
public class PaidStore {

    public static void setPaid(boolean paid) {
        InAppBillingService.paid = paid;
    }

    public static void reset() {
        InAppBillingService.reset();
    }

    /** Runs the purchase screen the activity started and hands its result back to the activity. */
    public static void finishPurchaseScreen(Activity activity) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        Activity screen = Robolectric.buildActivity(InAppBillingService.PurchaseActivity.class, started.intent).setup().get();
        shadowOf(activity).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }
}
