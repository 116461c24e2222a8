/*
 * sendBillingLog flattens a Transaction, the NexonStore ticket and, once the SDK is initialized,
 * its client id into a map and hands it to NPMapWrapper.billingAction. Null text values are left
 * out, and long ones are shortened by put.
 */
package com.callalin.platform.store.internal;

import com.callalin.platform.store.NexonStore;
import com.callalin.platform.store.billing.Transaction;

import java.util.HashMap;

import kr.co.callalin.npaccount.stats.NPMapWrapper;
import kr.co.callalin.utility.Logger;

/**
 * Sends the sdk_billing_f analytics event for a transaction before each order step. Text is cut
 * to the event's column limits; a failure to send is only logged, since billingAction lets
 * exceptions through.
 */
public class LogSender {

    private static final String TAG = LogSender.class.getName();
    /**
     * The limit for every text column except the stamp token, which gets MAX_TOKEN_LENGTH.
     */
    private static final int MAX_LENGTH = 64;
    private static final int MAX_TOKEN_LENGTH = 1024;

    public static void sendBillingLog(Transaction transaction) {
        try {
            HashMap<String, Object> map = new HashMap<String, Object>();
            put(map, "stamp_id", transaction.getStampId(), MAX_LENGTH);
            put(map, "npsn", transaction.getUserId(), MAX_LENGTH);
            put(map, "ticket_id", NexonStore.getTicket(), MAX_LENGTH);
            put(map, "p_id", transaction.getProductId(), MAX_LENGTH);
            // client_id is read only after initialization, so a log sent before then simply has no
            // client_id column.
            if (NexonStore.isInitialized()) {
                put(map, "client_id", NexonStore.getClientId(), MAX_LENGTH);
            }
            map.put("state", transaction.getState().getValue());
            put(map, "stamp_token", transaction.getStampToken(), MAX_TOKEN_LENGTH);
            // The error code and message are added only for a transaction that carries an error.
            if (transaction.getError() != null) {
                map.put("error_code", transaction.getError().getCode());
                put(map, "error_message", transaction.getError().getMessage(), MAX_LENGTH);
            }
            NPMapWrapper.billingAction(map);
        } catch (RuntimeException e) {
            Logger.w(TAG, "billing log not sent: " + e);
        }
    }

    private static void put(HashMap<String, Object> map, String key, String value, int maxLength) {
        if (value != null) {
            // Keeps the first maxLength characters: a 100-character stamp id is stored as its
            // first 64.
            map.put(key, value.length() > maxLength ? value.substring(0, maxLength) : value);
        }
    }
}
