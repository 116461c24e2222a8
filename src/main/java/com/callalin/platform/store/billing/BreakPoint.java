/*
 * Gates each order step behind an optional debug confirmation: checkContinue either continues at
 * once or hands the decision to the main thread, where a YES/NO dialog may decide whether the step
 * proceeds. The result reaches the caller only through ActionCallback, where a null error means
 * continue and a non-null error means stop.
 */
package com.callalin.platform.store.billing;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.callalin.platform.store.NexonStore;

public class BreakPoint {

    /**
     * The title labels the dialog, and skip bypasses both the dialog and the move to the main
     * thread.
     */
    public static void checkContinue(final String title, final boolean skip, final ActionCallback callback) {

        // When skip is true the callback runs synchronously on the caller's thread, before
        // checkContinue returns.
        if (skip) {
            if (callback != null) {
                callback.onContinued(null);
            }
        } else {
            // Otherwise the decision is deferred to the main looper, since dialogs must be built
            // there; even with debugging off, the callback then runs later on the main thread
            // rather than inline.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // A dialog appears only when debug is enabled and an activity has been
                    // registered through NexonStore.setActivityForDebug.
                    if (NexonStore.isDebugEnabled() && NexonStore.getActivityForDebug() != null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(NexonStore.getActivityForDebug());
                        // The dialog is not cancelable, so the user must pick YES or NO, and the
                        // callback fires once per dialog.
                        AlertDialog dialog = builder.setTitle(title).setMessage("Continue?").setCancelable(false)
                                .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (callback != null) {
                                            callback.onContinued(null);
                                        }
                                    }
                                })
                                .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (callback != null) {
                                            // Declining yields a
                                            // BillingInvalidTransactionStateError, which Order
                                            // treats as a signal to stop the chain.
                                            Error error = Error.createError(Constants.ErrorCode.BillingInvalidTransactionStateError);
                                            callback.onContinued(error);
                                        }
                                    }
                                })
                                .create();

                        dialog.show();
                    } else {
                        if (callback != null) {
                            callback.onContinued(null);
                        }
                    }
                }
            });
        }
    }

    interface ActionCallback {
        void onContinued(final Error error);
    }
}
