package app.notification

import android.widget.TextView
import com.belvirio.dumbphonelauncher.notification.NotificationFilterActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Cancelling the calling job during the five-second wait skips the header update.
 */
suspend fun clearCountdownText(activity: NotificationFilterActivity, header: TextView?) {
    // Wait five seconds, then update the header on the main thread
    delay(5000L)
    withContext(Dispatchers.Main,
        EndUndoWindowCoroutine(activity, header, null) as suspend CoroutineScope.() -> Any?
    )
}
