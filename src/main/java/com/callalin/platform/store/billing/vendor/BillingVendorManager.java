/*
 * A single shared instance holds the bound billing service, the name of the running operation and,
 * during a purchase, the callback waiting for the purchase screen. initializeIAB must succeed
 * first. Each later call claims the busy slot with startAsync and releases it with endAsync once
 * its result is known, before that result is posted. purchase keeps the slot until
 * handleActivityResult receives the screen's result. dispose unbinds and clears all three fields,
 * so a new initializeIAB is needed after it.
 */
package com.callalin.platform.store.billing.vendor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;
import com.callalin.platform.store.NexonStore;
import com.callalin.platform.store.billing.Constants;
import com.callalin.platform.store.billing.vendor.google.util.Purchase;
import com.callalin.platform.store.billing.vendor.google.util.SkuDetails;

import java.util.ArrayList;
import java.util.List;

import kr.co.callalin.utility.Logger;

import org.json.JSONException;

/**
 * Wraps the store app's in-app billing service (version 3). One call runs at a time: a call made
 * before initializeIAB, or while another is running, gets BillingIabNotInitializedError or
 * BillingIabInProgressError. Service calls run on NexonStore's executor; every callback comes on
 * the main thread.
 */
public class BillingVendorManager {

    private static final String TAG = BillingVendorManager.class.getName();
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * Request code passed to startActivityForResult; handleActivityResult ignores results carrying
     * any other code.
     */
    private static final int RC_REQUEST = 10001;

    private static final BillingVendorManager instance = new BillingVendorManager();

    /**
     * Null until initializeIAB succeeds and again after dispose; startAsync reads it to refuse
     * calls with BillingIabNotInitializedError.
     */
    private InAppBillingService service;
    private String packageName;
    /**
     * Name of the call holding the busy slot, or null when none does; guarded by this object's
     * lock.
     */
    private String asyncOperation;
    /**
     * Set by purchase once the buy screen is launched and taken back by handleActivityResult,
     * which completes a purchase only while this is non-null.
     */
    private IABPurchaseCallback purchaseCallback;

    public static BillingVendorManager getInstance() {
        return instance;
    }

    public void initializeIAB(Context context, String clientId, IABInitCallback callback) {
        Logger.d(TAG, "initializeIAB clientId:" + clientId);
        // The package name and the binding both come from the application context, whatever
        // context was passed.
        Context applicationContext = context.getApplicationContext();
        packageName = applicationContext.getPackageName();
        InAppBillingService bound = InAppBillingService.bind(applicationContext);
        int response = bound.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
        // When v3 in-app items are unsupported, the fresh binding is released and service stays as
        // it was, so later calls still fail with BillingIabNotInitializedError if no earlier init
        // succeeded.
        if (response != InAppBillingService.RESULT_OK) {
            bound.unbind();
            callback.onFailedToRequest(response, "in-app billing v3 is not supported");
            return;
        }
        synchronized (this) {
            service = bound;
            // Clearing the busy slot here lets a re-initialized manager start calls even if an
            // earlier operation never reached endAsync.
            asyncOperation = null;
        }
        callback.onSuccess();
    }

    public synchronized void dispose() {
        if (service != null) {
            service.unbind();
        }
        service = null;
        asyncOperation = null;
        purchaseCallback = null;
    }

    public void requestProductDetails(final List<String> productIds, final IABProductDetailsCallback callback) {
        // A start error skips the executor: the caller still gets its callback, posted to the main
        // thread, with an empty list.
        final Constants.ErrorCode startError = startAsync("requestProductDetails");
        if (startError != null) {
            postResult(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(new ArrayList<SkuDetails>(), startError);
                }
            });
            return;
        }
        NexonStore.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                Bundle query = new Bundle();
                // The ids are copied into an ArrayList, the type the Bundle needs, on the worker
                // thread, so productIds is read after requestProductDetails has returned.
                query.putStringArrayList(InAppBillingService.ITEM_ID_LIST, new ArrayList<String>(productIds));
                Bundle reply = service.getSkuDetails(API_VERSION, packageName, ITEM_TYPE_INAPP, query);
                Constants.ErrorCode error = responseError(reply.getInt(InAppBillingService.RESPONSE_CODE));
                final List<SkuDetails> details = new ArrayList<SkuDetails>();
                // Entries are parsed in order; on a JSONException the error becomes
                // InternalParseError and the list keeps the entries parsed before the bad one.
                if (error == null) {
                    try {
                        for (String json : reply.getStringArrayList(InAppBillingService.DETAILS_LIST)) {
                            details.add(new SkuDetails(ITEM_TYPE_INAPP, json));
                        }
                    } catch (JSONException e) {
                        Logger.e(TAG, e.toString());
                        error = Constants.ErrorCode.InternalParseError;
                    }
                }
                final Constants.ErrorCode errorCode = error;
                // The slot is freed before the result is posted, so a callback that starts the
                // next call right away is not refused as in progress.
                endAsync();
                postResult(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(details, errorCode);
                    }
                });
            }
        });
    }

    /**
     * Opens the store's purchase screen for productId. The purchase ends when the screen's result
     * reaches handleActivityResult.
     */
    public void purchase(Activity activity, String productId, String developerPayload, IABPurchaseCallback callback) {
        // A null activity fails with BillingVendorDeveloperError without claiming the busy slot;
        // otherwise startAsync decides.
        Constants.ErrorCode error = activity == null ? Constants.ErrorCode.BillingVendorDeveloperError : startAsync("purchase");
        if (error == null) {
            Bundle reply = service.getBuyIntent(API_VERSION, packageName, productId, ITEM_TYPE_INAPP, developerPayload);
            error = responseError(reply.getInt(InAppBillingService.RESPONSE_CODE));
            if (error == null) {
                // On success the slot stays claimed and the callback is parked for
                // handleActivityResult; nothing else can start until the purchase screen returns.
                purchaseCallback = callback;
                Intent buyIntent = reply.getParcelable(InAppBillingService.BUY_INTENT);
                activity.startActivityForResult(buyIntent, RC_REQUEST);
                return;
            }
            // A refused buy intent frees the slot, so only a launched screen keeps the manager
            // busy.
            endAsync();
        }
        // The developer error, a start error and a buy-intent error all reach the callback here
        // with a null purchase.
        callback.onResult(null, error);
    }

    /**
     * Completes the pending purchase with the purchase screen's result.
     *
     * @return false when the result is not the purchase screen's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        IABPurchaseCallback callback;
        synchronized (this) {
            // Taking and clearing the callback under the lock makes a second delivery of the same
            // result return false instead of reporting twice.
            if (requestCode != RC_REQUEST || purchaseCallback == null) {
                return false;
            }
            callback = purchaseCallback;
            purchaseCallback = null;
        }
        endAsync();
        int response = data == null ? InAppBillingService.RESULT_OK : data.getIntExtra(InAppBillingService.RESPONSE_CODE, InAppBillingService.RESULT_OK);
        Logger.d(TAG, "handleActivityResult resultCode:" + resultCode + ", response:" + response);
        // Four outcomes: a successful result with data builds the Purchase; RESULT_OK with a
        // non-OK store response maps that response; RESULT_CANCELED is a user cancel; any other
        // resultCode is a generic vendor error.
        if (resultCode == Activity.RESULT_OK && response == InAppBillingService.RESULT_OK && data != null) {
            try {
                callback.onResult(new Purchase(ITEM_TYPE_INAPP, data.getStringExtra(InAppBillingService.INAPP_PURCHASE_DATA),
                        data.getStringExtra(InAppBillingService.INAPP_DATA_SIGNATURE)), null);
            } catch (JSONException | NullPointerException e) {
                Logger.e(TAG, "purchase data is invalid: " + e);
                callback.onResult(null, Constants.ErrorCode.BillingVendorError);
            }
        } else if (resultCode == Activity.RESULT_OK) {
            callback.onResult(null, Constants.ErrorCode.convertIABCodeToErrorCode(response));
        } else if (resultCode == Activity.RESULT_CANCELED) {
            callback.onResult(null, Constants.ErrorCode.BillingVendorPurchaseUserCancel);
        } else {
            callback.onResult(null, Constants.ErrorCode.BillingVendorError);
        }
        return true;
    }

    public void consume(final Purchase purchase, final IABConsumeCallback callback) {
        final Constants.ErrorCode startError = startAsync("consume");
        if (startError != null) {
            postResult(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(startError);
                }
            });
            return;
        }
        NexonStore.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // consumePurchase returns its response code directly, with no Bundle, so it goes
                // straight to responseError.
                final Constants.ErrorCode error = responseError(service.consumePurchase(API_VERSION, packageName, purchase.getPurchaseToken()));
                endAsync();
                postResult(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(error);
                    }
                });
            }
        });
    }

    /** Reports the owned purchases that are not consumed yet. */
    public void queryPurchases(final IABQueryPurchasesCallback callback) {
        final Constants.ErrorCode startError = startAsync("queryPurchases");
        if (startError != null) {
            postResult(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(new ArrayList<Purchase>(), startError);
                }
            });
            return;
        }
        NexonStore.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                Bundle reply = service.getPurchases(API_VERSION, packageName, ITEM_TYPE_INAPP, null);
                Constants.ErrorCode error = responseError(reply.getInt(InAppBillingService.RESPONSE_CODE));
                final List<Purchase> purchases = new ArrayList<Purchase>();
                if (error == null) {
                    List<String> data = reply.getStringArrayList(InAppBillingService.INAPP_PURCHASE_DATA_LIST);
                    List<String> signatures = reply.getStringArrayList(InAppBillingService.INAPP_DATA_SIGNATURE_LIST);
                    try {
                        // Purchase data and signatures come as two lists matched by index: entry i
                        // of data is signed by entry i of signatures. A parse failure keeps the
                        // purchases built so far and reports InternalParseError.
                        for (int i = 0; i < data.size(); i++) {
                            purchases.add(new Purchase(ITEM_TYPE_INAPP, data.get(i), signatures.get(i)));
                        }
                    } catch (JSONException e) {
                        Logger.e(TAG, e.toString());
                        error = Constants.ErrorCode.InternalParseError;
                    }
                }
                final Constants.ErrorCode errorCode = error;
                endAsync();
                postResult(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(purchases, errorCode);
                    }
                });
            }
        });
    }

    /**
     * Not initialized is checked before busy, so an uninitialized manager always reports
     * BillingIabNotInitializedError; a null return means the slot now belongs to operation.
     */
    private synchronized Constants.ErrorCode startAsync(String operation) {
        if (service == null) {
            return Constants.ErrorCode.BillingIabNotInitializedError;
        }
        if (asyncOperation != null) {
            Logger.e(TAG, "Can't start " + operation + " because " + asyncOperation + " is in progress.");
            return Constants.ErrorCode.BillingIabInProgressError;
        }
        asyncOperation = operation;
        return null;
    }

    private synchronized void endAsync() {
        asyncOperation = null;
    }

    /**
     * RESULT_OK maps to null, the no-error value used by every callback here; other codes are
     * converted by Constants.
     */
    private static Constants.ErrorCode responseError(int response) {
        return response == InAppBillingService.RESULT_OK ? null : Constants.ErrorCode.convertIABCodeToErrorCode(response);
    }

    /**
     * Each result passed here gets a fresh Handler on the main looper, so it reaches the caller on
     * the main thread whichever thread produced it.
     */
    private static void postResult(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public interface IABInitCallback {
        void onSuccess();
        void onFailedToRequest(int errorCode, String errorMessage);
    }

    public interface IABProductDetailsCallback {
        void onResult(List<SkuDetails> skuDetailsList, Constants.ErrorCode errorCode);
    }

    public interface IABPurchaseCallback {
        void onResult(Purchase purchase, Constants.ErrorCode errorCode);
    }

    public interface IABConsumeCallback {
        void onResult(Constants.ErrorCode errorCode);
    }

    public interface IABQueryPurchasesCallback {
        void onResult(List<Purchase> purchases, Constants.ErrorCode errorCode);
    }
}
