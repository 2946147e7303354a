/*
 * Launches the tapped slot's app through launchApp for every key and for either value of allowed.
 * Only a key among the six listed premium slots, with allowed false, adds a step: a debug log of
 * the attempt before the launch.
 */
package app.ui

import android.view.View

import com.belvirio.dumbphonelauncher.menu.MiddleMenuActivity

internal class LockedAppClickListener(
    private val activity: MiddleMenuActivity,
    private val appKey: String,
    private val allowed: Boolean,
) : View.OnClickListener {
        override fun onClick(v: View) {
            val premiumKeys = listOf("selected_app_7", "selected_app_8", "selected_app_9", "selected_app_10", "selected_app_11", "selected_app_12")
            if (premiumKeys.contains(appKey)) {
                if (!allowed) {
                    android.util.Log.d("MiddleMenuActivity", "Unauthorized tap attempt on $appKey")
                    activity.launchApp(appKey)
                } else {
                    activity.launchApp(appKey)
                }
            } else {
                activity.launchApp(appKey)
            }
        }
    }
