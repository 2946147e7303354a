/*
 * Opens a settings screen on click: modes 0 to 3 launch the system location, accessibility, data
 * usage and privacy settings, and any other mode switches to DumbphoneSettingsActivity.
 */
package app.ui

import android.content.Intent
import android.provider.Settings
import android.view.View
import com.belvirio.dumbphonelauncher.menu.DumbSettingsActivity
import com.belvirio.dumbphonelauncher.menu.DumbphoneSettingsActivity

/** Click handlers of DumbSettingsActivity; mode picks the settings screen to open. */
class SettingsClickListener(val activity: DumbSettingsActivity, val mode: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (mode) {
0 -> activity.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
1 -> activity.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
2 -> activity.startActivity(Intent(Settings.ACTION_DATA_USAGE_SETTINGS))
3 -> activity.startActivity(Intent(Settings.ACTION_PRIVACY_SETTINGS))
else -> {
    activity.startActivity(Intent(activity, DumbphoneSettingsActivity::class.java))
    // Passing 0, 0 removes the transition animations, and finish then drops DumbSettingsActivity
    // from the back stack.
    activity.overridePendingTransition(0, 0)
    activity.finish()
}
}

    }
}
