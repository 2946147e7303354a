/*
 * Routes a click on a preferences row to a screen or dialog chosen by the actionId fixed at
 * construction; the clicked View is not read. Actions 0 to 3 and 5 start activities, while 4 and
 * any other value build an AlertDialog whose positive button hands off to
 * PreferencesDialogClickListener with its own action code.
 */
package app.ui

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import com.belvirio.dumbphonelauncher.R
import com.belvirio.dumbphonelauncher.menu.PreferencesActivity
import com.belvirio.dumbphonelauncher.menu.PreferencesFunctionalityActivity
import com.belvirio.dumbphonelauncher.menu.TextFontActivity
import com.belvirio.dumbphonelauncher.menu.TextSizeActivity
import com.belvirio.dumbphonelauncher.menu.ThemesActivity
import com.belvirio.dumbphonelauncher.welcome.WelcomeActivity
import app.launcher.DialogDismissListener

class PreferencesClickListener (
    val activity : PreferencesFunctionalityActivity,
    val actionId: Int
    ) : View.OnClickListener {
    override fun onClick(v: View) {
        when (actionId) {
            0 -> {
                val intent = Intent(
                    activity,
                    PreferencesActivity::class.java)
                activity.startActivity(intent)
                // Zero enter and exit animations make only this switch to PreferencesActivity
                // instant; the other started activities keep the default transition.
                activity.overridePendingTransition(0, 0)
            }
            1 -> {
                val intent = Intent(activity, TextSizeActivity::class.java)
                activity.startActivity(intent)
            }
            2 -> {
                val intent = Intent(activity, ThemesActivity::class.java)
                activity.startActivity(intent)
            }
            3 -> {
                val intent = Intent(activity, TextFontActivity::class.java)
                activity.startActivity(intent)
            }
            4 -> {
                // OK runs PreferencesDialogClickListener action 2, which empties the cache
                // directory, resets the AppsAdded count and relaunches the app.
                val builder = AlertDialog.Builder(activity)
                builder.setMessage(activity.getString(R.string.double_tap_for_help))
                    .setPositiveButton(
                        activity.getString(R.string.OK),
                        PreferencesDialogClickListener(activity, 2)
                    )
                    .setNegativeButton(
                        activity.getString(R.string.reset_cancel),
                        DialogDismissListener(10)
                    )
                    .setCancelable(true)
                val dialog = builder.create()
                // The show listener is attached before show() so it is in place when the dialog
                // first appears.
                dialog.setOnShowListener(FullScreenDialogListener(dialog, activity, 3))
                dialog.show()
            }
            5 -> {
                val intent = Intent(activity, WelcomeActivity::class.java)
                // With CLEAR_TOP and NEW_TASK, WelcomeActivity starts in a task of its own and any
                // activities above an existing instance are removed.
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                activity.startActivity(intent)
            }
            else -> {
                // Reached for any actionId outside 0 to 5, negative values included; OK here runs
                // PreferencesDialogClickListener action 4, which opens the hold-time picker.
                val builder = AlertDialog.Builder(activity)
                builder.setMessage(activity.getString(R.string.include_dialog_reset_apps))
                    .setCancelable(true)
                    .setPositiveButton(activity.getString(R.string.ok), PreferencesDialogClickListener(activity, 4))
                val dialog = builder.create()
                dialog.setOnShowListener(FullScreenDialogListener(dialog, activity, 9))
                dialog.show()
            }
        }
    }
}
