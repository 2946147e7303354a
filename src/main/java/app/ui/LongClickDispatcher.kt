package app.ui

import android.content.Intent
import android.view.View
import app.launcher.NotificationRowClickListener
import app.menu.ActionableItem
import com.belvirio.dumbphonelauncher.R
import com.belvirio.dumbphonelauncher.menu.SecondMiddleMenuActivity
import com.belvirio.dumbphonelauncher.menu.ThirdMiddleMenuActivity

/**
 * The type of payload depends on mode: SecondMiddleMenuActivity for mode 0, a NotificationViewHolder for
 * mode 4, an ActionableItem otherwise. A mismatch throws ClassCastException.
 */
class LongClickDispatcher(
    private val mode: Int,
    private val payload: Any?,
    private val extra: Any? = null
) : View.OnLongClickListener {
    override fun onLongClick(view: View?): Boolean {
        return when (mode) {
            0 -> {
                val activity = payload as SecondMiddleMenuActivity
                activity.startActivity(Intent(activity, ThirdMiddleMenuActivity::class.java))
                activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
                true
            }
            4 -> {
                // A long press on a notification row selects it as a tap does: payload is the
                // row's holder, extra its adapter.
                NotificationRowClickListener(7, payload!!, extra!!).onClick(view)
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
