/*
 * Turns a local notification's alarm into a push-style message. The JSON that
 * NPAccount.dispatchLocalPush wrote into the intent is parsed back into NPNotificationData and
 * copied field by field into a Bundle shaped like a received push, which
 * GcmIntentService.onLocalPush then handles.
 */
package kr.co.callalin.mdev.android.push.local;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.callalin.legoquestandcollect.GcmIntentService;
import com.google.gson.Gson;

/**
 * Receives the alarm of a local notification and hands it to GcmIntentService like a received
 * push message.
 */
public class NPLocalPushReceiver extends BroadcastReceiver {
	/**
	 * Extra key shared with NPAccount.localPushIntent, which writes the JSON under it.
	 */
	public static final String EXTRA_NOTIFICATION_DATA = "notificationData";

	@Override
	public void onReceive(Context context, Intent intent) {
		NPNotificationData data = new Gson().fromJson(intent.getStringExtra(EXTRA_NOTIFICATION_DATA), NPNotificationData.class);
		Bundle msg = new Bundle();
		msg.putString("msgType", data.msgType);
		msg.putString("senderNPSN", data.senderNPSN);
		msg.putString("message", data.message);
		msg.putString("meta", data.meta);
		msg.putInt("notificationID", data.notificationID);
		msg.putBoolean("repeat", data.repeat);
		// Marks the message so the service can tell it from a push that came from the server.
		msg.putBoolean("isLocalPush", true);
		GcmIntentService.onLocalPush(context, msg);
	}
}
