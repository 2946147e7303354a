package app.ui

import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import com.belvirio.dumbphonelauncher.menu.MainActivity
import com.google.android.material.search.SearchView

/**
 * target's type depends on kind: 2 is SearchView, 1 is GestureDetector, 0 is MainActivity, and
 * others are k3.i_2. A mismatch throws. Returning false lets the view handle the touch too, while
 * true consumes it.
 */
class ViewTouchListener(val kind: Int, val target: Any) :
    View.OnTouchListener {
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        when (kind) {
            2 -> {
                val searchView = target as SearchView
                if (searchView.g()) {
                    searchView.f()
                }
                return false
            }

            1 -> {
                val detector = target as GestureDetector
                detector.onTouchEvent(event!!)
                return true
            }

            0 -> {
                val activity = target as MainActivity
                val detector = activity.gestureDetector
                (detector.b as GestureDetector).onTouchEvent(event!!)
                // The event goes both to the detector and to the activity's own onTouchEvent.
                activity.onTouchEvent(event)
                return true
            }

            else -> {
                val owner = target as k3.i_2
                if (event?.action == MotionEvent.ACTION_UP) {
                    // A second release within 300 ms keeps the previous state
                    val elapsedSinceLastUp = System.currentTimeMillis() - owner.o
                    // currentTimeMillis can jump backwards. A negative gap counts as outside the
                    // 300 ms window.
                    if (elapsedSinceLastUp < 0L || elapsedSinceLastUp > 300L) {
                        owner.m = false
                    }
                    owner.u()
                    owner.m = true
                    owner.o = System.currentTimeMillis()
                }
                return false
            }
        }
    }
}
