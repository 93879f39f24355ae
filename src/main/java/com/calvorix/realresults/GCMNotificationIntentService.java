/*
 * Turns incoming Cloud Messaging intents into a user notification and an updated launcher badge
 * count. GcmBroadcastReceiver starts this service while holding a wake lock; onHandleIntent logs
 * every extra, picks a branch by message type and releases that wake lock at the end. Send-error
 * and deleted-message types are shown as notifications of the raw extras. A regular message, after
 * about fifteen seconds of sleeping, posts its message extra if that extra is non-empty,
 * increments the stored badgeNumber and broadcasts the new count.
 */
package com.calvorix.realresults;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.calvorix.SallyMcGarr.R;

import java.util.List;

public class GCMNotificationIntentService extends IntentService {

    public GCMNotificationIntentService() {
        // The name is used for the IntentService worker thread, which handles intents one at a
        // time.
        super("GcmIntentService");
    }
    public static final String TAG = "GCMNotificationIntentService";

    /**
     * Looked up again for each notification.
     */
    private NotificationManager notificationManager;

    /**
     * Action and extra keys of a broadcast that launchers showing icon badges can read;
     * updateBadgeCount fills them.
     */
    private static final String BADGE_COUNT_UPDATE_ACTION = "android.intent.action.BADGE_COUNT_UPDATE";
    private static final String BADGE_COUNT_UPDATE_EXTRA_BADGE_COUNT = "badge_count";
    private static final String BADGE_COUNT_UPDATE_EXTRA_PACKAGENAME = "badge_count_package_name";
    private static final String BADGE_COUNT_UPDATE_EXTRA_ACTIVITY_NAME = "badge_count_class_name";

    /**
     * Get launcher activity name of given Context
     * 
     * @param context
     *            Context
     * @return launcher activity name
     */
    public static String getLauncherActivityName(Context context) {
        // Finds activities that answer MAIN with LAUNCHER and returns the first whose package
        // matches this app, comparing names without regard to case; returns null when none match.
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(intent,
                0);
        for (ResolveInfo resolveInfo : resolveInfoList) {
            if (resolveInfo.activityInfo.applicationInfo.packageName
                    .equalsIgnoreCase(context.getPackageName()))
                return resolveInfo.activityInfo.name;
        }
        return null;
    }

    /**
     * Update unread count.
     * 
     * @param context
     *            Context
     * @param count
     *            unread count
     */
    public static void updateBadgeCount(Context context, int count) {
        // Without a launcher activity there is no icon to badge, so no broadcast is sent.
        String launcherClassName = getLauncherActivityName(context);
        if (launcherClassName == null) {
            return;
        }

        // Worked example: count 5 sends badge_count 5 together with this app's package name and
        // its launcher class name.
        Intent intent = new Intent(BADGE_COUNT_UPDATE_ACTION);
        intent.putExtra(BADGE_COUNT_UPDATE_EXTRA_BADGE_COUNT, count);
        intent.putExtra(BADGE_COUNT_UPDATE_EXTRA_PACKAGENAME,
                context.getPackageName());
        intent.putExtra(BADGE_COUNT_UPDATE_EXTRA_ACTIVITY_NAME,
                launcherClassName);

        context.sendBroadcast(intent);
    }

    @SuppressWarnings("deprecation")
    private void sendNotification(String msg) {
        Log.d(TAG, "Preparing to send notification...: " + msg);
        notificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        SharedPreferences prefs=getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        
        // Every notification and each of its actions opens LoginActivity. Request code 0 and
        // flags 0 mean this same PendingIntent is reused for each notification.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, LoginActivity.class), 0);

        // Stores "1" under open_from_push_notification before the notification is shown; commit
        // writes it synchronously.
        SharedPreferences.Editor befsource = prefs.edit();
        befsource.putString("open_from_push_notification", "1");
		befsource.commit();
		Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		// Decoded to serve as the large icon beside the text.
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(),R.mipmap.icon_180);  
		
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
        .setSmallIcon(R.mipmap.icon_35)
        .setContentTitle(prefs.getString("app_name", "")+" Notification")
        .setAutoCancel(true)
        .setLargeIcon(bitmap)
        .addAction(0,"open", contentIntent)
        .addAction(0, "Accept", contentIntent)
        .addAction(R.mipmap.icon_35, "Decline", contentIntent)
        .setWhen(0)
        .setPriority(NotificationCompat.PRIORITY_MAX)
        .setStyle(new NotificationCompat.BigTextStyle()
        .bigText(msg))
        .setContentText(msg);
        builder.setSound(alarmSound);
        
        builder.setContentIntent(contentIntent);
        // The fixed id 1 means each new notification replaces the one already shown instead of
        // stacking.
        notificationManager.notify(1, builder.build());
        Log.d(TAG, "Notification sent successfully.");
     
        
    }
    
    

    @Override
    protected void onHandleIntent(Intent intent) {
		
        Bundle extras = intent.getExtras();
        // Logs every extra as its key, value and class name.
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            Log.e("notification", String.format("%s %s (%s)", key,
                    value.toString(), value.getClass().getName()));
        }
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // Classifies the intent as a send error, deleted messages or a regular message; any other
        // type falls through every branch.
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) {
            /*
             * Filter messages based on message type; other message types
             * are ignored.
             */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
                    .equals(messageType)) {
                sendNotification("Send error: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
                    .equals(messageType)) {
                sendNotification("Deleted messages on server: "
                        + extras.toString());
                // If it's a regular GCM message, do some work.
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
                    .equals(messageType)) {
                // Sleeps three times for 5000 ms, roughly 15 seconds in total, before posting.
                for (int i = 0; i < 3; i++) {
                    Log.i(TAG, "Working... " + (i + 1) + "/5 @ "
                            + SystemClock.elapsedRealtime());
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                    }
                }
                Log.i(TAG, "Completed work @ " + SystemClock.elapsedRealtime());
                  // Only a present, non-empty message extra produces a notification and a badge
                  // increment.
                  if(extras.get("message") != null && extras.get("message").toString().length() >0){
                
                // Post notification of received message.
                sendNotification("Message: " + extras.get("message"));
                Log.i(TAG, "Received: " + extras.toString());
                
                SharedPreferences prefs=getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
                  // Worked example: a stored badgeNumber of 4 becomes 5, is saved, and 5 is
                  // broadcast; the first message starts from 0 and gives 1.
                  int count = prefs.getInt("badgeNumber", 0);
                  count = count + 1;
                  SharedPreferences.Editor source = prefs.edit();
                  source.putInt("badgeNumber", count);
                  source.commit();
                  updateBadgeCount(this, count);
                  }
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
         GcmBroadcastReceiver.completeWakefulIntent(intent);
    }
}
