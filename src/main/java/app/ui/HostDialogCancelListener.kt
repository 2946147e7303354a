/*
 * Reacts to a cancelled dialog (back press or outside tap) according to kind, first casting the
 * stored host to the activity type that kind expects. Kind 0 follows up with an upgrade prompt,
 * kinds 2 and 3 head back toward the main screen, kind 1 unchecks a brightness switch, and any
 * other kind closes the usage-stats screen. A host of the wrong type for its kind makes the `as`
 * cast throw ClassCastException.
 */
package app.ui

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import com.belvirio.dumbphonelauncher.menu.MainActivity
import com.belvirio.dumbphonelauncher.menu.PreferencesActivity
import com.belvirio.dumbphonelauncher.menu.PreferencesFunctionalityActivity
import com.belvirio.dumbphonelauncher.menu.SecondMiddleMenuActivity
import com.belvirio.dumbphonelauncher.menu.ThemesActivity
import com.belvirio.dumbphonelauncher.welcome.UsageStatsActivity

class HostDialogCancelListener(
    private val host: BaseThemedActivity,
    private val kind: Int
) : DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface?) {
        when (kind) {
            0 -> {
                val host = host as PreferencesActivity
                val builder = AlertDialog.Builder(host)
                host.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
                    .getBoolean("hasPurchased", false)
                val message = "Upgrade now and support development?"
                builder.setMessage(message)
                // The prompt has only a positive button and stays cancelable. UpgradeClickListener
                // attaches kind 0 to its not-upgraded dialog, so cancelling that dialog leads
                // here.
                builder.setPositiveButton("Upgrade now", PreferencesMenuDialogClickListener(host, 0))
                builder.setCancelable(true)
                val dialog = builder.create()
                dialog.setOnShowListener(StatusBarHidingDialogListener(dialog, host, 0))
                dialog.show()
            }
            1 -> {
                val host = host as PreferencesFunctionalityActivity
                host.switchBrightness.isChecked = false
            }
            2 -> {
                val host = host as SecondMiddleMenuActivity
                val intent = Intent(host, MainActivity::class.java)
                // NEW_TASK with CLEAR_TOP brings an existing MainActivity forward and clears what
                // sits above it; finishing the host keeps it off the back stack.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                host.startActivity(intent)
                host.finish()
            }
            3 -> {
                val host = host as ThemesActivity
                host.returnToMainWithTimer()
            }
            else -> {
                val host = host as UsageStatsActivity
                host.finish()
            }
        }
    }
}
