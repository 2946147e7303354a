/*
 * Sends a click on a FourthMiddleMenuActivity view on to ThirdMiddleMenuActivity, started from the
 * clicked screen's own context.
 */
package app.ui

import android.content.Intent
import android.view.View
import com.belvirio.dumbphonelauncher.menu.FourthMiddleMenuActivity
import com.belvirio.dumbphonelauncher.menu.ThirdMiddleMenuActivity

/**
 * Both action values open ThirdMiddleMenuActivity without a transition animation. The current
 * screen is not finished.
 */
class FourthMenuClickListener(
    private val activity: FourthMiddleMenuActivity,
    private val action: Int
) : View.OnClickListener {
    override fun onClick(view: View) {
        // Both branches run the same two calls, so action changes nothing.
        when (action) {
            0 -> {
                activity.startActivity(Intent(activity, ThirdMiddleMenuActivity::class.java))
                // overridePendingTransition has to come right after startActivity to drop the
                // animation for this switch.
                activity.overridePendingTransition(0, 0)
            }
            else -> {
                activity.startActivity(Intent(activity, ThirdMiddleMenuActivity::class.java))
                activity.overridePendingTransition(0, 0)
            }
        }
    }
}
