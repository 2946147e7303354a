/*
 * Handles two separate buttons chosen by kind: kind 0 on PreferencesActivity shows the upgrade
 * status dialog, and any other kind leaves SelectNotificationFilterActivity. The enabled flag,
 * fixed at construction, either suppresses the kind 0 dialog or decides whether leaving also opens
 * MainActivity.
 */
package app.ui

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.view.View
import com.belvirio.dumbphonelauncher.menu.MainActivity
import com.belvirio.dumbphonelauncher.menu.PreferencesActivity
import com.belvirio.dumbphonelauncher.notification.SelectNotificationFilterActivity

class UpgradeClickListener(
    private val enabled: Boolean,
    private val host: BaseThemedActivity,
    private val kind: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (kind) {
            0 -> {
                // The cast runs before the enabled check, so the host must be a
                // PreferencesActivity even when enabled is false.
                val host = host as PreferencesActivity
                if (!enabled) return
                run {
                    val builder = AlertDialog.Builder(host)
                    // An absent hasPurchased key counts as not upgraded.
                    val isUpgraded = host.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).getBoolean("hasPurchased", false)
                    val message = if (isUpgraded) {
                        "You have the full version of Dumbphone with all features."
                    } else {
                        "Dumbphone is free to download and use, but some extra functionality can be activated by upgrading – this supports development.\n\nYour support status: Not upgraded"
                    }
                    builder.setMessage(message)
                    // Only the "not upgraded" message offers the upgrade prompt on cancel
                    if (message.startsWith("Dumbphone is free")) {
                        builder.setOnCancelListener(HostDialogCancelListener(host, 0))
                    }
                    builder.setCancelable(true)
                    val dialog = builder.create()
                    // Show listener kind 1 is attached before show() so that it runs when this
                    // dialog appears.
                    dialog.setOnShowListener(StatusBarHidingDialogListener(dialog, host, 1))
                    dialog.show()
                }
            }
            else -> {
                val activity = host as SelectNotificationFilterActivity
                // Both paths finish this activity; only the enabled path starts MainActivity
                // first.
                if (enabled) {
                    val intent = Intent(activity, MainActivity::class.java)
                    activity.startActivity(intent)
                    activity.finish()
                } else {
                    activity.finish()
                }
            }
        }
    }
}
