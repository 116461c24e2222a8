/*
 * Keeps the product catalogue, the owned purchases and the bound flag in one shared instance, and
 * grants a purchase only through PurchaseActivity when the package-private paid flag is set.
 * Unlike Google Play, whose billing service runs in the store app and is reached over binder,
 * everything here runs in the app's own process.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the store app's in-app billing service (version 3 calls; the store app is not
 * rebuilt here). It knows a few products, keeps the purchases it has handed out until they are
 * consumed, and answers unpaid: its purchase screen (PurchaseActivity) always ends with the user
 * not paying. Only a test may make it pay, through the package-private flag below, from a helper
 * that lies in this package among the tests.
 */
public class InAppBillingService {

    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;
    public static final int RESULT_ITEM_UNAVAILABLE = 4;
    public static final int RESULT_DEVELOPER_ERROR = 5;
    public static final int RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String ITEM_ID_LIST = "ITEM_ID_LIST";
    public static final String DETAILS_LIST = "DETAILS_LIST";
    public static final String BUY_INTENT = "BUY_INTENT";
    public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String INAPP_PURCHASE_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    public static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";

    private static final String EXTRA_PACKAGE = "package";
    private static final String EXTRA_SKU = "sku";
    private static final String EXTRA_PAYLOAD = "payload";

    private static final InAppBillingService instance = new InAppBillingService();

    /** Whether the user pays on the purchase screen. Tests alone set it. */
    static boolean paid = false;

    private final Map<String, String[]> products = new LinkedHashMap<String, String[]>();
    /** Owned, unconsumed purchases by purchase token: {sku, data, signature}. */
    private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
    private boolean bound;

    private InAppBillingService() {
        // The catalogue is fixed to these three products priced in USD, whereas Google Play
        // returns the products configured for the app, priced in the user's currency.
        products.put("gem_100", new String[]{"$0.99", "990000", "100 Gems", "A pouch of 100 gems"});
        products.put("gem_500", new String[]{"$4.99", "4990000", "500 Gems", "A chest of 500 gems"});
        products.put("starter_pack", new String[]{"$9.99", "9990000", "Starter Pack", "Bricks and gems to start with"});
    }

    /** Forgets every purchase and the paid setting. */
    static synchronized void reset() {
        paid = false;
        synchronized (instance) {
            instance.owned.clear();
        }
    }

    /** Binds to the service, as bindService would. */
    public static InAppBillingService bind(Context context) {
        synchronized (instance) {
            instance.bound = true;
        }
        return instance;
    }

    public synchronized void unbind() {
        bound = false;
    }

    public synchronized int isBillingSupported(int apiVersion, String packageName, String type) {
        if (!bound) {
            return RESULT_BILLING_UNAVAILABLE;
        }
        // Only "inapp" is supported here, whereas Google Play also answers RESULT_OK for "subs"
        // where subscriptions are supported.
        return apiVersion >= 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle reply = new Bundle();
        ArrayList<String> skus = skusBundle.getStringArrayList(ITEM_ID_LIST);
        if (!bound || skus == null) {
            reply.putInt(RESPONSE_CODE, bound ? RESULT_DEVELOPER_ERROR : RESULT_BILLING_UNAVAILABLE);
            return reply;
        }
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skus) {
            String[] p = products.get(sku);
            if (p != null) {
                details.add(json("productId", sku, "type", type, "price", p[0], "price_amount_micros", Long.parseLong(p[1]),
                        "price_currency_code", "USD", "title", p[2], "description", p[3]));
            }
        }
        reply.putInt(RESPONSE_CODE, RESULT_OK);
        reply.putStringArrayList(DETAILS_LIST, details);
        return reply;
    }

    /** The intent of the purchase screen; the caller starts it for a result. */
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle reply = new Bundle();
        if (!products.containsKey(sku)) {
            reply.putInt(RESPONSE_CODE, RESULT_ITEM_UNAVAILABLE);
        } else if (findOwned(sku) != null) {
            reply.putInt(RESPONSE_CODE, RESULT_ITEM_ALREADY_OWNED);
        } else {
            reply.putInt(RESPONSE_CODE, RESULT_OK);
            // Google Play puts a PendingIntent under BUY_INTENT, which the caller starts with
            // startIntentSenderForResult; this stub puts a plain Intent for its own
            // PurchaseActivity.
            reply.putParcelable(BUY_INTENT, new Intent().setClassName("com.android.vending", PurchaseActivity.class.getName())
                    .putExtra(EXTRA_PACKAGE, packageName).putExtra(EXTRA_SKU, sku).putExtra(EXTRA_PAYLOAD, developerPayload));
        }
        return reply;
    }

    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        // The type and continuationToken are ignored and no INAPP_CONTINUATION_TOKEN is returned,
        // so every owned purchase comes back in one reply.
        for (String[] purchase : owned.values()) {
            skus.add(purchase[0]);
            data.add(purchase[1]);
            signatures.add(purchase[2]);
        }
        Bundle reply = new Bundle();
        reply.putInt(RESPONSE_CODE, bound ? RESULT_OK : RESULT_BILLING_UNAVAILABLE);
        reply.putStringArrayList(INAPP_PURCHASE_ITEM_LIST, skus);
        reply.putStringArrayList(INAPP_PURCHASE_DATA_LIST, data);
        reply.putStringArrayList(INAPP_DATA_SIGNATURE_LIST, signatures);
        return reply;
    }

    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
    }

    /** The signature the store puts on purchase data: the data's SHA-256, Base64. */
    public static String sign(String data) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private String findOwned(String sku) {
        for (Map.Entry<String, String[]> entry : owned.entrySet()) {
            if (entry.getValue()[0].equals(sku)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /** Records a paid purchase and returns {data, signature}. */
    private synchronized String[] purchase(String packageName, String sku, String payload) {
        String token = UUID.randomUUID().toString();
        String data = json("orderId", "GPA." + token.substring(0, 18), "packageName", packageName, "productId", sku,
                "purchaseTime", System.currentTimeMillis(), "purchaseState", 0, "developerPayload", payload, "purchaseToken", token);
        String[] purchase = {sku, data, sign(data)};
        owned.put(token, purchase);
        return new String[]{data, purchase[2]};
    }

    private static String json(Object... pairs) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                o.put((String) pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return o.toString();
    }

    /**
     * The store's purchase screen. The user does not pay: it ends RESULT_CANCELED with
     * RESULT_USER_CANCELED, unless a test has set the service paid.
     */
    public static class PurchaseActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Intent request = getIntent();
            Intent data = new Intent();
            if (paid) {
                String[] purchase = instance.purchase(request.getStringExtra(EXTRA_PACKAGE),
                        request.getStringExtra(EXTRA_SKU), request.getStringExtra(EXTRA_PAYLOAD));
                data.putExtra(RESPONSE_CODE, InAppBillingService.RESULT_OK).putExtra(INAPP_PURCHASE_DATA, purchase[0])
                        .putExtra(INAPP_DATA_SIGNATURE, purchase[1]);
                setResult(Activity.RESULT_OK, data);
            } else {
                data.putExtra(RESPONSE_CODE, RESULT_USER_CANCELED);
                setResult(Activity.RESULT_CANCELED, data);
            }
            finish();
        }
    }
}
