/*
 * Checks that ADMainActivity schedules a notification as an elapsed-realtime wakeup alarm, posts
 * it on its channel when the alarm fires, keeps a single alarm when rescheduled, and posts a
 * notification from a user-action broadcast only while the activity lives.
 */
package com.dalbetro.japppipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest
{
    private final ADMainActivity activity = Robolectric.buildActivity(EngineActivity.class).setup().get();
    private final AlarmManager alarms = activity.getSystemService(AlarmManager.class);
    private final NotificationManager notifications = activity.getSystemService(NotificationManager.class);

    @Test
    public void theAlarmPostsTheNotificationOnItsChannel() throws Exception
    {
        // The delay is given in seconds and measured on the elapsed-realtime clock, so 90 becomes
        // now + 90000 ms.
        long now = SystemClock.elapsedRealtime();
        activity.setNotification(90, "Daily bonus", "Your cards are waiting");

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        assertEquals(now + 90000, alarm.getTriggerAtMs());

        // Firing the alarm's PendingIntent and idling the main looper runs the broadcast that
        // posts the notification under id 1.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        Notification posted = shadowOf(notifications).getNotification(1);
        assertNotNull(posted);
        assertEquals("ChannelID", posted.getChannelId());
        assertNotNull(notifications.getNotificationChannel("ChannelID"));
        assertEquals("Daily bonus", shadowOf(posted).getContentTitle());
        assertEquals(R.drawable.common_google_signin_btn_icon_disabled, posted.getSmallIcon().getResId());
    }

    @Test
    public void aNewNotificationReplacesTheAlarmAndCancellingRemovesIt()
    {
        activity.setNotification(90, "First", "one");
        activity.setNotification(30, "Second", "two");
        // The second call replaces the first alarm instead of adding another.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());

        activity.cancelAllNotifications();
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    @Test
    public void aLongDelayIsKeptAndAUserActionIsPostedWhileTheGameRuns()
    {
        long now = SystemClock.elapsedRealtime();
        activity.setNotification(2592000, "Monthly bonus", "30 days");
        // 2592000 s is 30 days; times 1000 that is 2592000000 ms, above Integer.MAX_VALUE
        // 2147483647, so the delay must be scaled in long arithmetic to match.
        assertEquals(now + 2592000000L, shadowOf(alarms).getNextScheduledAlarm().getTriggerAtMs());

        Intent action = new Intent("com.dalbetro.apppipe.USER_ACTION")
                .putExtra(OOBroadcastReceiver.NOTIFICATION, activity.getNotification(0, "Action", "taken"));
        // The notification and its id travel as extras, and the id becomes the posted
        // notification's id, 7 here.
        activity.sendBroadcast(action.putExtra(OOBroadcastReceiver.NOTIFICATION_ID, 7));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(notifications).getNotification(7));

        activity.onDestroy();
        // After onDestroy the same broadcast, now with id 8, posts nothing.
        activity.sendBroadcast(action.putExtra(OOBroadcastReceiver.NOTIFICATION_ID, 8));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(notifications).getNotification(8));
    }
}
