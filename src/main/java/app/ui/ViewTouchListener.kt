package app.ui

import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import com.belvirio.dumbphonelauncher.menu.MainActivity

/**
 * target's type depends on kind: 1 is GestureDetector and 0 is MainActivity. A mismatch throws.
 * Returning false lets the view handle the touch too, while true consumes it.
 */
class ViewTouchListener(val kind: Int, val target: Any) :
    View.OnTouchListener {
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        when (kind) {
            1 -> {
                val detector = target as GestureDetector
                detector.onTouchEvent(event!!)
                return true
            }

            0 -> {
                val activity = target as MainActivity
                val detector = activity.gestureDetector
                detector.onTouchEvent(event!!)
                // The event goes both to the detector and to the activity's own onTouchEvent.
                activity.onTouchEvent(event)
                return true
            }
        }
        return false
    }
}
