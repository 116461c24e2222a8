package com.callalin.platform.store.billing.vendor.google.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the store app's billing service reports it: its JSON data and that data's
 * signature. The developer payload carries the stamp id the purchase was made for.
 */
public class Purchase {

    private final String itemType;
    private final String originalJson;
    private final String signature;
    private final String sku;
    private final String developerPayload;
    private final String purchaseToken;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        this.itemType = itemType;
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        sku = o.optString("productId");
        developerPayload = o.optString("developerPayload");
        purchaseToken = o.optString("purchaseToken");
    }

    public String getSku() { return sku; }
    public String getDeveloperPayload() { return developerPayload; }
    public String getPurchaseToken() { return purchaseToken; }
    public String getOriginalJson() { return originalJson; }
    public String getSignature() { return signature; }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + itemType + "):" + originalJson;
    }
}
