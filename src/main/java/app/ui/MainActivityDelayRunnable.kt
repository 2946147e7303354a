/*
 * When run, changes MainActivity's hint state or its tap flag, and kind chooses the change. Each
 * hint change is followed by a call to invalidate.
 */
package app.ui

import android.os.SystemClock
import com.belvirio.dumbphonelauncher.R
import com.belvirio.dumbphonelauncher.menu.MainActivity

/**
 * kinds 2 and 1 show a message through hintMessage, kind 0 sets ignoreTap, and any other kind
 * clears the message.
 */
class MainActivityDelayRunnable(val activity: MainActivity, val kind: Int) :
    Runnable {
    override fun run() {
        when (kind) {
            2 -> {
                val now = SystemClock.elapsedRealtime()
                // The reminder appears only when at least 8000 ms separate now from
                // lastBrightnessPressTime. For example, a press at 10000 and a run at 17000 give a
                // gap of 7000, so nothing changes. lastBrightnessPressTime must be on the
                // elapsedRealtime clock for this check to hold.
                if (now - activity.lastBrightnessPressTime >= 8000) {
                    val msg = activity.getString(R.string.keep_holding_reminder)
                    activity.showHint = true
                    activity.hintMessage = msg
                    activity.invalidate()
                }
            }

            1 -> {
                // The message is formatted with the label returned by appLabel().
                val msg = activity.getString(
                    R.string.keep_holding_to_open, activity.appLabel()
                )
                activity.showHint = true
                activity.hintMessage = msg
                activity.invalidate()
                if (SystemClock.elapsedRealtime() - activity.lastBrightnessPressTime >= 2000) {
                    activity.showHint = true
                    activity.hintMessage = msg
                    activity.invalidate()
                }
            }

            0 -> {
                activity.ignoreTap = true
            }

            else -> {
                activity.showHint = false
                activity.hintMessage = ""
                activity.invalidate()
            }
        }
    }
}
