package app.timer

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat
import app.menu.OverlayTask
import com.belvirio.dumbphonelauncher.other.OverlayService

/**
 * The last step of an overlay app timer. Code 2 replaces the countdown notification (id 1) with a
 * "time is out" one that opens clickIntent, and shows the matching OverlayTask toast.
 */
class FinishAction(
    private val code: Int,
    private val service: OverlayService,
    private val clickIntent: PendingIntent
) : () -> Unit {
    override fun invoke() {
        when (code) {
            2 -> {
                val appName = service.currentPackage?.let { service.getAppLabel(it) }
                val notification = NotificationCompat.Builder(service, "ForegroundServiceChannel")
                    .setContentTitle("App Timer")
                    .setContentText("Time is out for $appName")
                    .setSmallIcon(OverlayService.iconResId)
                    .setContentIntent(clickIntent)
                    .setAutoCancel(true)
                    .build()
                val notificationManager =
                    service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.notify(1, notification)
                // The toast is posted to the main looper, whichever thread finishes the timer.
                Handler(Looper.getMainLooper()).post(OverlayTask(service, appName, 2))
            }
        }
    }
}
