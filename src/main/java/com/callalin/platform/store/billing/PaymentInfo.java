package com.callalin.platform.store.billing;

import org.json.JSONObject;

/**
 * What the game asks to pay for: the product, the paying user, the game's own meta and shipping
 * payload, and the optional item and character ids sent with the stamp.
 */
public class PaymentInfo {

    private String productId;
    private String userId;
    private JSONObject meta;
    private JSONObject servicePayload;
    private String itemId;
    private String characterId;

    public String getProductId() {
        return productId;
    }

    public PaymentInfo setProductId(String productId) {
        this.productId = productId;
        return this;
    }

    public String getUserId() {
        return userId;
    }

    public PaymentInfo setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public JSONObject getMeta() {
        return meta;
    }

    public PaymentInfo setMeta(JSONObject meta) {
        this.meta = meta;
        return this;
    }

    public JSONObject getServicePayload() {
        return servicePayload;
    }

    public PaymentInfo setServicePayload(JSONObject servicePayload) {
        this.servicePayload = servicePayload;
        return this;
    }

    public String getItemId() {
        return itemId;
    }

    public PaymentInfo setItemId(String itemId) {
        this.itemId = itemId;
        return this;
    }

    public String getCharacterId() {
        return characterId;
    }

    public PaymentInfo setCharacterId(String characterId) {
        this.characterId = characterId;
        return this;
    }
}
