/*
 * Handles clicks on the preferences menu entries, and the mode given at construction picks the
 * action. Mode 0 opens the appearance settings and mode 1 the functionality settings. Mode 2 shows
 * a rating prompt. Any other value returns to the Dumbphone settings screen and finishes this
 * activity.
 */
package app.ui

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import com.belvirio.dumbphonelauncher.R
import com.belvirio.dumbphonelauncher.menu.DumbphoneSettingsActivity
import com.belvirio.dumbphonelauncher.menu.PreferencesActivity
import com.belvirio.dumbphonelauncher.menu.PreferencesAppearanceActivity
import com.belvirio.dumbphonelauncher.menu.PreferencesFunctionalityActivity

class PreferencesMenuClickListener(private val activity: PreferencesActivity, private val mode: Int) : View.OnClickListener {

    override fun onClick(view: View) {
        when (mode) {
            0 -> {
                // Start PreferencesAppearanceActivity
                activity.startActivity(Intent(activity, PreferencesAppearanceActivity::class.java))
                // Called right after startActivity so the slide animation applies to this
                // transition.
                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
            }
            1 -> {
                // Start PreferencesFunctionalityActivity
                activity.startActivity(Intent(activity, PreferencesFunctionalityActivity::class.java))
                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
            }
            2 -> {
                // Show rating dialog
                val rateDialogBuilder = AlertDialog.Builder(activity)
                rateDialogBuilder.setMessage("Hopefully your phone habits have improved with Dumbphone! Give a rating to help others discover it.")
                // Both buttons lead to PreferencesMenuDialogClickListener, mode 1 to rate and mode
                // 2 to decline, and both mark the review prompt as handled.
                rateDialogBuilder.setPositiveButton("Give rating", PreferencesMenuDialogClickListener(activity, 1))
                rateDialogBuilder.setNegativeButton(activity.getString(R.string.dialog_cancel), PreferencesMenuDialogClickListener(activity, 2))
                // Cancelling with back or an outside touch runs neither button listener, so
                // nothing is recorded then.
                rateDialogBuilder.setCancelable(true)

                val rateDialog = rateDialogBuilder.create()
                // Once shown, the dialog gets a hidden status bar and a message recolored to the
                // theme's contrast color.
                rateDialog.setOnShowListener(StatusBarHidingDialogListener(rateDialog, activity, 2))
                rateDialog.show()
            }
            else -> {
                // Go back to the Dumbphone settings screen
                activity.startActivity(Intent(activity, DumbphoneSettingsActivity::class.java))
                // Zero for both resources turns off the transition animation.
                activity.overridePendingTransition(0, 0)
                // Finishing removes this screen, so going back does not return to it.
                activity.finish()
            }
        }
    }
}
