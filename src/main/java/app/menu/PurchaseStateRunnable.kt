/*
 * Marks the on-screen option as owned. Action 0 strikes through and greys the selected option when
 * its text names an owned item. Any other action checks the pending list and reposts itself with
 * action 0 through runOnUiThread, so the view change happens on the UI thread.
 */
package app.menu

import android.graphics.Paint
import com.belvirio.dumbphonelauncher.R
import com.belvirio.dumbphonelauncher.other.SupportActivity1

class PurchaseStateRunnable(
    private val activity: SupportActivity1,
    private val purchaseLabel: String,
    private val action: Int
) : Runnable {

    override fun run() {
        when (action) {
            // Strike through the shown option once it is owned
            0 -> {
                if (activity.supportSkus.contains(purchaseLabel)) {
                    // Case is ignored, so the label "support_small" matches the text
                    // "SUPPORT_SMALL".
                    if (activity.selectedOption.text.toString().contains(purchaseLabel, ignoreCase = true)) {
                        activity.selectedOption
                            .apply {
                                // OR-ing keeps any paint flags already set, such as underline.
                                paintFlags = this.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                                setTextColor(activity.resolveThemeColor(R.attr.text_disabled))
                            }
                    }
                }
            }
            else -> {
                if (activity.pendingSkus.contains(purchaseLabel)) {
                    activity.runOnUiThread(
                        PurchaseStateRunnable(
                            activity,
                            purchaseLabel,
                            0
                        )
                    )
                }
            }
        }
    }
}
