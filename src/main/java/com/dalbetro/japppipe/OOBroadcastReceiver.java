package com.dalbetro.japppipe;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Target of the notification alarm set by ADMainActivity.setNotification: posts the notification
 * it is handed under the id it is handed.
 */
public class OOBroadcastReceiver extends BroadcastReceiver
{
    public static final String NOTIFICATION_ID = "notification-id";
    public static final String NOTIFICATION = "notification";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // An intent without a notification extra posts nothing.
        Notification notification = intent.getParcelableExtra(NOTIFICATION);
        if (notification != null)
        {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // A missing id falls back to 0, so notifications sent without one replace each other.
            notificationManager.notify(intent.getIntExtra(NOTIFICATION_ID, 0), notification);
        }
    }
}
