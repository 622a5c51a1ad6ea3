/*
 * Posts the daily reminder when its broadcast arrives. It gets the notification service, creates
 * the channel on Android O and later, and shows a notification that opens MainActivity when tapped
 * and then dismisses itself.
 */
package com.dalmetra.StudyChineseVocabulary;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

/**
 * Fired by the alarm that SetupNotificationActivity sets: posts the daily learning reminder,
 * which opens MainActivity.
 */
public class AlertReceiver extends BroadcastReceiver {
    /**
     * The notification id is fixed, so posting again updates the existing reminder instead of
     * adding a second one.
     */
    static final String CHANNEL_ID = "daily_reminder";
    static final int NOTIFICATION_ID = 1;

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without the notification service, nothing is posted.
        if (manager == null) return;

        String text = context.getString(R.string.daily_learning_reminder);
        // Channels exist only from Android O. Creating a channel with an id that already exists is
        // allowed, so this runs on every broadcast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, text, NotificationManager.IMPORTANCE_DEFAULT));

        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                new Intent(context, MainActivity.class), 0);
        manager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_lightbulb)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build());
    }
}
