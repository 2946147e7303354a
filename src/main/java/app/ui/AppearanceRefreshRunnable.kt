/*
 * Calls refreshSettings on the given PreferencesAppearanceActivity whatever kind is. For kinds
 * other than 0 and 1, it first calls Settings.System.canWrite and does not use the result.
 */
package app.ui

import android.provider.Settings
import com.belvirio.dumbphonelauncher.menu.PreferencesAppearanceActivity

class AppearanceRefreshRunnable(val activity: PreferencesAppearanceActivity,
                                val kind: Int) :
    Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                activity.refreshSettings()
            }

            1 -> {
                activity.refreshSettings()
            }

            else -> {
                Settings.System.canWrite(activity)
                activity.refreshSettings()
            }
        }
    }
}
