/*
 * Handles a click on one of two navigation buttons of the app list, but acts only once the list is
 * ready: the recycler view and adapter exist and at least one app is loaded. Kind 0 goes to the
 * main screen with a slide animation, and any other kind opens the notification filter screen with
 * no animation. While the list is still loading, a toast asks the user to wait and nothing is
 * started.
 */
package app.launcher

import android.content.Intent
import android.view.View
import android.widget.Toast
import com.belvirio.dumbphonelauncher.R
import com.belvirio.dumbphonelauncher.applisting.AppListActivity
import com.belvirio.dumbphonelauncher.menu.MainActivity
import com.belvirio.dumbphonelauncher.notification.NotificationFilterActivity

internal class NavigationClickListener(
    private val activity: AppListActivity,
    private val kind: Int
) : View.OnClickListener {
    override fun onClick(view: View) = when (kind) {
        0 -> {
            val isActive = AppListActivity.isActive
            if (activity.recyclerView != null
                && activity.adapter != null
                && activity.allApps.isNotEmpty()
            ) {
                val intent = Intent(activity, MainActivity::class.java)
                // CLEAR_TOP with SINGLE_TOP returns to an existing main screen in the task, closes
                // the screens above it and delivers the intent to that screen instead of
                // recreating it.
                intent.setFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
                            or Intent.FLAG_ACTIVITY_SINGLE_TOP
                )
                activity.startActivity(intent)
                activity.overridePendingTransition(
                    R.anim.slide_in_left,
                    R.anim.slide_out_right
                )
            } else {
                Toast.makeText(
                    activity.applicationContext,
                    activity.getString(R.string.app_list_loading_wait),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
        else -> {
            val isActive = AppListActivity.isActive
            if (activity.recyclerView != null
                && activity.adapter != null
                && activity.allApps.isNotEmpty()
            ) {
                activity.startActivity(
                    Intent(activity, NotificationFilterActivity::class.java)
                )
                // Passing 0 for both animations opens the screen with no transition.
                activity.overridePendingTransition(0, 0)
            } else {
                Toast.makeText(
                    activity.applicationContext,
                    activity.getString(R.string.app_list_loading_wait_filter),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }
}
