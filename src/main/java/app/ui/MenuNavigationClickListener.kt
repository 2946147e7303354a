/*
 * Moves from SecondMiddleMenuActivity to the next menu screen. Modes 0 and any unlisted mode open
 * MiddleMenuActivity with no transition animation; mode 1 slides in ThirdMiddleMenuActivity. The
 * current activity is not finished, so it stays on the back stack.
 */
package app.ui

import android.content.Intent
import android.view.View
import com.belvirio.dumbphonelauncher.R
import com.belvirio.dumbphonelauncher.menu.MiddleMenuActivity
import com.belvirio.dumbphonelauncher.menu.SecondMiddleMenuActivity
import com.belvirio.dumbphonelauncher.menu.ThirdMiddleMenuActivity

class MenuNavigationClickListener(
    private val activity: SecondMiddleMenuActivity,
    private val mode: Int
) : View.OnClickListener {
    override fun onClick(view: View?) {
        when (mode) {
            0 -> {
                activity.startActivity(Intent(activity, MiddleMenuActivity::class.java))
                // Passing 0 for both animations turns off the enter and exit transition.
                activity.overridePendingTransition(0, 0)
            }
            1 -> {
                activity.startActivity(Intent(activity, ThirdMiddleMenuActivity::class.java))
                activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
            }
            else -> {
                activity.startActivity(Intent(activity, MiddleMenuActivity::class.java))
                activity.overridePendingTransition(0, 0)
            }
        }
    }
}
