/*
 * Runs in two steps for a SKU string. Action 0 checks pendingSkus and, on a match, reposts itself
 * with action 1 on the UI thread. Any other action strikes through and greys selectedOption when
 * its text equals a support SKU.
 */
package app.menu

import android.graphics.Paint
import com.belvirio.dumbphonelauncher.R
import com.belvirio.dumbphonelauncher.other.SupportActivity

class UiUpdateTask(
    private val activity: SupportActivity,
    private val text: String,
    private val action: Int
) : Runnable {
    override fun run() {
        when (action) {
            0 -> if (text in activity.pendingSkus) {
                // The repost keeps the view changes on the UI thread even when action 0 runs
                // elsewhere.
                activity.runOnUiThread(UiUpdateTask(activity, text, 1))
            }

            else -> if (text in activity.supportSkus) {
                val textView = activity.selectedOption
                // The comparison ignores case, so a label "3" matches SKU "3" and unrelated labels
                // are left unstyled.
                if (textView.text.toString().equals(text, ignoreCase = true)) {
                    textView.paintFlags = textView.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                    textView.setTextColor(activity.resolveThemeColor(R.attr.menuTextColorDisabled))
                }
            }
        }
    }
}
