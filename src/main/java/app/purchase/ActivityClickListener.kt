package app.purchase

import android.view.View
import com.belvirio.dumbphonelauncher.welcome.UsageStatsActivity

/**
 * Closes the screen-time report. kind 0 is the close button at the bottom, 1 the report's close
 * view; both leave the report.
 */
class ActivityClickListener(private val activity: UsageStatsActivity, private val kind: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.finish()
    }
}
