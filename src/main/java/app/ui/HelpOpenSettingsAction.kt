package app.ui

import android.content.Intent
import android.provider.Settings
import android.widget.Toast
import com.belvirio.dumbphonelauncher.menu.HelpActivity

/**
 * Used as a function value. Mode 0 opens system Settings and any other mode opens date and time
 * settings.
 */
class HelpOpenSettingsAction(private val activity: HelpActivity, private val mode: Int) : () -> Unit {

    @Override
    override fun invoke() {
        when (mode) {
            0 -> {

                val intent = Intent(Settings.ACTION_SETTINGS)

                // Check if the intent can be resolved on this device
                if (intent.resolveActivity(activity.packageManager) != null) {
                    activity.startActivity(intent)
                } else {
                    // If the intent can't be resolved, informing the user to navigate manually
                    Toast.makeText(activity.applicationContext, "Unable to open Settings. Please navigate manually to Settings", Toast.LENGTH_LONG).show()
                }
            }
            else -> {
                // Opening the Date & Time adjustment activity
                val dateTimeIntent = Intent(Settings.ACTION_DATE_SETTINGS)
                // This branch has no resolveActivity check, so startActivity throws
                // ActivityNotFoundException if nothing handles the intent.
                activity.startActivity(dateTimeIntent)
            }
        }
    }
}
