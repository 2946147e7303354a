package app.callbacks

import android.app.AlertDialog
import app.menu.ActionableItem
import app.menu.DialogFullscreenListener
import app.menu.TipsExpandableAdapter
import com.belvirio.dumbphonelauncher.R
import com.belvirio.dumbphonelauncher.apptimer.BlockingService
import com.belvirio.dumbphonelauncher.menu.PayActivity
import com.belvirio.dumbphonelauncher.notification.NotificationFilterActivity
import com.belvirio.dumbphonelauncher.other.SupportActivity
import com.belvirio.dumbphonelauncher.other.SupportActivity1

/**
 * kind picks the step, and target must be the type that kind casts to: 6 BlockingService, 7
 * PayActivity, 8 NotificationFilterActivity, 9 TipsExpandableAdapter (extra: the held item), 10 SupportActivity, 11
 * SupportActivity1.
 */
class RemoveOverlayRunnable(private val kind: Int, private val target: Any, private val extra: Any? = null) : Runnable {
    override fun run() {
        when (kind) {
            6 -> {
                // The block screen's time is up: take the overlay off the screen.
                (target as BlockingService).removeOverlay()
            }
            7 -> {
                // A support purchase went through: thank the user.
                (target as PayActivity).showSupportDialog()
            }
            8 -> {
                // Refreshes the list once the notifications have loaded, as onCreate does.
                val activity = target as NotificationFilterActivity
                activity.adapter.notifyDataSetChanged()
                activity.updateEmptyState()
            }
            9 -> {
                // The tip button (extra, its item) was held for the full 20 s: run its action. A
                // release before that collapses the adapter and cancels this runnable.
                val adapter = target as TipsExpandableAdapter
                if (adapter.expanded) {
                    (extra as ActionableItem).action?.invoke()
                }
            }
            10 -> {
                (target as SupportActivity).showSupportDialog()
            }
            11 -> {
                // SupportActivity1 has no thank-you dialog of its own; this is the "support
                // active" message its status button shows.
                val activity = target as SupportActivity1
                val dialog = AlertDialog.Builder(activity)
                    .setMessage(activity.getString(R.string.support_user_active))
                    .setCancelable(true)
                    .create()
                dialog.setOnShowListener(DialogFullscreenListener(dialog, activity, 0))
                dialog.show()
            }
        }
    }
}
