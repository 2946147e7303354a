/*
 * Ends the hold-to-change mode that AppLongPressListener starts. On ACTION_UP it clears the shared
 * pressed flag, detaches itself from the icon and makes the icon visible again. All kinds behave
 * the same; the value only matches the screen that installed it.
 */
package app.ui

import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import kotlin.jvm.internal.Ref

internal class LongPressTouchListener(
    private val pressed: Ref.BooleanRef,
    private val view: ImageView,
    private val kind: Int
) : View.OnTouchListener {

    /**
     * It returns true for every event, so while it is installed the icon's own touch and click
     * handling receives nothing. Actions other than ACTION_UP leave the flag true.
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (kind) {
            0 -> if (event.action == MotionEvent.ACTION_UP) {
                pressed.element = false
                view.setOnTouchListener(null)
                view.visibility = View.VISIBLE
            }
            1 -> if (event.action == MotionEvent.ACTION_UP) {
                pressed.element = false
                view.setOnTouchListener(null)
                view.visibility = View.VISIBLE
            }
            2 -> if (event.action == MotionEvent.ACTION_UP) {
                pressed.element = false
                view.setOnTouchListener(null)
                view.visibility = View.VISIBLE
            }
            else -> if (event.action == MotionEvent.ACTION_UP) {
                pressed.element = false
                view.setOnTouchListener(null)
                view.visibility = View.VISIBLE
            }
        }
        return true
    }
}
