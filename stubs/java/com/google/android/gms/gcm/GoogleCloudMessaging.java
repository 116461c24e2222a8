package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for Google Play services' push client (not served here). register derives a
 * registration id from the app's package and the sender id and keeps it, so the same sender gets
 * the same id again; getMessageType reads a received message's type as the push service sends it.
 */
public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private static GoogleCloudMessaging instance;

    private final Context context;
    private final Map<String, String> registrationIds = new HashMap<String, String>();

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new GoogleCloudMessaging(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0 || senderIds[0] == null || senderIds[0].isEmpty()) {
            throw new IOException("INVALID_SENDER");
        }
        String senders = String.join(",", senderIds);
        String registrationId = registrationIds.get(senders);
        if (registrationId == null) {
            registrationId = "APA91" + UUID.nameUUIDFromBytes((context.getPackageName() + ":" + senders).getBytes("UTF-8")).toString().replace("-", "");
            registrationIds.put(senders, registrationId);
        }
        return registrationId;
    }

    /**
     * The message_type extra of a received message, "gcm" for a data message; null for an intent
     * that is no received message.
     */
    public String getMessageType(Intent intent) {
        if (!ACTION_RECEIVE.equals(intent.getAction())) {
            return null;
        }
        String messageType = intent.getStringExtra("message_type");
        return messageType != null ? messageType : MESSAGE_TYPE_MESSAGE;
    }
}
