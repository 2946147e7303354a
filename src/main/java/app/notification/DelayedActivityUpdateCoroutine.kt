/*
 * Waits 1.5 seconds, then posts RemoveOverlayRunnable with mode 8 onto the activity's UI thread.
 */
package app.notification

import com.belvirio.dumbphonelauncher.notification.NotificationFilterActivity
import kotlinx.coroutines.delay
import app.callbacks.RemoveOverlayRunnable

suspend fun delayedActivityUpdate(activity: NotificationFilterActivity) {
    delay(1500)
    activity.runOnUiThread(RemoveOverlayRunnable(8, activity))
}
