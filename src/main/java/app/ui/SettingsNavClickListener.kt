/*
 * Routes taps on the middle menu's navigation views, with variant choosing the route: 1 opens
 * settings, and any other value returns to the main activity through launchMainActivity. The
 * settings route reads three AppPrefs entries. timerExpiryTime decides whether a timer is still
 * running, and lastSettingPage names the settings page to reopen while it is. When set,
 * isFirstTimeDumbphoneSettings sends one visit to the usage stats screen.
 */
package app.ui

import android.content.Context
import android.content.Intent
import android.view.View

import com.belvirio.dumbphonelauncher.R
import com.belvirio.dumbphonelauncher.menu.DumbphoneSettingsActivity
import com.belvirio.dumbphonelauncher.menu.MiddleMenuActivity
import com.belvirio.dumbphonelauncher.menu.PreferencesAppearanceActivity
import com.belvirio.dumbphonelauncher.menu.TextFontActivity
import com.belvirio.dumbphonelauncher.menu.TextSizeActivity
import com.belvirio.dumbphonelauncher.menu.ThemesActivity
import com.belvirio.dumbphonelauncher.welcome.UsageStatsActivity

internal class SettingsNavClickListener(
    private val activity: MiddleMenuActivity,
    private val variant: Int,
) : View.OnClickListener {
        override fun onClick(v: View?) {
            when (variant) {
                0 -> {
                    activity.launchMainActivity()
                }
                1 -> {
                    val prefs = activity.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
                    val expiryTime = activity.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).getLong("timerExpiryTime", 0)
                    // While the timer runs, reopen the last settings page
                    if (System.currentTimeMillis() < expiryTime) {
                        val lastSettingPage = activity.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).getString("lastSettingPage", "ThemesActivity") ?: "ThemesActivity"
                        // Unknown names and the stored SquaresActivity both map to the appearance
                        // preferences; a missing entry defaults to the themes page.
                        val nextActivity = when (lastSettingPage) {
                            "TextSizeActivity" -> Intent(activity, TextSizeActivity::class.java)
                            "SquaresActivity" -> Intent(activity, PreferencesAppearanceActivity::class.java)
                            "TextFontActivity" -> Intent(activity, TextFontActivity::class.java)
                            "ThemesActivity" -> Intent(activity, ThemesActivity::class.java)
                            else -> Intent(activity, PreferencesAppearanceActivity::class.java)
                        }
                        activity.startActivity(nextActivity)
                        activity.overridePendingTransition(R.anim.slide_up, R.anim.fade_down)
                    } else {
                        val prefsAppPrefs = prefs
                        if (prefsAppPrefs.getBoolean("isFirstTimeDumbphoneSettings", false)) {
                            // The flag is cleared before navigating, so only the first such tap
                            // reaches the usage stats screen and later ones open
                            // DumbphoneSettingsActivity.
                            prefsAppPrefs.edit().putBoolean("isFirstTimeDumbphoneSettings", false).apply()
                            activity.startActivity(Intent(activity, UsageStatsActivity::class.java))
                            activity.overridePendingTransition(R.anim.slide_up, R.anim.fade_down)
                        } else {
                            activity.startActivity(Intent(activity, DumbphoneSettingsActivity::class.java))
                            activity.overridePendingTransition(R.anim.slide_up, R.anim.fade_down)
                        }
                    }
                }
                else -> {
                    activity.launchMainActivity()
                }
            }
        }
    }
