package com.callalin.platform.store;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.callalin.platform.store.billing.Billing;
import com.callalin.platform.store.billing.vendor.BillingVendorManager;
import com.callalin.platform.store.internal.Utility;
import com.callalin.platform.store.internal.Validate;

import java.util.Locale;
import java.util.concurrent.Executor;

import kr.co.callalin.utility.Logger;

/**
 * NexonStore sdk main class
 *
 * This SDK initializes common values used within the SDK and provides methods to use Billing.
 *
 */
public class NexonStore {

    public static final String MARKET_TYPE = "gps";
    public static final String USER_TYPE = "toy";

    private final static String CLIENT_ID_PROPERTY = "com.callalin.platform.store.NexonStoreClientId";
    private static final String TICKET_PREFIX = "ttc.ne1.";

    private static final String TAG = NexonStore.class.getName();
    private static final String STAMP_DOMAIN = "stamp.billing-service.example";
    private static final String STAMP_SCHEME = "https";
    private static volatile String serverDomain = STAMP_DOMAIN;
    private static volatile String serverScheme = STAMP_SCHEME;
    private static Context applicationContext;
    private static Boolean initialized = false;
    private static volatile String clientId;
    private static volatile String ticket;
    private static volatile Executor executor;
    private static final Object LOCK = new Object();
    private static Activity activityForDebug;

    /**
     * @param context The application context.
     * @param callback The callback for initialize.
     */
    static synchronized public void initialize(Context context, InitializeCallback callback) {

        // Repeat calls report success at once and skip vendor setup. The flag is set before the
        // vendor setup below finishes, so a second call made during setup also reports success
        // early.
        if (initialized) {
            if (callback != null) {
                callback.onInitialized(null);
            }
            return;
        }

        Validate.notNull(context, "ApplicationContext");
        // Only the application context is kept in the static field, so an Activity passed in is
        // not held for the life of the process.
        applicationContext = context.getApplicationContext();

        Validate.hasInternetPermissions(context);
        Validate.hasBillingPermission(context);

        // Runs before initializeIAB so a client id read from the manifest is the one handed to the
        // vendor.
        loadDefaultsFromMetadata(applicationContext);

        initialized = true;
        Logger.d(TAG, "nexon-store sdk version:" + NexonStore.getSdkVersion());

        // Every initialize that gets past the early return issues a fresh ticket: the fixed prefix
        // followed by a UUID.
        setTicket(TICKET_PREFIX + Utility.getUUID());

        BillingVendorManager.getInstance().initializeIAB(context, clientId, new BillingVendorManager.IABInitCallback() {
            @Override
            public void onSuccess() {
                if (callback != null) {
                    callback.onInitialized(null);
                }
            }

            @Override
            public void onFailedToRequest(int errorCode, String errorMessage) {
                // Clearing the flag lets a later initialize run the full setup again. The vendor
                // message is used as both message and description.
                initialized = false;
                if (callback != null) {
                    callback.onInitialized(new Error(errorCode, errorMessage, errorMessage));
                }
            }
        });
    }

    /**
     * Inform the result of user action performed in the in-app Billing.
     *
     * @param requestCode The value of requestCode.
     * @param resultCode The value of resultCode.
     * @param data The value of Intent.
     */
    static public void handleActivityResult(final int requestCode, final int resultCode, final Intent data) {
        Billing.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Dispose the app resources from the NexonStore sdk.
     *
     * Call dispose when the app terminates.
     */
    static public void dispose() {
        BillingVendorManager.getInstance().dispose();
        // After this, the next initialize repeats the full setup, including a new ticket.
        initialized = false;
    }

    static public synchronized boolean isInitialized() {
        return initialized;
    }

    /**
     * @return Whether is debug enable or not.
     */
    static public boolean isDebugEnabled() {
        return Logger.isDebugEnabled();
    }

    /**
     * Whether to enable debugging.
     *
     * @param enable Set true to enable debugging.
     */
    static public void setIsDebugEnabled(boolean enable) {
        Logger.setDebugEnabled(enable);
    }

    /**
     * Return server domain.
     *
     * @return The server domain of string type.
     */
    static public String getServerDomain() {
        return serverDomain;
    }

    /**
     * @param domain Server domain.
     */
    static public void setServerDomain(final String domain) {
        // This warning is logged on every call, whether or not debugging is enabled.
        Logger.w(TAG, "WARNING: Calling setServerDomain from non-DEBUG code.");
        NexonStore.serverDomain = domain;
    }

    /**
     * Return server scheme. Default value is https.
     *
     * @return The server scheme of string type.
     */
    static public String getServerScheme() {
        return serverScheme;
    }

    /**
     * @param scheme Server scheme.
     */
    static public void setServerScheme(final String scheme) {
        Logger.w(TAG, "WARNING: Calling setServerScheme from non-DEBUG code.");
        NexonStore.serverScheme = scheme;
    }

    /**
     * @return Application's context.
     */
    static public Context getApplicationContext() {
        Validate.isInitialized();
        return applicationContext;
    }

    /**
     * @return Sdk version of NexonStore.
     */
    static public String getSdkVersion() {
        return "1.3.0";
    }

    /**
     * @return The value of ClientId.
     */
    static public String getClientId() {
        Validate.isInitialized();
        return clientId;
    }

    /**
     * @param id The value of ClientId.
     */
    static public void setClientId(String id) {
        NexonStore.clientId = id;
    }

    /**
     * @return The value of ticket.
     */
    static public String getTicket() {
        return ticket;
    }

    static public void setTicket(String value) {
        ticket = value;
    }

    /**
     * @return The value of executor.
     */
    static public Executor getExecutor() {
        // Falls back to AsyncTask.THREAD_POOL_EXECUTOR the first time it is read, unless
        // setExecutor ran first. The lock keeps this default from replacing an executor set
        // concurrently.
        synchronized (LOCK) {
            if (executor == null) {
                executor = AsyncTask.THREAD_POOL_EXECUTOR;
            }
        }
        return executor;
    }

    /**
     * @param executor The value of executor.
     */
    static public void setExecutor(Executor executor) {
        // Null is rejected, so the lazy default in getExecutor is only used when nothing was ever
        // set.
        Validate.notNull(executor, "executor");
        synchronized (LOCK) {
            NexonStore.executor = executor;
        }
    }

    /**
     * BreakPoint shows its step dialogs on this activity when debugging is enabled.
     */
    public static void setActivityForDebug(Activity activityForDebug) {
        NexonStore.activityForDebug = activityForDebug;
    }

    public static Activity getActivityForDebug() {
        return activityForDebug;
    }

    /**
     * Manage callback.
     *
     */
    public interface InitializeCallback {
        /**
         * Callback
         * @param error Error when failed to init sdk.
         */
        void onInitialized(final Error error);
    }

    /**
     * Used to communicate with developers when error occurred.
     *
     */
    public static class Error {
        public final int code;
        public final String message;
        public final String description;

        public Error(int code, String message, String description) {
            this.code = code;
            this.message = message;
            this.description = description;
        }

        @Override
        public String toString() {
            return "{code:" + code + ", message:" + message + ", description:" + description + "}";
        }
    }

    /**
     * Read clientId from manifest.
     * @param context The context.
     */
    static void loadDefaultsFromMetadata(Context context) {
        // A null context, an unknown package or missing metadata all leave clientId unchanged.
        if (context == null) {
            return;
        }
        ApplicationInfo ai = null;
        try {
            ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }
        if (ai == null || ai.metaData == null) {
            return;
        }
        // A client id already set with setClientId takes priority over the manifest value.
        if (clientId != null) {
            return;
        }
        Object object = ai.metaData.get(CLIENT_ID_PROPERTY);
        if (object instanceof String) {
            String value = (String)object;
            // The prefix check ignores case, so "NXP_abc" and "nxp_abc" both become "abc". The
            // prefix keeps a numeric id a String; without it the value arrives as an Integer and
            // is rejected below. Values of any other type are ignored, and clientId stays null.
            if ( value.toLowerCase(Locale.ROOT).startsWith("NXP_".toLowerCase(Locale.ROOT)) ) {
                // has prefix.
                value = value.substring(4);
            }
            clientId = value;
        } else if (object instanceof Integer) {
            throw new NexonStoreException("Client Ids cannot be directly placed in the manifest." +
                    "They must be prefixed by 'NXP_' or " +
                    "be placed in the string resource file.");
        }
    }
}
