/*
 * Handles a tap on one app slot of the middle menu and picks one outcome in a fixed order. While
 * that slot's timer runs, it shows a toast. When the slot holds an app, it launches it through
 * launchApp. For an empty slot, it shows either a premium toast or an add-app prompt. appKey
 * serves both as the timerRunning map key and as the slot name checked against the six premium
 * slots.
 */
package app.ui

import android.content.SharedPreferences
import android.view.View
import android.widget.Toast

import com.belvirio.dumbphonelauncher.R
import com.belvirio.dumbphonelauncher.menu.MiddleMenuActivity

internal class AppTapListener(
    private val activity: MiddleMenuActivity,
    private val appKey: String,
    private val iconName: String,
    private val prefs: SharedPreferences,
) : View.OnClickListener {
        override fun onClick(v: View) {
            // A key absent from the map counts as no running timer, so the tap falls through to
            // the slot checks.
            val isTimerRunning = activity.timerRunning.getOrDefault(appKey, false)
            if (isTimerRunning) {
                Toast.makeText(
                    activity.applicationContext,
                    activity.getString(R.string.timer_running_toast_message),
                    Toast.LENGTH_SHORT
                ).show()
            } else if (iconName.isNotBlank() && iconName != "NO_ICON") {
                activity.launchApp(appKey)
            } else {
                // Empty slot: slots 7-12 need the full unlock
                val hasUnlockedAll = prefs.getBoolean("hasAllApps", false)
                val premiumKeys = listOf("selected_app_7", "selected_app_8", "selected_app_9", "selected_app_10", "selected_app_11", "selected_app_12")
                // For example, an empty selected_app_8 without the hasAllApps flag gets the
                // premium toast, while an empty selected_app_3 gets the add-app prompt; a missing
                // flag reads as false.
                if (premiumKeys.contains(appKey) && !hasUnlockedAll) {
                    val toastMessage = activity.getString(R.string.this_option_is_premium)
                    Toast.makeText(activity.applicationContext, toastMessage, Toast.LENGTH_SHORT).show()
                } else {
                    val toastMessage = activity.getString(R.string.add_app_prompt)
                    Toast.makeText(activity.applicationContext, toastMessage, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
