/*
 * Static checks run before the store is used; each one returns quietly when its condition holds
 * and throws otherwise. A null argument throws NullPointerException, and a missing permission or
 * an uninitialized SDK throws NexonStoreException.
 */
package com.callalin.platform.store.internal;

import android.content.Context;
import android.content.pm.PackageManager;

import com.callalin.platform.store.NexonStore;
import com.callalin.platform.store.NexonStoreException;

public class Validate {

    private static final String BILLING_PERMISSION = "com.android.vending.BILLING";

    public static void notNull(Object arg, String name) {
        if (arg == null) {
            throw new NullPointerException("Argument '" + name + "' cannot be null");
        }
    }

    public static void hasInternetPermissions(Context context) {
        hasPermission(context, android.Manifest.permission.INTERNET);
    }

    public static void hasBillingPermission(Context context) {
        hasPermission(context, BILLING_PERMISSION);
    }

    public static void isInitialized() {
        if (!NexonStore.isInitialized()) {
            throw new NexonStoreException("The NexonStore sdk has not been initialized, call NexonStore.initialize() first.");
        }
    }

    private static void hasPermission(Context context, String permission) {
        notNull(context, "context");
        // The permission is looked up for the context's own package, so the check reflects this
        // app's manifest; a null context fails first in notNull.
        if (context.getPackageManager().checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_DENIED) {
            throw new NexonStoreException("No " + permission + " permission was found. Please add <uses-permission android:name=\""
                    + permission + "\" /> to your AndroidManifest.xml.");
        }
    }
}
