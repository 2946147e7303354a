package app.purchase

import android.view.GestureDetector
import android.view.MotionEvent
import com.belvirio.dumbphonelauncher.welcome.UsageStatsActivity
import kotlin.math.abs

/**
 * A sideways fling on the report steps its range: to the left the next of the four modes (today,
 * yesterday, 7 days, daily average), to the right the previous one, wrapping round. The stats are
 * then loaded again.
 */
class GestureListener(private val activity: UsageStatsActivity) : GestureDetector.SimpleOnGestureListener() {

    override fun onDown(e: MotionEvent): Boolean {
        return true
    }

    override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        if (e1 == null) return false
        val dx = e2.x - e1.x
        val dy = e2.y - e1.y
        // Mostly vertical or short moves keep the range.
        if (abs(dx) <= abs(dy) || abs(dx) < 100f || abs(velocityX) < 100f) return false
        activity.timeRangeMode = if (dx < 0) {
            (activity.timeRangeMode + 1) % 4
        } else {
            (activity.timeRangeMode + 3) % 4
        }
        activity.loadStats()
        return true
    }
}
