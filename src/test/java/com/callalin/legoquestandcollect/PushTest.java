/*
 * Drives the game's push handling end to end under Robolectric. Remote messages travel through the
 * push broadcast, its receiver and GcmIntentService, while local pushes go through AlarmManager
 * alarms scheduled by NPAForUnreal. Whether GameActivity is the top task decides the outcome: on
 * screen, the message reaches the engine as a RecvRemoteNotification result carrying JSON; off
 * screen, a notification is posted whose tap intent opens GameActivity. The helpers set the task
 * list, run the broadcast and service on the test thread, and read the posted notifications and
 * scheduled alarms back from the shadows.
 */
package com.callalin.legoquestandcollect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.epicgames.ue4.GameActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kr.co.callalin.npaccount.BridgeTestBase;
import kr.co.callalin.npaccount.NPAForUnreal;
import kr.co.callalin.npaccount.pref.NPCommonPrefCtl;
import kr.co.callalin.toy.api.request.NXToyRequestType;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

public class PushTest extends BridgeTestBase {
    /**
     * The request code carried by engine results for received notifications; engineMessage waits
     * on it.
     */
    private static final int RECV = NXToyRequestType.RecvRemoteNotification.getCode();

    /**
     * Sets the task list that the ActivityManager shadow reports: one task topped by GameActivity
     * when on screen, and an empty list otherwise.
     */
    private void gameOnScreen(boolean onScreen) {
        List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<ActivityManager.RunningTaskInfo>();
        if (onScreen) {
            ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
            task.topActivity = new ComponentName(activity, GameActivity.class);
            tasks.add(task);
        }
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(tasks);
    }

    /** Sends a message as the push service does and runs the service the receiver started. */
    private void receive(Bundle extras) {
        activity.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtras(extras));
        // Idling the main looper delivers the broadcast, so the receiver has run and started its
        // service before the next line looks for it.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        // onHandleIntent is called directly on the built service so the message is handled on the
        // test thread; the second idle then runs whatever it posted to the main looper.
        Robolectric.buildIntentService(GcmIntentService.class, started).create().get().onHandleIntent(started);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds a message's extras with msgType "1" and sender "1000001" fixed, and adds meta only
     * when it is non-null, so the no-meta case really lacks the key.
     */
    private static Bundle message(String message, String meta) {
        Bundle extras = new Bundle();
        extras.putString("message", message);
        extras.putString("msgType", "1");
        extras.putString("senderNPSN", "1000001");
        if (meta != null) {
            extras.putString("meta", meta);
        }
        return extras;
    }

    private JSONObject engineMessage() throws Exception {
        // Waits for the next result with the RECV code, parses its json and returns the inner
        // "result" object.
        return new JSONObject(awaitResult(RECV).json).getJSONObject("result");
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private void assertNotificationOpensGame(Notification notification, String message) {
        assertEquals(activity.getString(R.string.app_name), shadowOf(notification).getContentTitle().toString());
        assertEquals(message, shadowOf(notification).getContentText().toString());
        // The tap intent must name GameActivity, so opening the notification returns to the game.
        assertEquals(GameActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // Apps targeting API 31 and later must say whether a PendingIntent is mutable.
        assertTrue(shadowOf(notification.contentIntent).isImmutable());
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void pushInitRegistersAndServerKeepsTheId() throws Exception {
        NPAForUnreal.pushInit(activity, "sender-1");
        String deviceId = NPCommonPrefCtl.getInstance(activity).getDeviceId();
        // Registration completes off the test thread, so the loop idles the main looper and polls
        // the base class's server for up to ten seconds until it holds an id for this device.
        long end = System.currentTimeMillis() + 10000;
        while (server.getPushRegistration(deviceId) == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        String registrationId = server.getPushRegistration(deviceId);
        assertNotNull(registrationId);
        assertFalse(registrationId.isEmpty());
    }

    @Test
    public void messageOnScreenReachesEngineWithMetaAsObjectStringOrEmpty() throws Exception {
        gameOnScreen(true);
        // Meta that parses as JSON arrives as an object; meta that does not parse stays a plain
        // string; and absent meta still leaves a meta key in the result.
        receive(message("hello", "{\"stage\":3}"));
        JSONObject received = engineMessage();
        assertEquals("hello", received.getString("message"));
        assertEquals("1000001", received.getString("senderNPSN"));
        assertEquals(3, received.getJSONObject("meta").getInt("stage"));
        assertFalse(received.getBoolean("isLocalPush"));

        receive(message("raw", "not json"));
        assertEquals("not json", engineMessage().getString("meta"));

        receive(message("no meta", null));
        received = engineMessage();
        assertEquals("no meta", received.getString("message"));
        assertTrue(received.has("meta"));
        // While the game is on screen, none of the three messages posts a notification.
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void messageOffScreenPostsNotificationThatOpensGame() {
        gameOnScreen(false);
        receive(message("come back", null));
        assertEquals(1, notifications().size());
        assertNotificationOpensGame(notifications().get(0), "come back");
        // Off screen, the message goes only to the notification, and GameActivity.results stays
        // empty.
        assertTrue(GameActivity.results.isEmpty());
    }

    @Test
    public void messagesOfThePushServiceItselfAreIgnored() {
        gameOnScreen(false);
        // Two kinds are sent: one carrying the CMD and from extras, and one whose message_type is
        // deleted_messages. Neither may reach the notification area or the engine.
        Bundle fromGoogle = message("sync", null);
        fromGoogle.putString("CMD", "RST_FULL");
        fromGoogle.putString("from", "google.com");
        receive(fromGoogle);
        Bundle deleted = message("deleted", null);
        deleted.putString("message_type", "deleted_messages");
        receive(deleted);
        assertTrue(notifications().isEmpty());
        assertTrue(GameActivity.results.isEmpty());
    }

    @Test
    public void localPushFiresThroughAlarmOnScreenAndOffScreen() throws Exception {
        long now = System.currentTimeMillis();
        // The escaped meta is itself a JSON string, so the engine gets it back as an object. The
        // empty-string call must schedule nothing.
        NPAForUnreal.dispatchLocalPush("{\"notificationID\":7,\"message\":\"energy full\",\"meta\":\"{\\\"stage\\\":3}\",\"delaySeconds\":60}");
        NPAForUnreal.dispatchLocalPush("{\"notificationID\":8,\"message\":\"daily\",\"repeat\":true,\"delaySeconds\":10,\"intervalSeconds\":86400}");
        NPAForUnreal.dispatchLocalPush("");
        shadowOf(Looper.getMainLooper()).idle();
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
        // Only the two well-formed requests leave alarms.
        assertEquals(2, scheduled.size());
        // The daily alarm (10 s) is taken first and the energy alarm (60 s) second, since the
        // shadow hands alarms out in trigger order.
        ShadowAlarmManager.ScheduledAlarm daily = alarms().getNextScheduledAlarm();
        ShadowAlarmManager.ScheduledAlarm energy = alarms().getNextScheduledAlarm();
        // With a 60 s delay, the trigger time must fall in [now + 60000, now + 70000), which
        // leaves ten seconds for scheduling.
        assertTrue(energy.triggerAtTime >= now + 60000 && energy.triggerAtTime < now + 70000);
        // intervalSeconds 86400 becomes a repeat interval of 86400 × 1000 = 86400000 ms.
        assertEquals(86400000, daily.interval);

        gameOnScreen(true);
        // Sending the alarm's PendingIntent fires it as the system would at trigger time; the idle
        // then delivers it.
        energy.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject received = engineMessage();
        assertEquals(7, received.getInt("notificationID"));
        assertEquals("energy full", received.getString("message"));
        assertEquals(3, received.getJSONObject("meta").getInt("stage"));
        assertTrue(received.getBoolean("isLocalPush"));
        // A one-shot push reports repeat as false even though its request never set the field.
        assertFalse(received.getBoolean("repeat"));

        gameOnScreen(false);
        daily.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, notifications().size());
        assertNotificationOpensGame(notifications().get(0), "daily");
    }

    @Test
    public void cancelOneAndCancelAll() {
        for (int id = 1; id <= 3; id++) {
            // The delays are 60, 120 and 180 seconds for ids 1, 2 and 3.
            NPAForUnreal.dispatchLocalPush("{\"notificationID\":" + id + ",\"message\":\"m" + id + "\",\"delaySeconds\":" + id * 60 + "}");
        }
        NPAForUnreal.cancelLocalPush(2);
        shadowOf(Looper.getMainLooper()).idle();
        List<Long> times = new ArrayList<Long>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            times.add(alarm.triggerAtTime);
        }
        Collections.sort(times);
        assertEquals(2, times.size());
        // After id 2 is cancelled, ids 1 and 3 remain 120 s apart. Any pair that included id 2
        // would be only 60 s apart, so a gap above 90000 ms rules it out.
        assertTrue(times.get(1) - times.get(0) > 90000);

        NPAForUnreal.cancelAllLocalPush();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        // Cancel-all leaves neither a listed alarm nor a next alarm.
        assertNull(alarms().peekNextScheduledAlarm());
    }
}
