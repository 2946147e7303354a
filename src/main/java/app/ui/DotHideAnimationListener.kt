/*
 * Hides indicator views once their fade-out animation ends. Mode 0 makes the battery dot
 * invisible; any other mode makes both the charging dot and the charging line invisible.
 */
package app.ui

import android.view.View
import android.view.animation.Animation
import com.belvirio.dumbphonelauncher.menu.MainActivity

class DotHideAnimationListener(
    private val activity: MainActivity,
    private val mode: Int
) : Animation.AnimationListener {
    override fun onAnimationStart(animation: Animation?) {
    }

    /**
     * INVISIBLE rather than GONE keeps the views' space in the layout, so hiding them does not
     * shift surrounding views.
     */
    override fun onAnimationEnd(animation: Animation?) {
        when (mode) {
            0 -> {
                val view = activity.batteryDot
                view.setVisibility(View.INVISIBLE)
            }
            else -> {
                val view = activity.chargingDot
                view.setVisibility(View.INVISIBLE)
                val view2 = activity.chargingLine
                view2.setVisibility(View.INVISIBLE)
            }
        }
    }

    override fun onAnimationRepeat(animation: Animation?) {
    }

    private fun skipStartFrame(animation: Animation?) {}

    private fun skipRepeatFrame(animation: Animation?) {}

    private fun skipFinishFrame(animation: Animation?) {}

    private fun skipEndFrame(animation: Animation?) {}
}
