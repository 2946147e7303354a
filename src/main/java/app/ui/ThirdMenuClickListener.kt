/*
 * Returns from ThirdMiddleMenuActivity to SecondMiddleMenuActivity; every mode starts the same
 * activity with transition animations turned off, and the current screen is left on the back
 * stack.
 */
package app.ui

import android.content.Intent
import android.view.View
import com.belvirio.dumbphonelauncher.menu.SecondMiddleMenuActivity
import com.belvirio.dumbphonelauncher.menu.ThirdMiddleMenuActivity

class ThirdMenuClickListener(private val activity: ThirdMiddleMenuActivity, private val mode: Int) : View.OnClickListener {
    override fun onClick(view: View?) {
        when(mode) {
            0 -> {
                activity.startActivity(Intent(activity, SecondMiddleMenuActivity::class.java))
                activity.overridePendingTransition(0, 0)
            }
            else -> {
                activity.startActivity(Intent(activity, SecondMiddleMenuActivity::class.java))
                activity.overridePendingTransition(0, 0)
            }
        }
    }
}
