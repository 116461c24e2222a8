/*
 * The mutable record that every order step reads and writes. Each setter returns this, so steps
 * chain updates such as setReceipt(...).setSignature(...).setState(...).
 */
package com.callalin.platform.store.billing;

import org.json.JSONObject;

/**
 * One payment as it moves through the order steps: what was asked for, what the vendor and the
 * stamp server answered, the state reached and the error, if any.
 */
public class Transaction {

    /**
     * Each state has a fixed number, 0 to 8, read through getValue.
     */
    public enum State {
        Initialized(0),
        PromotionInitialized(1),
        Issued(2),
        VendorPurchased(3),
        Purchased(4),
        Consumed(5),
        Verified(6),
        Finished(7),
        Canceled(8);

        private final int value;

        State(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * In the shown steps this becomes Issued, VendorPurchased, Purchased or Finished; Restore
     * starts transactions at PromotionInitialized, VendorPurchased or Consumed.
     */
    private State state;
    /**
     * Set by the step that fails, and read by OrderFailState for its log line.
     */
    private Error error;
    private String productId;
    private String userId;
    private JSONObject meta;
    private JSONObject servicePayload;
    /**
     * Sent to the stamp server with the issue request.
     */
    private JSONObject stampParameters;
    /**
     * Set from the server response in the issue steps, or from the vendor payload in Restore.
     */
    private String stampId;
    /**
     * Set only by OrderRefreshTokenState in the shown steps; OrderFinishState sends it back to the
     * server.
     */
    private String stampToken;
    /**
     * The vendor's original purchase JSON; OrderVendorPreConsumeState parses it again, so it has
     * to stay valid JSON.
     */
    private String receipt;
    private String signature;
    /**
     * True only for transactions built by Restore, where it selects the restore consume type.
     */
    private boolean restore;

    public Transaction(State state) {
        this.state = state;
    }

    public State getState() {
        return state;
    }

    public Transaction setState(State state) {
        this.state = state;
        return this;
    }

    public Error getError() {
        return error;
    }

    public Transaction setError(Error error) {
        this.error = error;
        return this;
    }

    /**
     * Builds an Error whose description is the code's own message.
     */
    public Transaction setError(Constants.ErrorCode errorCode) {
        return setError(Error.createError(errorCode));
    }

    public String getProductId() {
        return productId;
    }

    public Transaction setProductId(String productId) {
        this.productId = productId;
        return this;
    }

    public String getUserId() {
        return userId;
    }

    public Transaction setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public JSONObject getMeta() {
        return meta;
    }

    public Transaction setMeta(JSONObject meta) {
        this.meta = meta;
        return this;
    }

    public JSONObject getServicePayload() {
        return servicePayload;
    }

    public Transaction setServicePayload(JSONObject servicePayload) {
        this.servicePayload = servicePayload;
        return this;
    }

    public JSONObject getStampParameters() {
        return stampParameters;
    }

    public Transaction setStampParameters(JSONObject stampParameters) {
        this.stampParameters = stampParameters;
        return this;
    }

    public String getStampId() {
        return stampId;
    }

    public Transaction setStampId(String stampId) {
        this.stampId = stampId;
        return this;
    }

    public String getStampToken() {
        return stampToken;
    }

    public Transaction setStampToken(String stampToken) {
        this.stampToken = stampToken;
        return this;
    }

    public String getReceipt() {
        return receipt;
    }

    public Transaction setReceipt(String receipt) {
        this.receipt = receipt;
        return this;
    }

    public String getSignature() {
        return signature;
    }

    public Transaction setSignature(String signature) {
        this.signature = signature;
        return this;
    }

    public boolean isRestore() {
        return restore;
    }

    public Transaction setRestore(boolean restore) {
        this.restore = restore;
        return this;
    }

    @Override
    public String toString() {
        // Lists state, ids, token, restore flag and error; receipt, signature, meta, service
        // payload and stamp parameters are left out.
        return "state:" + state + ", productId:" + productId + ", userId:" + userId + ", stampId:" + stampId
                + ", stampToken:" + stampToken + ", restore:" + restore
                + ", error:" + error;
    }
}
