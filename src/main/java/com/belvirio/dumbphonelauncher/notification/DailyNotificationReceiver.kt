/*
 * Posts a daily reminder that opens NotificationFilterActivity, and sets the repeating alarm that
 * triggers it. schedule registers an inexact daily alarm whose PendingIntent broadcasts the
 * SHOW_NOTIFICATION action back to this receiver. onReceive checks that action and the
 * "NotificationFilterEnabled" flag in "AppPrefs", then creates the channel and posts the
 * notification. The action string and request code 0 must match between schedule and onReceive,
 * because they identify both the alarm and the intent that gets handled.
 */
package com.belvirio.dumbphonelauncher.notification

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat

import com.belvirio.dumbphonelauncher.R

class DailyNotificationReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        Log.d("NotificationReceiver", "Received intent to show notification")
        // Only the action set by schedule is handled; any other intent reaching this receiver does
        // nothing.
        if (intent.action == "com.belvirio.dumbphonelauncher.SHOW_NOTIFICATION") {
            val sharedPrefs: SharedPreferences = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
            // The default is false, so no reminder appears until the preference is saved as true,
            // even though the alarm keeps firing each day.
            val notificationFilterEnabled = sharedPrefs.getBoolean("NotificationFilterEnabled", false)

            if (!notificationFilterEnabled) {
                return
            }

            Log.d("NotificationReceiver", "Preparing to show notification.")


            // Intent to launch NotificationFilterActivity
            val pendingIntentActivityIntent = Intent(context, NotificationFilterActivity::class.java)
            // NotificationFilterActivity reads this extra and passes it on to NotificationAdapter.
            pendingIntentActivityIntent.putExtra("fromNotification", true)
            // FLAG_UPDATE_CURRENT refreshes the extras of an existing request-code-0 PendingIntent
            // instead of keeping old ones; FLAG_IMMUTABLE stops the notification system from
            // altering the wrapped intent.
            val pendingIntentFlags: Int = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

            val pendingIntent = PendingIntent.getActivity(
                context,
                0,
                pendingIntentActivityIntent,
                pendingIntentFlags
            )

            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The reminder's channel must exist before it is posted, from API 26 on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating a channel whose ID already exists does not add a second channel, so
                // repeating this on every reminder is harmless.
                notificationManager.createNotificationChannel(NotificationChannel("NOTIFICATION_NOTIFICATION",
                    context.getString(R.string.daily_reminder_channel), NotificationManager.IMPORTANCE_DEFAULT))
            }

            val builder = NotificationCompat.Builder(context, "NOTIFICATION_NOTIFICATION").apply {
                // API 28 and below get one icon and newer versions the adaptive one.
                val smallIcon = if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) R.drawable.ic_dpad_notif else R.drawable.ic_dpad_notif_adaptative
                setSmallIcon(smallIcon)
                setContentTitle(context.getString(R.string.review_filtered_notifications))
                setContentText(context.getString(R.string.daily_notification_reminder))
                setContentIntent(pendingIntent)
                setAutoCancel(true)
            }
            Log.d("NotificationReceiver", "Notification built, attempting to notify.")
            // The fixed ID 1001 makes each new reminder replace an unread earlier one instead of
            // stacking.
            notificationManager.notify(1001, builder.build())
            Log.d("NotificationReceiver", "Notification should be displayed now.")
        }
    }

    companion object {
        /**
         * Sets the daily reminder once (the first a day from now, then every day); an alarm already
         * set is kept, so it is not pushed back each time this is called.
         */
        fun schedule(context: Context) {
            val intent = Intent(context, DailyNotificationReceiver::class.java)
                .setAction("com.belvirio.dumbphonelauncher.SHOW_NOTIFICATION")
            // With FLAG_NO_CREATE, getBroadcast returns null unless a matching PendingIntent (same
            // component, action and request code 0) already exists, and that is used to detect an
            // alarm that is already set.
            if (PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE) != null) return
            val pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE)
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // RTC does not wake a sleeping device, and the inexact alarm may be batched with
            // others. A call at 09:00 first fires around 09:00 the next day.
            alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY,
                AlarmManager.INTERVAL_DAY, pendingIntent)
        }
    }
}
