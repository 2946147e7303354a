/*
 * Drives a countdown for AppTimerService. Each second it refreshes the service's notification. At
 * the end it clears the timer_active flag, broadcasts that the timer finished and stops the
 * service.
 */
package app.timer

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.CountDownTimer
import android.widget.Toast
import com.belvirio.dumbphonelauncher.R
import com.belvirio.dumbphonelauncher.apptimer.AppTimerService

class TimerCountdown(totalTimeInMillis: Long, private val service: AppTimerService)
    : CountDownTimer(totalTimeInMillis, 1000) {
    override fun onTick(millisUntilFinished: Long) {
        // Warn once when about one minute is left
        if (millisUntilFinished in 59001L until 60001L) {
            Toast.makeText(service.applicationContext, service.getString(R.string.timer_warning),
                Toast.LENGTH_LONG).show()
        }

        // Update notification
        val notificationManager = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notification: Notification = service.buildNotification(millisUntilFinished)
        // Reusing the service's notificationId replaces the existing notification instead of
        // posting a new one.
        notificationManager.notify(service.notificationId, notification)
    }

    override fun onFinish() {
        val prefs: SharedPreferences = service.getSharedPreferences("AppPrefs", 0)
        val editor: SharedPreferences.Editor = prefs.edit()
        // The flag is cleared before the broadcast, so receivers reading AppPrefs see the timer as
        // inactive.
        editor.putBoolean("timer_active", false)
        editor.apply()
        service.sendBroadcast(Intent("com.belvirio.dumbphonelauncher.TIMER_FINISHED"))
        // When timer finishes
        service.stopForeground(true)
        service.stopSelf()
    }
}
