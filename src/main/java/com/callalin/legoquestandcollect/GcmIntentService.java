/*
 * Routes incoming cloud messages and local push bundles either into the running game or into a
 * system notification. onHandleIntent runs on the IntentService worker thread and drops messages
 * that isFromGoogle flags. For the rest it picks a route with isRunningForeground, which requires
 * the screen to be on and the top task's activity class to equal the game activity. In the
 * foreground, the bundle's known keys are flattened to JSON for NPAForUnreal.sendMessageToUnreal.
 * Otherwise sendNotification posts a notification that opens GameActivity. The wake lock taken by
 * the broadcast receiver is released at the end of each handled intent.
 */
package com.callalin.legoquestandcollect;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.epicgames.ue4.GameActivity;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.List;

import kr.co.callalin.npaccount.NPAForUnreal;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmIntentService extends IntentService {
    /**
     * Id for the next notification. Each post takes the current value and then increments it, so
     * notifications do not replace one another. The counter is not persisted, so it starts again
     * at 1 in a new process.
     */
    public static           int    NOTIFICATION_BAR_ID = 1;
    public static final     String TAG                 = "GCM Demo";
    
    NotificationCompat.Builder builder;
    
    public GcmIntentService() {
        super("GcmIntentService");
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle      extras      = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);
        
        Log.i(TAG, "messageType " + messageType);
        
        // Only non-empty data messages are routed. Other types, such as send errors or
        // deleted-message notices, are only logged, but the wake lock is still released below.
        if (!extras.isEmpty() &&"gcm".equals(messageType)) {
            if (isFromGoogle(intent)) {
                
                /* ignore message */
                Log.i(TAG,"Messsage from google");
                
            } else {
                if ( isRunningForeground( this )) {
                    NPAForUnreal.sendMessageToUnreal(convertBundleToJsonString(extras));
                } else {
                    sendNotification(this, extras);
                }
            }
            
            Log.i(TAG, "Received: " + extras.toString());
        }
        
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);    
    }
    
    /**
     * Same routing as onHandleIntent, but for a locally built bundle, with no Google check and no
     * wake lock. The bundle should carry the keys that convertBundleToJsonString reads.
     */
    public static void onLocalPush( Context context, Bundle msg) {
        if ( isRunningForeground( context )) {
            NPAForUnreal.sendMessageToUnreal(convertBundleToJsonString(msg));
        } else {
            sendNotification(context, msg);
        }
    }
    
    // Put the message into a notification and post it.
    private static void sendNotification(Context context, Bundle extras) {
        NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        
        int id = NOTIFICATION_BAR_ID++;
        
        // The notification id is also the request code, so each notification gets its own
        // PendingIntent instead of sharing one.
        PendingIntent contentIntent = PendingIntent.getActivity(context, id, new Intent(context, GameActivity .class), PendingIntent.FLAG_IMMUTABLE);
        
        // The "message" extra fills both the collapsed text and the expanded big-text view, and
        // the title is the app name.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.push_icon)
                        .setColor(0xff005cad)
                        .setAutoCancel(true)
                        .setContentTitle(context.getResources().getString(R.string.app_name))
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(extras.getString("message")))
                        .setContentText(extras.getString("message"));
        
        mBuilder.setContentIntent(contentIntent);
        
        mNotificationManager.notify(id, mBuilder.build());
    }
    
    /**
     * Copies the known keys into a JSON object. Missing strings become "". Missing notificationID,
     * repeat and isLocalPush become 0 and false, which are the Bundle defaults. "meta" is nested
     * as an object when it parses as JSON and kept as the raw string when it does not; any other
     * exception stores an empty object instead. For example, meta {"a":1} is nested, while meta
     * abc stays the string "abc". If an outer put throws, the trace is printed and whatever was
     * added so far is returned.
     */
    private static String convertBundleToJsonString(Bundle _bundle ) {
        JSONObject acceptedBundle = new JSONObject();
        
        String meta = _bundle.getString("meta");
        String msgTypeJsonValue       = _bundle.getString("msgType")      ;
        String senderNPSNJsonValue    = _bundle.getString("senderNPSN")  ;
        String messageJsonValue       = _bundle.getString("message");
        int notificationIDJsonValue   = _bundle.getInt("notificationID");
        boolean repeatJsonValue       = _bundle.getBoolean("repeat");
        boolean isLocalPushJsonValue       = _bundle.getBoolean("isLocalPush");
        
        try {
            if ( msgTypeJsonValue == null) msgTypeJsonValue = "";
            acceptedBundle.put("msgType", msgTypeJsonValue);
            
            if ( senderNPSNJsonValue == null) senderNPSNJsonValue = "";
            acceptedBundle.put("senderNPSN", senderNPSNJsonValue);
            
            if ( messageJsonValue == null) messageJsonValue = "";
            acceptedBundle.put("message", messageJsonValue);
            
            acceptedBundle.put("notificationID", notificationIDJsonValue);
            
            acceptedBundle.put("repeat", repeatJsonValue);
            
            acceptedBundle.put("isLocalPush", isLocalPushJsonValue);
            
            try {
                acceptedBundle.put("meta", new JSONObject(meta));
            } catch ( org.json.JSONException e ) {
                acceptedBundle.put("meta", meta);
            } catch ( Exception e) {
                acceptedBundle.put("meta", new JSONObject());
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        
        return acceptedBundle.toString();
    }
    
    /**
     * An empty task list gives null, and equals then fails, so the message goes to a notification.
     * The debug logs call each helper separately from the return line, so every system query runs
     * twice.
     */
    private static boolean isRunningForeground(Context _context) {
        Log.d("isRunningForeground","getMainActivity "+ getMainActivity(_context) );
        Log.d("isRunningForeground","getTopActivity " + getTopActivity(_context) );
        Log.d("isRunningForeground","isScreenOn " + isScreenOn(_context) );
        return isScreenOn(_context) && getMainActivity(_context).equals(getTopActivity(_context));
    }
    
    private static boolean isScreenOn (Context _context ) {
        PowerManager pm = (PowerManager)_context.getSystemService(Context.POWER_SERVICE);
        // isScreenOn reports whether the device is interactive, not whether this app is visible.
        return  pm.isScreenOn();
    }
    
    private static String getTopActivityPackageName(Context _context) {
        ActivityManager activmanager = ( ActivityManager ) _context.getSystemService(Context.ACTIVITY_SERVICE);
        // Asks only for the most recent task; null when none is returned.
        List<ActivityManager.RunningTaskInfo> taskInfo = activmanager.getRunningTasks(1);
        return taskInfo.isEmpty() ? null : taskInfo.get(0).topActivity.getPackageName();
    }
    
    private static String getTopActivity(Context _context) {
        ActivityManager activmanager = ( ActivityManager ) _context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfo = activmanager.getRunningTasks(1);
        return taskInfo.isEmpty() ? null : taskInfo.get(0).topActivity.getClassName();
    }
    
    /**
     * A fixed class name that is compared against the top activity. It must match the activity the
     * game runs in, or every message falls through to a notification.
     */
    private static String getMainActivity(Context _context) {
        return "com.epicgames.ue4.GameActivity";
    }
    
    /**
     * A message counts as from Google only when its extras hold a "CMD" key and a "from" value
     * containing "google". Such messages are neither forwarded nor shown as notifications.
     */
    public static boolean isFromGoogle(Intent intent) {
        Bundle extras = intent.getExtras();
        
        return extras != null && extras.containsKey("CMD") && extras.containsKey("from")
                && extras.getString("from").contains("google");
    }
}
