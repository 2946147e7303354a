/*
 * Turns dialog button clicks into actions chosen by the mode given at construction; target holds
 * the object that mode works on. Each branch casts target to the type it expects, so a mode paired
 * with a different target type throws ClassCastException on click. Five of the seven branches open
 * another screen or a system settings page. Mode 3 lets a paused SSL load go on, and mode 5 only
 * records a preference.
 */
package app.ui

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings
import android.webkit.SslErrorHandler
import androidx.core.content.edit
import androidx.core.net.toUri
import com.belvirio.dumbphonelauncher.menu.SecondMiddleMenuActivity
import com.belvirio.dumbphonelauncher.menu.TextFontActivity
import com.belvirio.dumbphonelauncher.notification.NotificationFilterActivity
import com.belvirio.dumbphonelauncher.notification.SelectNotificationFilterActivity
import com.belvirio.dumbphonelauncher.other.SupportActivity1
import com.belvirio.dumbphonelauncher.welcome.PurchaseOptionsActivity

/**
 * Any mode outside 0 to 5 falls to the last branch, which expects a PurchaseOptionsActivity as
 * target.
 */
class DialogActionListener(val mode: Int, val target: Any?) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        when (mode) {
            0 -> {
                val builder = target as AlertDialog.Builder
                val intent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
                // The package URI opens the write-settings page at this app's own entry. The
                // context comes from the builder because in this mode target is the dialog
                // builder.
                intent.data = "package:${builder.context.packageName}".toUri()
                builder.context.startActivity(intent)
                dialog.dismiss()
            }
            1 -> {
                val activity = target as SecondMiddleMenuActivity
                activity.startActivity(Intent(activity, PurchaseOptionsActivity::class.java))
                // Finishing the caller means Back from the purchase screen does not return to this
                // menu.
                activity.finish()
            }
            2 -> {
                val activity = target as TextFontActivity
                activity.startActivity(Intent(activity, PurchaseOptionsActivity::class.java))
                activity.finish()
                dialog.dismiss()
            }
            3 -> {
                 (target as SslErrorHandler?)?.proceed()
                 dialog.dismiss()
            }
            4 -> {
                val activity = target as NotificationFilterActivity
                val intent = Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
                activity.startActivity(intent)
                dialog.dismiss()
            }
            5 -> {
                val activity = target as SelectNotificationFilterActivity
                activity.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit {
                    // PreferencesSwitchListener mode 0 reads this same key to decide the
                    // firstTimeSetup extra, so clearing it here makes that flow treat the next
                    // enable as not the first.
                    putBoolean("isFirstNotificationFilterSetup", false)
                }
                dialog.dismiss()
            }
            else -> {
                val activity = target as PurchaseOptionsActivity
                dialog.dismiss() // Dismiss the current dialog
                activity.startActivity(Intent(activity, SupportActivity1::class.java))
            }
        }
    }
}
