/*
 * Handles a menu tap in one of two ways chosen by mode: 0 shows a cancelable reset confirmation
 * dialog, and any other value opens the notification filter screen. The dialog's styling is
 * applied by DialogShowListener once it is shown.
 */
package app.notification

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import com.belvirio.dumbphonelauncher.R
import com.belvirio.dumbphonelauncher.notification.NotificationFilterActivity
import com.belvirio.dumbphonelauncher.notification.SelectNotificationFilterActivity

class FilterMenuClickListener(
    val activity: SelectNotificationFilterActivity,
    val mode: Int
) : View.OnClickListener {

    override fun onClick(v: View?) {
        when (mode) {
            0 -> {
                val context = activity
                val message = context.getString(R.string.confirm_reset_message)
                val builder = AlertDialog.Builder(context)
                builder.setMessage(message).setCancelable(true)
                val dialog = builder.create()
                // The show listener is set before show() so it runs when the dialog first appears.
                dialog.setOnShowListener(DialogShowListener(dialog, context, 1))
                dialog.show()
            }

            else -> {
                val context = activity
                val intent = Intent(context, NotificationFilterActivity::class.java as Class<*>)
                // Zero animations are requested both before and after startActivity so the switch
                // shows no transition.
                context.overridePendingTransition(0, 0)
                context.startActivity(intent)
                context.overridePendingTransition(0, 0)
            }
        }
    }
}
