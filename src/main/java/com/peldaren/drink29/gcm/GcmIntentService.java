/*
 * Handles incoming GCM intents on an IntentService worker thread and turns each regular message
 * into a system notification. onHandleIntent filters by message type and passes the "message"
 * extra to sendNotification, which builds a notification that opens FBLoginActivity when tapped.
 */
package com.peldaren.drink29.gcm;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.peldaren.drink29.R;
import com.peldaren.drink29.activity.FBLoginActivity;

public class GcmIntentService extends IntentService {

    public static final String TAG =  GcmIntentService.class.getSimpleName();


    private NotificationManager mNotificationMgr;

    public GcmIntentService() {
        super(TAG);
    }

    /**
     * The name argument is not used; the worker thread is always named after TAG.
     */
    public GcmIntentService(String name) {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i(TAG, "Handle GCM Intent");
        Bundle extras = intent.getExtras();

        // getMessageType classifies the intent so deleted-message and error types can be told
        // apart from regular messages.
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            /*
             * Only regular messages are shown; other message types are ignored.
             */
            if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
                    .equals(messageType)) {
                // The text shown is the "message" extra; other keys in the payload are not read.
                sendNotification(intent.getExtras().getString("message"));
            }
        }
    }

    private void sendNotification(String msg) {
        Log.i(TAG, msg);
        mNotificationMgr = (NotificationManager) this.getSystemService(
                Context.NOTIFICATION_SERVICE);

        // The launch intent carries an extra whose key and value are both TAG.
        Intent startAppIntent = new Intent(this,FBLoginActivity.class);
        startAppIntent.putExtra(TAG,TAG);
        // Request code 0 and flags 0 mean every notification shares the same PendingIntent slot.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, startAppIntent, 0);

        // Uses the user's current default notification ringtone rather than a sound bundled with
        // the app.
        Uri notificationSound =RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSound(notificationSound)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle("DrinkCard  Notification")
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(msg))
                        .setContentText(msg);

        // Auto-cancel removes the notification once it is tapped.
        mBuilder.setAutoCancel(true);
        mBuilder.setContentText(msg);
        mBuilder.setContentIntent(contentIntent);

        // Fixed id 0 means each new message replaces the previous notification instead of
        // stacking.
        mNotificationMgr.notify(0, mBuilder.build());



    }


}
