/*
 * Shows the charging indicator: fades in the activity's charging dot, then sizes the charging line
 * to a fraction of the screen width and fades it in too.
 */
package app.ui

import android.content.Context
import android.view.View
import android.view.animation.AnimationUtils
import com.belvirio.dumbphonelauncher.R
import com.belvirio.dumbphonelauncher.menu.MainActivity

class ChargingAnimationRunnable(
    private val activity: MainActivity,
    private val context: Context,
    private val widthFraction: Float
) : Runnable {
    override fun run() {
        activity.chargingDot.visibility = View.VISIBLE
        val animationAppear = AnimationUtils.loadAnimation(context, R.anim.fade_appear)
        activity.chargingDot.startAnimation(animationAppear)

        val screenWidth = activity.resources.displayMetrics.widthPixels
        // The width is truncated to whole pixels: a 1080 px wide screen with widthFraction 0.37
        // gives 399.6, so the line is 399 px wide.
        val lineWidth = (screenWidth * widthFraction).toInt()
        val params = activity.chargingLine.layoutParams
        params.width = lineWidth
        // Assigning the params back through the setter makes the view request a new layout;
        // changing the width field alone would not resize it.
        activity.chargingLine.layoutParams = params
        activity.chargingLine.visibility = View.VISIBLE

        activity.chargingLine.visibility = View.VISIBLE
        val animationAppearLine = AnimationUtils.loadAnimation(context, R.anim.fade_appear)
        activity.chargingLine.startAnimation(animationAppearLine)
    }
}
