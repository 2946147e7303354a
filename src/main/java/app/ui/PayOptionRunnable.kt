/*
 * Marks a purchased option in PayActivity. Mode 0 strikes through and recolors the selected option
 * when its text matches option, ignoring case, and option is in supportSkus; other modes first
 * check purchasedSkus and then run mode 0 through runOnUiThread.
 */
package app.ui

import android.graphics.Paint
import com.belvirio.dumbphonelauncher.R
import com.belvirio.dumbphonelauncher.menu.PayActivity

/** Strikes through the selected PayActivity option once it has been purchased. */
class PayOptionRunnable(val activity: PayActivity, val option: String, val mode: Int) : Runnable {
    override fun run() {
        val info = option
        val activity = activity

        when (mode) {
0 -> {
    if (info in activity.supportSkus) {
        if (activity.selectedOption.text.toString().equals(info, true)) {
            activity.selectedOption.paintFlags = activity.selectedOption.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            activity.selectedOption.setTextColor(activity.resolveThemeColor(R.attr.color3))
        }
    }
}
else -> {
    if (info in activity.purchasedSkus) {
        activity.runOnUiThread(PayOptionRunnable(activity, info, 0))
    }
}
}

    }
}
