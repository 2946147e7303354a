package app.purchase

import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings
import com.belvirio.dumbphonelauncher.welcome.UsageStatsActivity

/**
 * Buttons of the usage-access dialog. kind 0 opens the system usage-access settings, any other
 * kind only closes the report.
 */
class DialogButtonListener(private val activity: UsageStatsActivity, private val kind: Int) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (kind) {
            0 -> {
                dialog?.dismiss()
                activity.startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS))
                // Without access the report set up none of its views, so it is closed. It loads
                // the stats when it is opened again after access was granted.
                activity.finish()
            }
            else -> {
                dialog?.dismiss()
                activity.finish()
            }
        }
    }
}
