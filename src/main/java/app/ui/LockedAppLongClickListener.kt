/*
 * Opens the app picker for a slot on long press, passing appKey as an extra. It launches through
 * the activity's resultLauncher so that the pick comes back to that activity. For the six listed
 * premium slots the picker opens only when allowed is true; otherwise the press is just logged.
 */
package app.ui

import android.content.Intent
import android.view.View

import com.belvirio.dumbphonelauncher.applisting.SelectAppDrawerActivity
import com.belvirio.dumbphonelauncher.menu.MiddleMenuActivity

internal class LockedAppLongClickListener(
    private val activity: MiddleMenuActivity,
    private val appKey: String,
    private val allowed: Boolean,
) : View.OnLongClickListener {
        override fun onLongClick(v: View?): Boolean {
            val intent = Intent(activity, SelectAppDrawerActivity::class.java).apply {
                putExtra("appKey", appKey)
            }
            val premiumKeys = listOf("selected_app_7", "selected_app_8", "selected_app_9", "selected_app_10", "selected_app_11", "selected_app_12")
            if (premiumKeys.contains(appKey)) {
                if (!allowed) {
                    android.util.Log.d("MiddleMenuActivity", "Unauthorized long press attempt on $appKey")
                } else {
                    activity.resultLauncher.launch(intent)
                }
            } else {
                activity.resultLauncher.launch(intent)
            }
            // Returning true consumes the long press on every path, including the logged one.
            return true
        }
    }
