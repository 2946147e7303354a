/*
 * Handles clicks, with the behavior chosen by kind. For kind 0 the payload is a
 * NotificationViewHolder, and the notification at position is read from its adapter. When both the
 * adapter's enabled flag and the AppTimerEnabled preference are true, the timer-selection screen
 * opens for that notification's package. Otherwise the package's own launch intent is started. A
 * successful launch marks the notification opened in storage and in memory and refreshes that row.
 * Any other kind treats the payload as a NotificationAdapter and removes the item at position.
 */
package app.notification

import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.View
import android.widget.Toast
import com.belvirio.dumbphonelauncher.R
import com.belvirio.dumbphonelauncher.apptimer.SelectAppTimerActivity
import com.belvirio.dumbphonelauncher.notification.NotificationFilterActivity

class ItemClickListener(val position: Int, val kind: Int, val payload: Any) :
    View.OnClickListener {

    override fun onClick(v: View?) {
        when (kind) {
        0 -> {
            val outer = payload as NotificationViewHolder
            val adapter_ = outer.adapter
            val notifications = adapter_.notifications
            val notificationFilterActivity: NotificationFilterActivity = adapter_.activity
            // position is fixed when the listener is built, so it must still match the adapter's
            // list when the click arrives.
            val notification: AppNotification = notifications[position]
            try {
                val sharedPreferences = notificationFilterActivity.getSharedPreferences(
                    "AppPrefs",
                    Context.MODE_PRIVATE
                )
                val appTimerEnabled = sharedPreferences.getBoolean("AppTimerEnabled", false)
                val enabled = adapter_.enabled
                val notifier1 = adapter_
                if (enabled && appTimerEnabled) {
                    val intent = Intent(notificationFilterActivity, SelectAppTimerActivity::class.java)
                    intent.putExtra("packageName", notification.packageName)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

                    NotificationStorage.markNotificationOpened(notificationFilterActivity, notification.id)
                    notification.isOpened = true

                    // A range of one starting at position redraws only this row, so position 3
                    // refreshes row 3 alone.
                    notifier1.notifyItemRangeChanged(
                        position,
                        1
                    )
                    notificationFilterActivity.startActivity(intent)
                    // Returning here keeps the app itself from also being launched.
                    return
                }

// Open the app
                val packageManager = notificationFilterActivity.packageManager

                // With no launch intent for the package, the also block is skipped and the
                // not-found toast below is shown.
                packageManager.getLaunchIntentForPackage(notification.packageName)?.apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }?.also {
                    notificationFilterActivity.startActivity(it)
                    NotificationStorage.markNotificationOpened(notificationFilterActivity, notification.id)
                    notification.isOpened = true
notifier1.notifyItemRangeChanged(
    position,
    1
)
                    return
                }
                Toast.makeText(notificationFilterActivity, notificationFilterActivity.getString(R.string.app_not_found), Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                // Any exception, for example from starting the activity, is reported with a toast
                // and logged instead of escaping the click.
                Toast.makeText(notificationFilterActivity, notificationFilterActivity.getString(R.string.open_app_failed), Toast.LENGTH_SHORT).show()
                Log.e("NotificationsAdapter", "Failed to open app: ${notification.packageName}", e)
            }
        }
        else -> {
            val adapter = payload as NotificationAdapter
            adapter.removeNotification(position)
        }
    }
    }
}
