/*
 * Handles cancellation of MainActivity dialogs: kind 0 opens the system home-app settings and
 * clears the activity's dialog-showing flag, while any other kind sets themeApplied to false and
 * then calls applyThemeIfChanged.
 */
package app.ui

import android.content.DialogInterface
import android.content.Intent
import com.belvirio.dumbphonelauncher.menu.MainActivity

class MainCancelListener(
    private val activity: MainActivity,
    private val kind: Int
) : DialogInterface.OnCancelListener {

    override fun onCancel(dialog: DialogInterface) {
        when (kind) {
            0 -> run {
                activity.startActivity(Intent("android.settings.HOME_SETTINGS"))
                dialog.dismiss()
                activity.homeSettingsDialogShowing = false
            }
            else -> {
                activity.themeApplied = false
                activity.applyThemeIfChanged()
            }
        }
    }
}
