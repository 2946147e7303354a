/*
 * Turns a long press into a confirmation: pressing shows a hold hint and schedules
 * HoldConfirmedRunnable, releasing or cancelling removes it and restores the plain hint text.
 */
package app.ui

import android.app.AlertDialog
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.belvirio.dumbphonelauncher.R
import com.belvirio.dumbphonelauncher.menu.PreferencesFunctionalityActivity

class HoldToConfirmTouchListener(
    private val hintView: TextView,
    private val activity: PreferencesFunctionalityActivity,
    private val hintText: String,
    private val mode: Int,
    private val dialog: AlertDialog
) : View.OnTouchListener {

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set on each press; it is not read in this class, but the listener passes itself to
     * HoldConfirmedRunnable.
     */
    var lastTouchTime: Long = 0

    override fun onTouch(view: View?, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                lastTouchTime = System.currentTimeMillis()
                // The hold hint wraps the original hintText through a formatted string resource.
                hintView.text = activity.getString(R.string.double_tap_to_change_hint, hintText)
                // If the finger stays down for 20 000 ms, HoldConfirmedRunnable runs on the main
                // thread.
                handler.postDelayed(HoldConfirmedRunnable(this, activity, mode, dialog, 0), 20_000) // 20 seconds
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // The handler is private to this listener, so clearing all of its callbacks
                // removes only the pending hold runnable; a release before the delay expires means
                // it never runs.
                handler.removeCallbacksAndMessages(null)
                hintView.text = hintText
                return true
            }
        }
        // Consuming ACTION_DOWN keeps the rest of the gesture coming to this listener; other
        // actions such as moves are reported as not handled.
        return false
    }
}
