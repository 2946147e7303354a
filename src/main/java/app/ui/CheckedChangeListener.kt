/*
 * Reacts to a toggled switch on PreferencesAppearanceActivity, and kind chooses where the new
 * checked state is stored. Kind 2 saves BatteryDotEnabled to globalPrefs and then shows a
 * cancelable message dialog whose text and show listener depend on the state. Kind 1 saves
 * TextSizeIsLarge to globalPrefs. Kind 0 saves ImmersiveModeEnabled to prefs and reapplies
 * immersive mode at once. Other kinds do nothing.
 */
package app.ui

import android.app.AlertDialog
import android.view.KeyEvent
import android.widget.CompoundButton
import androidx.core.content.edit
import app.tasks.ActivityHelper
import com.belvirio.dumbphonelauncher.R
import com.belvirio.dumbphonelauncher.menu.PreferencesAppearanceActivity

/**
 * kinds 0, 1 and 2 need target to be a PreferencesAppearanceActivity.
 */
class CheckedChangeListener(val target: KeyEvent.Callback, val kind: Int) :
    CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        when (kind) {
            2 -> {
                val activity = target as PreferencesAppearanceActivity
                // The value is written before the dialog is built, so it stays saved whether the
                // dialog is later cancelled or not.
                activity.globalPrefs.edit {
                    putBoolean("BatteryDotEnabled", isChecked)
                }

                if (isChecked) {
                    val builder = AlertDialog.Builder(activity)
                    builder.setMessage(
                        activity.getString(R.string.battery_dot_enabled_message)
                    )
                        .setCancelable(true)

                    val dialog = builder.create()

                    // When enabled, the show listener gets kind 2. The disabled branch below
                    // differs only in its message and in passing kind 1.
                    dialog.setOnShowListener(
                        AppearanceDialogShowListener(dialog, activity, 2)
                    )
                    dialog.setOnCancelListener(
                        DialogCancelListener(1)
                    )
                    dialog.show()
                } else {
                    val builder = AlertDialog.Builder(activity)
                    builder.setMessage(
                        activity.getString(R.string.battery_dot_disabled_message)
                    )
                        .setCancelable(true)

                    val dialog = builder.create()

                    dialog.setOnShowListener(
                        AppearanceDialogShowListener(dialog, activity, 1)
                    )
                    dialog.setOnCancelListener(
                        DialogCancelListener(1)
                    )
                    dialog.show()
                }
            }

            1 -> {
                val activity = target as PreferencesAppearanceActivity
                // The write is applied asynchronously, and nothing else happens here, so any
                // visible effect depends on code that reads TextSizeIsLarge.
                activity.globalPrefs.edit {
                    putBoolean("TextSizeIsLarge", isChecked)
                }
            }

            0 -> {
                val activity = target as PreferencesAppearanceActivity
                // Stored in prefs, not globalPrefs, and written before applyImmersiveMode is
                // called.
                activity.prefs.edit {
                    putBoolean("ImmersiveModeEnabled", isChecked)
                }

                ActivityHelper.applyImmersiveMode(activity)
            }
        }
    }
}
