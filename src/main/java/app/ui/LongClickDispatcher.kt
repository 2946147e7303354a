package app.ui

import android.content.Intent
import android.view.View
import app.menu.ActionableItem
import com.belvirio.dumbphonelauncher.R
import com.belvirio.dumbphonelauncher.menu.SecondMiddleMenuActivity
import com.belvirio.dumbphonelauncher.menu.ThirdMiddleMenuActivity

/**
 * The type of payload depends on mode: SecondMiddleMenuActivity for mode 0, HoldLabelProvider
 * otherwise. A mismatch throws ClassCastException.
 */
class LongClickDispatcher(
    private val mode: Int,
    private val payload: Any?
) : View.OnLongClickListener {
    override fun onLongClick(view: View?): Boolean {
        return when (mode) {
            0 -> {
                val activity = payload as SecondMiddleMenuActivity
                activity.startActivity(Intent(activity, ThirdMiddleMenuActivity::class.java))
                activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
                true
            }
            else -> {
                val provider = payload as ActionableItem
                val action = provider.actionLongPress
                // A null action is skipped, but the long click still counts as consumed.
                action?.invoke()
                true
            }
        }
    }
}
