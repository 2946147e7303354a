/*
 * Runs a foreground countdown that gives the user a stretch of unblocked app use. onStartCommand
 * reads the requested length from the TIME_IN_MILLIS extra, posts an ongoing notification built by
 * buildNotification, sets timer_active in AppPrefs and starts the countdown. onDestroy cancels the
 * countdown and clears the flag. BlockingService reads that flag and skips enforcement while it is
 * true unless dumb mode is on, so the flag must be set before the countdown starts and cleared
 * whenever the service ends.
 */
package com.belvirio.dumbphonelauncher.apptimer

import androidx.core.app.NotificationCompat
import app.timer.TimerCountdown
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.CountDownTimer
import android.os.IBinder
import com.belvirio.dumbphonelauncher.R
import com.belvirio.dumbphonelauncher.applisting.AppListActivity

class AppTimerService : Service() {

    /**
     * Kept so a repeated start command or onDestroy can cancel the running countdown; null until
     * the first valid start.
     */
    var timer: CountDownTimer? = null
    val notificationId = 1
    val channelId = "timer_channel"

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A missing extra and a null intent both fall back to DEFAULT_VALUE, 0, which lands in the
        // stop branch below.
        val timeInMillis = intent?.getLongExtra("TIME_IN_MILLIS", DEFAULT_VALUE.toLong()) ?: DEFAULT_VALUE.toLong()

        if (timeInMillis > 0) {
            val notificationChannel = NotificationChannel(
                channelId,
                "App Timer",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "App Timer countdown"
            }

            // Registering the same channel id again on a later start does not add a second
            // channel.
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(notificationChannel)

            val notification = buildNotification(timeInMillis)
            startForeground(notificationId, notification)

            // Cancelling first means a second start command replaces the countdown instead of
            // running two side by side.
            timer?.cancel()
            getSharedPreferences("AppPrefs", MODE_PRIVATE)
                .edit()
                .putBoolean("timer_active", true)
                .apply()
            timer = TimerCountdown(timeInMillis, this).start()
        } else {
            stopSelf()
        }


        // The system does not recreate this service after killing it, so no countdown resumes
        // without a new start command.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // A stop before the end cancels the countdown and lets BlockingService enforce again.
        timer?.cancel()
        getSharedPreferences("AppPrefs", MODE_PRIVATE).edit().putBoolean("timer_active", false).apply()
        super.onDestroy()
    }

    fun buildNotification(timeInMillis: Long): Notification {
        // Whole minutes and leftover seconds, both floored: 150000 ms gives 2 and 30, and 59999 ms
        // gives 0 and 59.
        val minutes = timeInMillis / 60000
        val seconds = (timeInMillis % 60000) / 1000

        val minutesLabel = if (minutes == 1L) {
            getString(R.string.minute)
        } else {
            getString(R.string.minutes)
        }
        
        val secondsLabel = if (seconds == 1L) {
            getString(R.string.second)
        } else {
            getString(R.string.seconds)
        }

        // Zero parts are dropped: 120000 ms shows only minutes, 30000 ms shows only seconds, and
        // anything under 1000 ms shows the finished text.
        val remainingTime = when {
            minutes > 0 && seconds > 0 -> "$minutes $minutesLabel $seconds $secondsLabel"
            minutes > 0 && seconds == 0L -> "$minutes $minutesLabel"
            minutes == 0L && seconds > 0 -> "$seconds $secondsLabel"
            else -> getString(R.string.timer_finished)
        }



        val returnToAppIntent = Intent(this, AppListActivity::class.java)
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across rebuilds; an
        // explicit mutability flag is required from Android 12 on.
        val returnToAppPendingIntent = PendingIntent.getActivity(
            this,
            0,
            returnToAppIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        return NotificationCompat.Builder(this, channelId)
            .setContentTitle(getString(R.string.app_timer))
            .setContentText(getString(R.string.app_timer_time_remaining, remainingTime))
            .apply {
                // API 28 and below get the _xml drawable variant; later versions get the other
                // one.
                val iconResId = if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                    R.drawable.dumbphone_launcher_icon_for_notification_xml
                } else {
                    R.drawable.dumbphone_launcher_icon_for_notification
                }
                setSmallIcon(iconResId)
            }
            .setContentIntent(returnToAppPendingIntent)
            .setOngoing(true)
            .build()
    }

    companion object {
        private const val DEFAULT_VALUE = 0
    }
}
