/*
 * Runs one of several UI steps for the preferences screen, chosen by mode, reading and writing
 * fields of the activity it was built with. The modes cover the hold-to-disable flow for the app
 * timer switch, syncing that switch with the accessibility service state, a plain refresh, and
 * syncing the brightness switch and its stored flag with the write-settings grant.
 */
package app.ui

import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.core.content.edit
import com.belvirio.dumbphonelauncher.R
import com.belvirio.dumbphonelauncher.menu.PreferencesFunctionalityActivity

class PreferenceToggleTask(val activity: PreferencesFunctionalityActivity, val mode: Int) : Runnable {
    override fun run() {
        when (mode) {
            0 -> {
                // Appends to the current label, so running this mode twice adds the suffix twice.
                activity.switchAppTimer.text = activity.switchAppTimer.text.toString() + " (Holding)"
            }
            1 -> {
                // All three conditions must still hold when this runs, so releasing the switch or
                // unchecking it beforehand leaves the app timer enabled.
                if (activity.isHolding && activity.appTimerWasChecked && activity.switchAppTimer.isChecked) {
                    activity.switchAppTimer.isChecked = false
                    activity.setAppTimerEnabled(false)
                    activity.appTimerWasChecked = false
                    Toast.makeText(activity.applicationContext, activity.getString(R.string.app_blocking_disabled_hold), Toast.LENGTH_LONG)
                        .show()
                    Log.i("AppTimerSwitch", "App Blocking disabled after 20 seconds hold")
                }
            }
            2 -> {
                activity.refreshSwitchStates()
                if (activity.isAccessibilityServiceEnabled()) {
                    activity.switchAppTimer.isChecked = true
                    activity.setAppTimerEnabled(true)
                } else {
                    // When the service is off only the switch is cleared; setAppTimerEnabled is
                    // not called.
                    activity.switchAppTimer.isChecked = false
                }
            }
            3 -> {
                activity.refreshSwitchStates()
            }
            else -> {
                // canWrite reports whether the app holds the write-settings grant, and the stored
                // flag simply mirrors it.
                val isEnabled = Settings.System.canWrite(activity)
                activity.switchBrightness.isChecked = isEnabled
                if (isEnabled) { activity.globalPrefs.edit { putBoolean("BrightnessControlEnabled", true) } }
                else { activity.globalPrefs.edit { putBoolean("BrightnessControlEnabled", false) } }
                // The refresh runs after the preference write, so it reads the updated flag.
                activity.refreshSwitchStates()
            }
        }
    }
}
