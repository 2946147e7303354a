/*
 * Counts down an app time limit in one-minute ticks and keeps notification id 1 on the
 * "ForegroundServiceChannel" channel up to date through the OverlayService it is given. While the
 * service's requestCount is above 1, a generic notification that opens MainActivity replaces the
 * per-app countdown. On the tick that starts the last minute, a call to service.updateTimeMessage
 * is posted to the main looper. On finish, the timer decrements requestCount and opens
 * ComposeActivity with a message that depends on whether the current package was the most recently
 * used one. In the foreground case it also shows the black overlay, and it then invokes a
 * FinishAction.
 */
package app.menu

import android.app.NotificationManager
import android.app.PendingIntent
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import app.timer.FinishAction
import com.belvirio.dumbphonelauncher.menu.MainActivity
import com.belvirio.dumbphonelauncher.other.OverlayService

/**
 * millis is the whole limit and 60000 is the tick interval, so onTick runs about once a minute;
 * CountDownTimer's first tick comes right at start.
 */
class AppTimer(
    millis: Long,
    val service: OverlayService,
    val appLabel: String,
    val clickIntent: PendingIntent

    ) : CountDownTimer(millis, 60000) {

    override fun onTick(millisUntilFinished: Long) {
        // requestCount is shared state on the service, and onFinish lowers it by one, so this
        // branch depends on every running AppTimer's lifetime.
        if (service.requestCount > 1) {
            // If timers for multiple apps are running, show a generic message
            val mainActivityIntent = PendingIntent.getActivity(
                service, 0, Intent(service, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE
            )
            val notification = NotificationCompat.Builder(service, "ForegroundServiceChannel")
                .setContentTitle("App Timer")
                .setContentText("Timers running for multiple apps")
                .setSmallIcon(OverlayService.iconResId) // Set the icon
                .setContentIntent(mainActivityIntent)
                .build()
            val notificationManager =
                service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Both branches notify with id 1, so each tick replaces the earlier notification
            // instead of adding a new one.
            notificationManager.notify(1, notification)
        } else {
            val remainingMinutes =
                millisUntilFinished / 60000
            val remainingSeconds = (millisUntilFinished % 60000) / 1000

            // Integer division floors the minutes: 150000 ms gives 2 and "2 minutes", 119999 ms
            // gives 1 and "1 minute", and 59000 ms gives 0 and "Less than 1 minute".
            val message: String = when {
                remainingMinutes >= 2 -> "Time left for $appLabel: $remainingMinutes minutes"
                remainingMinutes == 1L -> "Time left for $appLabel: 1 minute"
                else -> "Time left for $appLabel: Less than 1 minute"
            }

            // Update notification
            val notification = NotificationCompat.Builder(service, "ForegroundServiceChannel")
                .setContentTitle("App Timer")
                .setContentText(message)
                .setSmallIcon(OverlayService.iconResId) // Set the icon
                .setContentIntent(clickIntent)
                .build()
            val notificationManager =
                service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.notify(1, notification)

            // Trigger the UI update once, on the tick that starts the last minute
            if (millisUntilFinished <= 60000L) {
                // Ticks come at least 60000 ms apart, so only the last tick lands at or under
                // 60000 ms. The UI call is posted to the main looper whichever thread runs the
                // timer.
                Handler(Looper.getMainLooper()).post {
                    service.updateTimeMessage(appLabel)
                }
            }
        }
    }

    override fun onFinish() {
        // The decrement comes before the early returns below, so it happens even when no current
        // package is known.
        service.requestCount--
        val finishAction = FinishAction(2, service, clickIntent)

        // With no current package the method returns here, so no activity is started and
        // finishAction is never invoked.
        val appPackage = service.currentPackage ?: return
        val appName = service.getAppLabel(appPackage)
        val context = service.applicationContext
        val currentPackage = service.currentPackage ?: return

        // Foreground is judged by usage statistics, not by the overlay service's own tracking.
        val isCurrentApp = context.isAppInForeground(currentPackage)

        if (isCurrentApp == true) {
            Log.d("Timer", "$appName is in the foreground.")
            Handler(Looper.getMainLooper()).post {
                val intent =
                    Intent(service, ComposeActivity::class.java).apply {
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        putExtra("MSG", "Your timer for")
                        putExtra("APP_NAME", appName)
                    }
                // Start ComposeActivity
                service.startActivity(intent)
            }

            // This runs on the timer's thread outside the posted block, so it can run before
            // ComposeActivity is started.
            service.showBlackOverlay(appName)
        } else {
            Log.d("Timer", "$appName is NOT in the foreground.")
            Handler(Looper.getMainLooper()).post {
                val intent =
                    Intent(service, ComposeActivity::class.java).apply {
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        // This branch differs from the foreground one only in the MSG extra, and
                        // it shows no overlay.
                        putExtra("MSG", "<<!FAR!>>")
                        putExtra("APP_NAME", appName)
                    }
                // Start ComposeActivity
                service.startActivity(intent)
            }
        }
        // The activity start was only posted, so it may still be pending when finishAction runs.
        finishAction.invoke()
    }

    private fun Context.isAppInForeground(packageName: String): Boolean {

        val usageStatsManager = getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        val time = System.currentTimeMillis()
        // The query covers the last hour (1000*60*60 ms) in daily buckets, and the package with
        // the latest lastTimeUsed counts as foreground.
        val stats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, time - 1000 * 60 * 60, time) // Last hour
        val recentPackage = stats.maxByOrNull { it.lastTimeUsed }?.packageName
        // If the stats list is empty, recentPackage is null and the nullable equals returns false.
        return recentPackage.equals(packageName, ignoreCase = true)
    }
}
