package com.callalin.platform.store.internal;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;

/**
 * One modal spinner shared by the store calls. show opens it on the activity's UI thread; dismiss
 * closes whatever an earlier show opened, from any thread, and does nothing when none is open.
 */
public class LoadingProgressBar {

    private static ProgressDialog dialog;

    public static void show(final Activity activity) {
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (dialog != null || activity.isFinishing()) {
                    return;
                }
                dialog = new ProgressDialog(activity);
                dialog.setCancelable(false);
                dialog.show();
            }
        });
    }

    public static void dismiss() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (dialog != null) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    dialog = null;
                }
            }
        });
    }
}
