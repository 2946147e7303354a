package app.ui

import android.graphics.Rect
import android.view.TouchDelegate
import android.view.View

/** Enlarges the touch area of a dot by 50 px on each side through its parent. */
class TouchDelegateRunnable(val dot: View, val parent: View, val mode: Int) : Runnable {
    /**
     * Both modes do the same thing. getHitRect gives bounds in the parent's coordinates, as
     * TouchDelegate expects, and they are only meaningful after layout.
     */
    override fun run() {
        val dot = dot
        val parent = parent

        when (mode) {
0 -> {
    val rect = Rect()
    dot.getHitRect(rect)
    // For example, a 20×20 hit rect at (100,100) becomes 120×120 starting at (50,50).
    rect.top -= 50
    rect.bottom += 50
    rect.left -= 50
    rect.right += 50
    // A parent holds a single touchDelegate, so this replaces any earlier one.
    parent.touchDelegate = TouchDelegate(rect, dot)
}
else -> {
    val rect = Rect()
    dot.getHitRect(rect)
    rect.top -= 50
    rect.bottom += 50
    rect.left -= 50
    rect.right += 50
    parent.touchDelegate = TouchDelegate(rect, dot)
}
}

    }
}
