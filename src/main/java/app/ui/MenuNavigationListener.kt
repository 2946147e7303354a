/*
 * Routes taps on the settings screen's entries by action number: 0 usage stats, 1 help, 2 tips, 3
 * preferences, 4 back to the middle menu, any other value to the system settings. The first four
 * open a screen over the settings activity with a slide-in transition and leave the settings
 * activity on the back stack.
 */
package app.ui

import android.content.Intent
import android.provider.Settings
import android.view.View
import com.belvirio.dumbphonelauncher.R
import com.belvirio.dumbphonelauncher.menu.DumbphoneSettingsActivity
import com.belvirio.dumbphonelauncher.menu.HelpActivity
import com.belvirio.dumbphonelauncher.menu.MiddleMenuActivity
import com.belvirio.dumbphonelauncher.menu.PreferencesActivity
import com.belvirio.dumbphonelauncher.menu.TipsActivity
import com.belvirio.dumbphonelauncher.welcome.UsageStatsActivity

class MenuNavigationListener(
    private val activity: DumbphoneSettingsActivity,
    private val action: Int
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (action) {
            0 -> {
                activity.startActivity(Intent(activity, UsageStatsActivity::class.java))
                activity.overridePendingTransition(
                    R.anim.slide_in_right,
                    R.anim.nothing,
                )
            }
            1 -> {
                activity.startActivity(Intent(activity, HelpActivity::class.java))
                activity.overridePendingTransition(
                    R.anim.slide_in_right,
                    R.anim.nothing,
                )
            }
            2 -> {
                activity.startActivity(Intent(activity, TipsActivity::class.java))
                activity.overridePendingTransition(
                    R.anim.slide_in_right,
                    R.anim.nothing,
                )
            }
            3 -> {
                activity.startActivity(Intent(activity, PreferencesActivity::class.java))
                activity.overridePendingTransition(
                    R.anim.slide_in_right,
                    R.anim.nothing,
                )
            }
            // Returning to the middle menu uses no transition and finishes the settings screen, so
            // Back from the menu does not come back here.
            4 -> {
                activity.startActivity(Intent(activity, MiddleMenuActivity::class.java))
                activity.overridePendingTransition(0, 0)
                activity.finish()
            }
            else -> {
                // Opens the device settings with the default transition. The settings screen stays
                // open beneath it.
                activity.startActivity(Intent(Settings.ACTION_SETTINGS))
            }
        }
    }
}
